package com.meta.p4n.a3.p4n_c2e_s4w.b2e.zip;

/**
 * One zip entry as its central directory record describes it. [begin, end) covers the local
 * header and the entry data in the zip file.
 */
public class SimZipLocalFile {
    public String fileName;
    public long begin;
    public long end;
    public long compressSize;
    public int compressingMethod;
    public long uncompressedDataCrc32;

    @Override
    public String toString() {
        return "SimZipLocalFile{" + fileName + ", [" + begin + ", " + end + ")}";
    }
}
