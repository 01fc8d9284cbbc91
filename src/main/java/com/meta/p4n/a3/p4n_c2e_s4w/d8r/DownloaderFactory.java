package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadQueue;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadTaskBuilder;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadZipTaskBuilder;

/**
 * Entry point of the downloader: builders for plain and zip tasks, and download queues.
 */
public class DownloaderFactory {

    public static IDownloadTaskBuilder newDownloadTaskBuilder() {
        return new DownloadTask.Builder();
    }

    public static IDownloadZipTaskBuilder newDownloadZipTaskBuilder() {
        return new DownloadZipTask.Builder();
    }

    public static IDownloadQueue newQueue() {
        return new DownloadQueue();
    }
}
