package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils;

/**
 * Adapts one ApkFilter.FileType test to ApkFilter.Match, chosen by type.
 */
public final class FileTypeMatch implements ApkFilter.Match {

    public final int type;

    public FileTypeMatch(int type) {
        this.type = type;
    }

    @Override public final boolean is(String path) {
        // Types 0 through 8 map to isType0 through isType8. Any other value, negatives included,
        // falls to isOtherType rather than failing.
        switch (type) {
            case 0: {
                return ApkFilter.FileType.isType0(path);
            }
            case 1: {
                return ApkFilter.FileType.isType1(path);
            }
            case 2: {
                return ApkFilter.FileType.isType2(path);
            }
            case 3: {
                return ApkFilter.FileType.isType3(path);
            }
            case 4: {
                return ApkFilter.FileType.isType4(path);
            }
            case 5: {
                return ApkFilter.FileType.isType5(path);
            }
            case 6: {
                return ApkFilter.FileType.isType6(path);
            }
            case 7: {
                return ApkFilter.FileType.isType7(path);
            }
            case 8: {
                return ApkFilter.FileType.isType8(path);
            }
            default: {
                return ApkFilter.FileType.isOtherType(path);
            }
        }
    }
}
