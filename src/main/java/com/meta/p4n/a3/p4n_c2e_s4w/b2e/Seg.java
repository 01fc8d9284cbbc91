package com.meta.p4n.a3.p4n_c2e_s4w.b2e;

/**
 * A byte range [begin, end) of a file.
 */
public class Seg {
    public long begin;
    public long end;

    public Seg(long begin, long end) {
        this.begin = begin;
        this.end = end;
    }

    @Override
    public String toString() {
        return "Seg{begin=" + begin + ", end=" + end + "}";
    }
}
