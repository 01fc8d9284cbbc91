/*
 * Collects the settings for one download, adjusts them as they are set, and hands them to a
 * DownloadTask in build. Every setter returns the builder for chaining. The size, count and
 * progress setters clamp their values, and most callback setters replace null with a no-op. Checks
 * that fail throw an exception carrying ERROR_CODE. build validates the save file, parses the URL
 * string, and passes each setting plus the builder itself to the DownloadTask constructor. The
 * static methods at the end have empty bodies.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.hash.HashCalcTemplate;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.hash.HashUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FileException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.InvalidException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.NotExistsException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.NullException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.__ErrorCodeException__;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadQueue;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadTask;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadTaskBuilder;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadCacheCleanup;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadCheckHash;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadComplete;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadCrashHandler;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadFakeInterrupt;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadFirstProgress;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadProgress;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadSpeed;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import app.net.Logger;

public class DownloadTaskBuilder implements IDownloadTaskBuilder {

	/**
	 * threadCount never stores less than 1.
	 */
	public static final int DEFAULT_THREAD_COUNT = 3;
	/**
	 * This is 786432 bytes; segSize never stores less than MIN_SEG_SIZE, which is 65536.
	 */
	public static final long DEFAULT_SEG_SIZE = 768 * 1024;
	/**
	 * Used as the code of every exception this builder throws.
	 */
	public static final long ERROR_CODE = 2;

	private static final long MIN_SEG_SIZE = 0x10000;
	private static final int MIN_THREAD_COUNT = 0x1;

	volatile String url = null;
	volatile String resourceId = null;
	volatile int threadCount = DEFAULT_THREAD_COUNT;
	volatile long segSize = DEFAULT_SEG_SIZE;
	volatile File saveFile = null;
	/**
	 * The fraction of the file already done, on a 0..100000 scale.
	 */
	volatile long lastProgress = 0;
	volatile long fileSize = 0;
	volatile HashCalcTemplate hashCalc = null;
	volatile String hashContent = null;
	/**
	 * Boxed, so a value that was never set stays null and is not confused with zero.
	 */
	volatile Long startTimeMs = null;

	// default callbacks that do nothing
	volatile IDownloadCheckHash onCheckHash = (expect, actual) -> { };
	volatile IDownloadComplete onComplete = (ok, cancelled, throwable, timeMs, cacheCleanup) -> { };
	volatile IDownloadFakeInterrupt onInterrupt = code -> { };
	volatile IDownloadProgress onProgress = (current, total) -> { };
	/**
	 * Unlike the other callbacks, this one defaults to null, and whenSpeedMessage stores null as
	 * given.
	 */
	volatile IDownloadSpeed onSpeed = null;
	volatile IDownloadFirstProgress onFirstProgress = (total, finished, timeMs) -> { };
	/**
	 * This and the next three fields are written only by setQueue, and only when it gets a
	 * non-empty key.
	 */
	volatile IDownloadQueue queue = null;
	volatile String queueOnlyKey = null;
	volatile int queuePriority = 0;
	volatile long downloadTotalSize = 0;
	/**
	 * build passes the tag only as part of the builder itself, not as a separate argument.
	 */
	Object tag = null;
	/**
	 * setCrashHandler ignores null, so this no-op stays until a real handler is given.
	 */
	volatile IDownloadCrashHandler crashHandler = (exception, e) -> { };

	@Override
	public IDownloadTask build() throws FileException, NullException, InvalidException {

		// Runs first, so a null or directory save file fails before the URL is parsed.
		checkSaveFile();

		try {
			return new DownloadTask(this, new URL(url), url, resourceId, saveFile, fileSize, threadCount, segSize, lastProgress, startTimeMs, hashCalc, hashContent, queue, queueOnlyKey, queuePriority, downloadTotalSize, onCheckHash, onComplete, onInterrupt, onProgress, onSpeed, onFirstProgress, crashHandler);
		} catch (IOException e) {
			// A malformed URL string, or any other IOException raised in the try, is rethrown as
			// an InvalidException built from it.
			throw new InvalidException(e, ERROR_CODE);
		}
	}

	@Override
	public IDownloadTaskBuilder checkHash(IDownloadCheckHash callback) {
		// A null argument resets the callback to a no-op, so the field is never null.
		this.onCheckHash = callback == null ? (expect, actual) -> { } : callback;
		return this;
	}

	public void checkSaveFile() throws NullException, FileException {
		if (this.saveFile == null) {

			throw new NullException("saveFile is null", ERROR_CODE);
		}

		// A path that does not exist yet passes, because File.isDirectory returns false for it.
		if (this.saveFile.isDirectory()) {

			throw new FileException("saveFile is a directory", ERROR_CODE);
		}
	}

	@Override
	public IDownloadTaskBuilder fileSize(long size) {
		// Negative sizes become 0.
		this.fileSize = Math.max(0, size);
		return this;
	}

	@Override
	public IDownloadTaskBuilder lastProgress(long last, long total) throws InvalidException {
		// Requiring at least 1 also rules out division by zero below.
		if (total < 1) {
			throw new InvalidException("total value can not less than 1", ERROR_CODE);
		}

		if (last < 0) {
			last = 0;
		}

		// last is clamped to 0..total, then scaled to a 0..100000 fraction of total. Example:
		// last 50, total 200 gives 25000.
		last = last > total ? total : last;
		// The cast truncates, so last 1 of total 3 gives 33333.
		this.lastProgress = (long) (1.0d * last / total * 100000);
		return this;
	}

	@Override
	public IDownloadTaskBuilder resourceId(String resId) {

		this.resourceId = resId;
		return this;
	}

	@Override
	public IDownloadTaskBuilder saveFile(File saveFile) throws NullException {
		if (saveFile == null) {
			throw new NullException("saveFile is null", ERROR_CODE);
		}

		// saveFile starts null when this setter is never called, which is why build checks it
		// again.
		this.saveFile = saveFile;

		Logger.logger.debug("<h4xd6d> now set save file to %s src is %s", this.saveFile, url);
		return this;
	}

	@Override
	public IDownloadTaskBuilder segSize(long segSize) {
		// Values under 65536, including zero and negative ones, become 65536.
		this.segSize = Math.max(MIN_SEG_SIZE, segSize);
		return this;
	}

	@Override
	public IDownloadTaskBuilder setCrashHandler(IDownloadCrashHandler crashHandler) {
		// A null argument keeps the current handler, unlike the when* setters, which reset to a
		// no-op.
		if (null != crashHandler) {
			this.crashHandler = crashHandler;
		}
		return this;
	}

	@Override
	public IDownloadTaskBuilder setQueue(IDownloadQueue queue, String onlyKey, int priority, long size) {
		// A null or empty key makes the whole call a no-op, so the queue, priority and size keep
		// any earlier values.
		if (onlyKey == null || onlyKey.length() == 0) {
			return this;
		}

		this.queue = queue;
		this.queueOnlyKey = onlyKey;
		this.queuePriority = priority;
		this.downloadTotalSize = size;

		return this;
	}

	@Override
	public IDownloadTaskBuilder setStatistics(long startTimeMs) {

		this.startTimeMs = startTimeMs;
		return this;
	}

	@Override
	public IDownloadTaskBuilder setTag(Object tag) {
		this.tag = tag;
		return this;
	}

	@Override
	public IDownloadTaskBuilder threadCount(int threads) {
		// Zero or negative counts become 1.
		this.threadCount = Math.max(MIN_THREAD_COUNT, threads);
		return this;
	}

	@Override
	public IDownloadTaskBuilder url(String url) {

		// Not checked here; build parses it later.
		this.url = url;
		return this;
	}

	@Override
	public IDownloadTaskBuilder verifyHash(String hashName, String hash) throws __ErrorCodeException__ {
		// An unknown algorithm name or a hash the algorithm rejects throws before either field
		// changes.
		HashCalcTemplate hashCalc = HashUtil.ANY(hashName);
		if (hashCalc == null) {
			throw new NotExistsException("hash " + hashName + " not exists", ERROR_CODE);
		}

		if (!hashCalc.valid(hash)) {
			throw new InvalidException("hash " + hash + " invalid of " + hashName, ERROR_CODE);
		}

		this.hashCalc = hashCalc;
		// Lower-cased with a fixed locale, so the stored text does not depend on the device's
		// default locale.
		this.hashContent = hash.toLowerCase(Locale.ENGLISH);
		return this;
	}

	@Override
	public IDownloadTaskBuilder whenComplete(IDownloadComplete onComplete) {
		this.onComplete = onComplete == null ? (ok, cancelled, throwable, timeMs, cacheCleanup) -> { } : onComplete;
		return this;
	}

	@Override
	public IDownloadTaskBuilder whenFakeInterrupt(IDownloadFakeInterrupt onInterrupt) {
		this.onInterrupt = onInterrupt == null ? code -> { } : onInterrupt;
		return this;
	}

	@Override
	public IDownloadTaskBuilder whenFirstProgress(IDownloadFirstProgress onFirstProgress) {

		this.onFirstProgress = onFirstProgress == null ? (total, finished, timeMs) -> { } : onFirstProgress;
		return this;
	}

	@Override
	public IDownloadTaskBuilder whenProgress(IDownloadProgress onProgress) {
		this.onProgress = onProgress == null ? (current, total) -> { } : onProgress;
		return this;
	}

	@Override
	public IDownloadTaskBuilder whenSpeedMessage(IDownloadSpeed onSpeed) {

		this.onSpeed = onSpeed;
		return this;
	}


	// The builder's do-nothing defaults, for DownloadCallbackAdapter's modes.
	public static void onDefaultCode(int count) {
	}

	public static void onFakeInterrupt(int count) {
	}

	public static void onError(String tag, Throwable throwable) {
	}

	public static void onProgress2(long max, long current) {
	}

	public static void onDefaultProgress(long max, long current) {
	}

	public static void onFirstProgress(long costMs, long max, long current) {
	}

	public static void onDefaultSpeed(long costMs, long max, long current) {
	}

	public static void onHashCheck(String got, String want) {
	}

	public static void onDefaultMessage(String got, String want) {
	}

	/**
	 * Calling any of these has no effect, since none reads its arguments.
	 */
	public static void onComplete2(boolean success, boolean interrupted, Throwable throwable, long errorCode, IDownloadCacheCleanup cleanup) {
	}

	public static void onDefaultComplete(boolean success, boolean interrupted, Throwable throwable, long errorCode, IDownloadCacheCleanup cleanup) {
	}
}
