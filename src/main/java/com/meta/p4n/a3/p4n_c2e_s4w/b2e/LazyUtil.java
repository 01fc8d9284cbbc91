package com.meta.p4n.a3.p4n_c2e_s4w.b2e;

public class LazyUtil {

    /**
     * Closes each non-null item and ignores what closing throws.
     */
    public static void close(AutoCloseable... items) {
        if (items == null) return;
        for (AutoCloseable item : items) {
            if (item == null) continue;
            try {
                item.close();
            } catch (Exception ignored) {
            }
        }
    }
}
