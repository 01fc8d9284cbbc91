package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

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
public final class DownloadCallbackAdapter implements IDownloadZipPriority, IDownloadZipChunkComplete, IDownloadZipRebuildFilter, IDownloadZipRebuildComplete, IDownloadZipPreChunkFilter, IDownloadZipPreChunkComplete, IDownloadZipFinalCheck {

    /**
     * DownloadZipTaskBuilder builds one per zip callback kind (13 to 19).
     */
    public final int mode;

    public DownloadCallbackAdapter(int mode) {
        this.mode = mode;
    }

    /**
     * check, get, handle, isPre, saveTo and the file and string-long overloads ignore mode, so
     * every instance behaves the same for them.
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

    @Override
    public final File saveTo(String s) {
        return DownloadZipTaskBuilder.noopFileLookup(s);
    }

    @Override
    public final void on(File file) {
        DownloadZipTaskBuilder.noopFileEvent(file);
    }

    @Override
    public final void on(String s, long v, long v1) {
        DownloadZipTaskBuilder.noopLongsEvent(v, v1, s);
    }
}
