/*
 * Adapts one object to many download and zip callback interfaces by forwarding each call to a
 * static method on DownloadTaskBuilder, DownloadZipTaskBuilder or DownloadTask. The mode fixed at
 * construction is the only state. Only the on(...) overloads with an int, two longs, three longs,
 * two strings or the completion arguments switch on it. Every other method forwards the same way
 * whatever the mode. So a single instance answers whichever interface it is passed as, and mode
 * decides only which handler those five overloads reach.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadCacheCleanup;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadCheckHash;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadComplete;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadCrashHandler;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadFakeInterrupt;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadFirstProgress;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadProgress;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipChunkComplete;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipFinalCheck;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipPreChunkComplete;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipPreChunkFilter;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipPriority;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipRebuildComplete;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipRebuildFilter;

import java.io.File;
import java.util.Set;

/**
 * 各回调接口的默认实现，按 mode 分派给构建器里的静态方法
 */
public final class DownloadCallbackAdapter implements DownloadTask.IDecodeInputStreamBuff, IDownloadProgress, IDownloadCheckHash, IDownloadFirstProgress, IDownloadComplete, IDownloadFakeInterrupt, IDownloadCrashHandler, IDownloadZipPriority, IDownloadZipChunkComplete, IDownloadZipRebuildFilter, IDownloadZipRebuildComplete, IDownloadZipPreChunkFilter, IDownloadZipPreChunkComplete, IDownloadZipFinalCheck {

    /**
     * Each on(...) overload checks only its own mode value: 1 or 2 for two longs, 3 for string
     * pairs, 4 for three longs, 5 for completion, 8 for a single int. Any other value takes that
     * overload's default branch. DownloadZipTaskBuilder builds one per zip callback kind (13 to 19).
     */
    public final int mode;

    /**
     * Mode is final, so an adapter keeps one routing for its whole life; to route differently,
     * build a new adapter.
     */
    public DownloadCallbackAdapter(int mode) {
        this.mode = mode;
    }

    /**
     * This and the zip methods below ignore mode: each passes its argument straight to a
     * DownloadZipTaskBuilder static and returns that result unchanged.
     */
    @Override
    public final void check() {
        DownloadZipTaskBuilder.noopVoid();
    }

    @Override
    public final int get(String s) {
        return DownloadZipTaskBuilder.noopIntLookup(s);
    }

    @Override
    public final void handle(Set set) {
        DownloadZipTaskBuilder.noopSet(set);
    }

    @Override
    public final boolean isPre(String s) {
        return DownloadZipTaskBuilder.rejectString(s);
    }

    /**
     * Only mode 8 reaches onDefaultCode; every other mode goes to onFakeInterrupt, including modes
     * meant for other overloads. For example, a mode 2 adapter called here reaches
     * onFakeInterrupt.
     */
    @Override
    public final void on(int bytesRead) {
        switch (mode) {
            case 8: {
                DownloadTaskBuilder.onDefaultCode(bytesRead);
                break;
            }
            default: {
                DownloadTaskBuilder.onFakeInterrupt(bytesRead);
                break;
            }
        }
    }

    /**
     * Errors ignore mode: every adapter hands the tag and throwable to
     * DownloadTaskBuilder.onError.
     */
    @Override
    public final void onCatch(String t, Throwable e) {
        DownloadTaskBuilder.onError(t, e);
    }

    @Override
    public final File saveTo(String s) {
        return DownloadZipTaskBuilder.noopFileLookup(s);
    }

    /**
     * The byte callback ignores mode; receive, buffer and offset go to DownloadTask unchanged.
     */
    @Override
    public final void on(int receive, byte[] buffer, long offset) {
        DownloadTask.noOpBytes(receive, buffer, offset);
    }

    /**
     * Worked routing: mode 1 reaches DownloadTask.noOpLongs, mode 2 reaches onProgress2, and mode
     * 3 or any other value falls to onDefaultProgress.
     */
    @Override
    public final void on(long v, long v1) {
        switch (mode) {
            case 1: {
                DownloadTask.noOpLongs(v, v1);
                break;
            }
            case 2: {
                DownloadTaskBuilder.onProgress2(v, v1);
                break;
            }
            default: {
                DownloadTaskBuilder.onDefaultProgress(v, v1);
                break;
            }
        }
    }

    /**
     * A mode 1 adapter called with three longs takes the default branch to onDefaultSpeed, because
     * only mode 4 reaches onFirstProgress.
     */
    @Override
    public final void on(long v, long v1, long v2) {
        switch (mode) {
            case 4: {
                DownloadTaskBuilder.onFirstProgress(v, v1, v2);
                break;
            }
            default: {
                DownloadTaskBuilder.onDefaultSpeed(v, v1, v2);
                break;
            }
        }
    }

    @Override
    public final void on(File file) {
        DownloadZipTaskBuilder.noopFileEvent(file);
    }

    /**
     * The string moves from first to last position in the forwarded call, so the target takes the
     * two longs first.
     */
    @Override
    public final void on(String s, long v, long v1) {
        DownloadZipTaskBuilder.noopLongsEvent(v, v1, s);
    }

    /**
     * Only mode 3 reaches onHashCheck; any other mode reaches onDefaultMessage with the same two
     * strings.
     */
    @Override
    public final void on(String s, String s1) {
        switch (mode) {
            case 3: {
                DownloadTaskBuilder.onHashCheck(s, s1);
                break;
            }
            default: {
                DownloadTaskBuilder.onDefaultMessage(s, s1);
                break;
            }
        }
    }

    /**
     * All five arguments, including the cleanup handle, pass through unchanged. Mode 5 selects
     * onComplete2, and any other mode selects onDefaultComplete.
     */
    @Override
    public final void on(boolean completed, boolean interrupted, Throwable error, long sizeBytes, IDownloadCacheCleanup cleanup) {
        switch (mode) {
            case 5: {
                DownloadTaskBuilder.onComplete2(completed, interrupted, error, sizeBytes, cleanup);
                break;
            }
            default: {
                DownloadTaskBuilder.onDefaultComplete(completed, interrupted, error, sizeBytes, cleanup);
                break;
            }
        }
    }
}
