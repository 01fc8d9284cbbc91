/*
 * Raw Comparator that picks one of five orderings by mode: 0 to 3 compare
 * DownloadZipInfo.PrioritySegInfo values through DownloadZipInfo's static methods, and any other
 * mode compares DownloadInfo.SegInfo values through DownloadZipTask.compareSegsByBegin.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import java.util.Comparator;

public final class SegInfoComparator implements Comparator {

    public final int mode;

    public SegInfoComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object left, Object right) {
        // Both elements must be of the type the mode expects, or the cast throws
        // ClassCastException; since mode is final, one instance keeps a single ordering for its
        // whole life.
        switch (mode) {
            case 0: {
                return DownloadZipInfo.compareBeginTarget((DownloadZipInfo.PrioritySegInfo) left, (DownloadZipInfo.PrioritySegInfo) right);
            }
            case 1: {
                return DownloadZipInfo.comparePriorityDescTarget((DownloadZipInfo.PrioritySegInfo) left, (DownloadZipInfo.PrioritySegInfo) right);
            }
            case 2: {
                return DownloadZipInfo.compareBeginFrom((DownloadZipInfo.PrioritySegInfo) left, (DownloadZipInfo.PrioritySegInfo) right);
            }
            case 3: {
                return DownloadZipInfo.comparePriorityDescFrom((DownloadZipInfo.PrioritySegInfo) left, (DownloadZipInfo.PrioritySegInfo) right);
            }
            default: {
                return DownloadZipTask.compareSegsByBegin((DownloadInfo.SegInfo) left, (DownloadInfo.SegInfo) right);
            }
        }
    }
}
