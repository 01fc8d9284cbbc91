/*
 * Builder contract for a download task: each setter returns the builder so calls chain, and
 * build() produces the IDownloadTask. It gathers the source url, target file, file size, segment
 * size and thread count, resume progress, an optional queue, hash checks, a tag, and callbacks for
 * progress, first progress, completion, speed, crashes and fake interrupts.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces;

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadCheckHash;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadComplete;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadCrashHandler;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadFakeInterrupt;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadFirstProgress;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadProgress;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadSpeed;

import java.io.File;

public interface IDownloadTaskBuilder {
    /**
     * 分段大小
     *
     * @param segSize 分段大小
     */
    IDownloadTaskBuilder segSize(long segSize);

    // 分段并发线程数
    IDownloadTaskBuilder threadCount(int threadCount);

    IDownloadTaskBuilder url(String url);

    /**
     * Declared to throw, as are lastProgress, verifyHash and build, so callers must handle a
     * checked Exception at each of these steps.
     */
    IDownloadTaskBuilder saveFile(File file) throws Exception;

    IDownloadTaskBuilder fileSize(long fileSize);

    /**
     * The resume point comes with the total it is a share of.
     */
    IDownloadTaskBuilder lastProgress(long last, long total) throws Exception;

    IDownloadTaskBuilder resourceId(String resourceId);

    /**
     * The group, parallel count and wait timeout are given in the same call as the queue, so a
     * queue cannot be set without them.
     */
    IDownloadTaskBuilder setQueue(IDownloadQueue downloadQueue, String group, int parallel, long parallelWaitTimeoutMs);

    IDownloadTaskBuilder checkHash(IDownloadCheckHash checkHash);

    IDownloadTaskBuilder verifyHash(String pluginName, String sign) throws Exception;

    IDownloadTaskBuilder setStatistics(long initWorkingThreadCount);

    IDownloadTaskBuilder setTag(Object tag);

    IDownloadTaskBuilder whenProgress(IDownloadProgress progress);

    IDownloadTaskBuilder whenFirstProgress(IDownloadFirstProgress firstProgress);

    IDownloadTaskBuilder whenComplete(IDownloadComplete complete);

    IDownloadTaskBuilder setCrashHandler(IDownloadCrashHandler crashHandler);

    IDownloadTaskBuilder whenFakeInterrupt(IDownloadFakeInterrupt fakeInterrupt);

    IDownloadTask build() throws Exception;

    /**
     * 速度
     */
    IDownloadTaskBuilder whenSpeedMessage(IDownloadSpeed speed);
}
