/*
 * Fluent builder for a zip download task. It extends the generic download builder and keeps
 * zip-specific callbacks in volatile fields that start as shared DownloadCallbackAdapter
 * instances. build() passes those callbacks, plus every inherited setting, into a new
 * DownloadZipTask. Each inherited setter is overridden only to call the parent and return this,
 * typed as the zip builder interface, so call chains keep access to the zip methods. Passing null
 * to a zip callback setter puts the default adapter back, so these fields are never null. The
 * static no-op helpers at the end ignore their arguments and return fixed defaults.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FileException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.InvalidException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.NullException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.__ErrorCodeException__;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadQueue;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadTask;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadTaskBuilder;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadZipTaskBuilder;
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
import java.io.IOException;
import java.net.URL;
import java.util.Set;

public class DownloadZipTaskBuilder extends DownloadTask.Builder implements IDownloadZipTaskBuilder{
	/**
	 * Error code used when build() turns an IOException from URL parsing or task creation into an
	 * InvalidException.
	 */
	public static final long ERROR_CODE = 5L;

	/**
	 * Set only by the three-argument verifyHash. If only the two-argument overload was used it
	 * stays null, and it is handed to the task as is.
	 */
	private VerifyHashStrategy verifyHashStrategy;

	/**
	 * Volatile so that a callback swapped on one thread is seen by a thread that calls build()
	 * later.
	 */
	private volatile IDownloadZipPriority priorityGetter = priorityGetterEmpty;
	private volatile IDownloadZipChunkComplete onZipChunkComplete = onZipChunkCompleteEmpty;
	private volatile IDownloadZipRebuildFilter zipRebuildFilter = zipRebuildFilterEmpty;
	private volatile IDownloadZipRebuildComplete onRebuildComplete = onRebuildCompleteEmpty;
	private volatile IDownloadZipPreChunkFilter zipPreChunkFilter = zipPreChunkFilterEmpty;
	private volatile IDownloadZipPreChunkComplete onZipPreChunkComplete = onZipPreChunkCompleteEmpty;
	private volatile IDownloadZipFinalCheck onFinalCheck = onFinalCheckEmpty;

	@Override
	public IDownloadZipTaskBuilder verifyHash(String hash, String algorithm, IDownloadZipTaskBuilder.VerifyHashStrategy verifyHashStrategy) throws __ErrorCodeException__ {
		// Stored before the parent validates hash and algorithm, so the strategy stays recorded
		// even when the parent call throws.
		this.verifyHashStrategy = verifyHashStrategy;
		super.verifyHash(hash, algorithm);
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder addZipChunkPriority(IDownloadZipPriority priorityGetter) {
		// A null argument restores the shared default rather than leaving the field null; every
		// zip callback setter below follows the same rule.
		this.priorityGetter = priorityGetter == null ? priorityGetterEmpty : priorityGetter;
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder whenZipChunkComplete(IDownloadZipChunkComplete onZipChunkComplete) {
		this.onZipChunkComplete = onZipChunkComplete == null ? onZipChunkCompleteEmpty : onZipChunkComplete;
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder addZipRebuildFilter(IDownloadZipRebuildFilter zipRebuildFilter) {
		this.zipRebuildFilter = zipRebuildFilter == null ? zipRebuildFilterEmpty : zipRebuildFilter;
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder onRebuildComplete(IDownloadZipRebuildComplete onRebuildComplete) {
		this.onRebuildComplete = onRebuildComplete == null ? onRebuildCompleteEmpty : onRebuildComplete;
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder addZipPreChunkFilter(IDownloadZipPreChunkFilter zipPreChunkFilter) {
		this.zipPreChunkFilter = zipPreChunkFilter == null ? zipPreChunkFilterEmpty : zipPreChunkFilter;
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder whenZipPreChunkComplete(IDownloadZipPreChunkComplete onZipPreChunkComplete) {
		this.onZipPreChunkComplete = onZipPreChunkComplete == null ? onZipPreChunkCompleteEmpty : onZipPreChunkComplete;
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder whenFinalCheck(IDownloadZipFinalCheck onFinalCheck) {
		this.onFinalCheck = onFinalCheck == null ? onFinalCheckEmpty : onFinalCheck;
		return this;
	}

	/**
	 * One DownloadCallbackAdapter per zip callback type, each built with a distinct int. Every
	 * builder shares the same instances as its defaults.
	 */
	private final static IDownloadZipPriority priorityGetterEmpty = new DownloadCallbackAdapter(13);
	private final static IDownloadZipChunkComplete onZipChunkCompleteEmpty = new DownloadCallbackAdapter(14);
	private final static IDownloadZipRebuildFilter zipRebuildFilterEmpty = new DownloadCallbackAdapter(15);
	private final static IDownloadZipRebuildComplete onRebuildCompleteEmpty = new DownloadCallbackAdapter(16);
	private final static IDownloadZipPreChunkFilter zipPreChunkFilterEmpty = new DownloadCallbackAdapter(17);
	private final static IDownloadZipPreChunkComplete onZipPreChunkCompleteEmpty = new DownloadCallbackAdapter(18);
	private final static IDownloadZipFinalCheck onFinalCheckEmpty = new DownloadCallbackAdapter(19);

	@Override
	public IDownloadTask build() throws FileException, InvalidException, NullException {
		// Runs before the task is constructed, and its own exceptions propagate unwrapped, unlike
		// the IOException handled below.
		checkSaveFile();//补全文件路径
		// 创建任务
		try {
			// new URL throws MalformedURLException, an IOException, for an unparsable url, and the
			// catch below converts it. The raw url string is passed as well. The order of the zip
			// filters and callbacks must match the DownloadZipTask constructor's parameter order.
			return new DownloadZipTask(this, new URL(this.url), url, resourceId,
					saveFile, fileSize, threadCount, segSize, lastProgress,
					startTimeMs ,
					hashCalc, hashContent, verifyHashStrategy,
					queue, queueOnlyKey, queuePriority,
					downloadTotalSize,

					zipPreChunkFilter, onZipPreChunkComplete,
					priorityGetter,
					onZipChunkComplete,
					zipRebuildFilter,
					onRebuildComplete,

					onCheckHash, onComplete, onInterrupt, onProgress, onSpeed, onFinalCheck, onFirstProgress, crashHandler);
		} catch (IOException e) {
			// For example, url "not a url" ends here as an InvalidException carrying code 5, with
			// the original exception as its cause.
			throw new InvalidException(e, ERROR_CODE);
		}
	}

	@Override
	public IDownloadZipTaskBuilder url(String url) {
		super.url(url);
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder fileSize(long fileSize) {
		super.fileSize(fileSize);
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder threadCount(int threadCount) {
		super.threadCount(threadCount);
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder segSize(long singleBlockSize) {
		super.segSize(singleBlockSize);
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder resourceId(String resourceId) {
		super.resourceId(resourceId);
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder saveFile(File saveFile) throws NullException {
		super.saveFile(saveFile);
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder lastProgress(long last, long total) throws InvalidException {
		super.lastProgress(last, total);
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder checkHash(IDownloadCheckHash onCheckHash) {
		super.checkHash(onCheckHash);
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder whenComplete(IDownloadComplete onComplete) {
		super.whenComplete(onComplete);
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder whenFakeInterrupt(IDownloadFakeInterrupt onInterrupt) {
		super.whenFakeInterrupt(onInterrupt);
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder whenProgress(IDownloadProgress onProgress) {
		super.whenProgress(onProgress);
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder whenSpeedMessage(IDownloadSpeed onSpeed) {
		super.whenSpeedMessage(onSpeed);
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder whenFirstProgress(IDownloadFirstProgress onFirstProgress) {
		super.whenFirstProgress(onFirstProgress);
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder setQueue(IDownloadQueue queue, String key, int priority, long onlyKey) {
		super.setQueue(queue, key, priority, onlyKey);
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder verifyHash(String hash, String algorithm) throws __ErrorCodeException__ {
		super.verifyHash(hash, algorithm);
		return this;
	}

	@Override
	public IDownloadZipTaskBuilder setStatistics(long updateIntervalMs) {
		super.setStatistics(updateIntervalMs);
		return this;
	}

	/**
	 * Returns the plain IDownloadTaskBuilder type, so a chain that continues after setTag can no
	 * longer call zip-specific methods without a cast.
	 */
	@Override
	public IDownloadTaskBuilder setTag(Object tag) {
		super.setTag(tag);
		return this;
	}

	// empty method
	private static void emptyLongsEvent(String resourceId, long savedChunkId, long chunkBegin) {
	}

	/**
	 * Accepts any set, including null, and does nothing with it.
	 */
	public static void noopSet(Set set) {
        emptySet(set);
    }

	private static void emptySet(Set set) {
	}

	/**
	 * Takes its arguments in a different order from the private helper and reorders them when
	 * forwarding; the helper ignores them either way.
	 */
	public static void noopLongsEvent(long savedChunkId, long chunkBegin, String resourceId) {
        emptyLongsEvent(resourceId, savedChunkId, chunkBegin);
    }

	/**
	 * Returns false for every name, null included.
	 */
	public static boolean rejectString(String name) {
        return emptyRejectString(name);
    }

	private static boolean emptyRejectString(String name) {
			return false;
		}

	/**
	 * Does nothing.
	 */
	public static void noopVoid() {
        emptyVoid();
    }

	private static void emptyVoid() {
	}

	/**
	 * Ignores the file, so nothing is created, deleted or checked.
	 */
	public static void noopFileEvent(File saveFile) {
        emptyFileEvent(saveFile);
    }

	private static void emptyFileEvent(File saveFile) {
	}

	/**
	 * Always returns null, whatever the name.
	 */
	public static File noopFileLookup(String saveFileName) {
        return emptyFileLookup(saveFileName);
    }

	private static File emptyFileLookup(String saveFileName) {
			return null;
	}

	/**
	 * Always returns 0 for any resource id.
	 */
	public static int noopIntLookup(String resourceId) {
        return emptyIntLookup(resourceId);
    }

	private static int emptyIntLookup(String resourceId) {
			return 0;
	}

}
