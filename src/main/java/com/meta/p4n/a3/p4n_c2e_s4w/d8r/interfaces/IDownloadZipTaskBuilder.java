/*
 * Extends the download task builder for zip downloads. Most inherited setters are redeclared with
 * an IDownloadZipTaskBuilder return type so a chain keeps the zip-only methods in reach; setTag
 * and setCrashHandler are not, so after either of them the chain is typed as the base builder, and
 * build() still returns an IDownloadTask. The zip additions are a verifyHash overload taking a
 * VerifyHashStrategy, callbacks for final check, chunk completion, pre-chunk completion and
 * rebuild completion, and hooks for chunk priority, rebuild filters and pre-chunk filters.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces;

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadCheckHash;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadComplete;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadFakeInterrupt;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadFirstProgress;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadProgress;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadSpeed;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipChunkComplete;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipFinalCheck;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipPreChunkComplete;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipPreChunkFilter;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipPriority;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipRebuildComplete;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipRebuildFilter;

import java.io.File;

public interface IDownloadZipTaskBuilder extends IDownloadTaskBuilder {
    /**
     * 分段大小
     *
     * @param segSize 分段大小
     */
    @Override
    IDownloadZipTaskBuilder segSize(long segSize);

    // 分段并发线程数
    @Override
    IDownloadZipTaskBuilder threadCount(int threadCount);

    @Override
    IDownloadZipTaskBuilder url(String url);

    @Override
    IDownloadZipTaskBuilder saveFile(File file) throws Exception;

    @Override
    IDownloadZipTaskBuilder fileSize(long fileSize);

    @Override
    IDownloadZipTaskBuilder lastProgress(long last, long total) throws Exception;

    @Override
    IDownloadZipTaskBuilder resourceId(String resourceId);

    @Override
    IDownloadZipTaskBuilder setQueue(IDownloadQueue downloadQueue, String group, int parallel, long parallelWaitTimeoutMs);

    @Override
    IDownloadZipTaskBuilder checkHash(IDownloadCheckHash checkHash);

    @Override
    IDownloadZipTaskBuilder verifyHash(String pluginName, String sign) throws Exception;

    /**
     * Overload with an explicit strategy that chooses which checks run; the two-argument form
     * above takes none.
     */
    IDownloadZipTaskBuilder verifyHash(String pluginName, String sign, VerifyHashStrategy strategy) throws Exception;

    @Override
    IDownloadZipTaskBuilder setStatistics(long initWorkingThreadCount);

    @Override
    IDownloadZipTaskBuilder whenProgress(IDownloadProgress progress);

    @Override
    IDownloadZipTaskBuilder whenFirstProgress(IDownloadFirstProgress firstProgress);

    @Override
    IDownloadZipTaskBuilder whenComplete(IDownloadComplete complete);

    @Override
    IDownloadZipTaskBuilder whenFakeInterrupt(IDownloadFakeInterrupt fakeInterrupt);

    IDownloadZipTaskBuilder whenFinalCheck(IDownloadZipFinalCheck check);

    IDownloadZipTaskBuilder whenZipChunkComplete(IDownloadZipChunkComplete chunkComplete);

    IDownloadZipTaskBuilder onRebuildComplete(IDownloadZipRebuildComplete rebuildComplete);

    IDownloadZipTaskBuilder whenZipPreChunkComplete(IDownloadZipPreChunkComplete preChunkComplete);

    /**
     * Chunk priority and the two filter kinds below are registered through add methods, while the
     * other zip callbacks use when or on methods.
     */
    IDownloadZipTaskBuilder addZipChunkPriority(IDownloadZipPriority zipChunkPriority);

    IDownloadZipTaskBuilder addZipRebuildFilter(IDownloadZipRebuildFilter rebuildFilter);

    IDownloadZipTaskBuilder addZipPreChunkFilter(IDownloadZipPreChunkFilter preChunkFilter);

    /**
     * 速度
     */
    @Override
    IDownloadZipTaskBuilder whenSpeedMessage(IDownloadSpeed speed);

    /**
     * Choices for verifyHash: check only zip entries, only the hash of the full lib file, or both.
     */
    enum VerifyHashStrategy {
        ZipEntryCheckOnly,
        FullLibFileHashOnly,
        FullLibFileHashAndZipEntryCheck
    }
}
