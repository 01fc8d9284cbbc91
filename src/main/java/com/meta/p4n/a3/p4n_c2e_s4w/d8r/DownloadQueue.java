/*
 * Keeps one download running at a time among tasks keyed by onlyKey, and switches to a
 * better-ranked task when one starts. Waiting and running proxies sit in preProxies, and currProxy
 * is the one that runs. onStartTask adds the starting proxy, asks select for a winner, stops and
 * re-queues the previous current task, and reports the start. onStopTask drops finished entries
 * and reports the stop; if the stopped task was current, it builds and starts the next pick
 * asynchronously. Methods that change the map or currProxy are synchronized on the queue instance.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import android.text.TextUtils;

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadQueue;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadTaskStatusCallback;

import java.util.HashMap;
import java.util.Map;

import app.net.Logger;

/**
 *
 * Download queue that only execute one download task
 *
 * When new task added to queue, queue would stop current task
 * then resume to execute new task
 *
 *
 */

public class DownloadQueue implements IDownloadQueue {

	private IDownloadTaskStatusCallback taskStatusCallback;

	/**
	 * Read by select: 2 ranks tasks by least remaining work, and any other value ranks them by
	 * highest priority.
	 */
	private volatile int downloadStrategy = 1;
	/**
	 * Null when nothing runs; volatile so the unsynchronized isCurrent and isDownloading see the
	 * latest value.
	 */
	private volatile DownloadQueueTaskProxy currProxy = null;
	/**
	 * Holds one entry per key, so putting a proxy whose key is already present replaces the
	 * earlier proxy.
	 */
	private final Map<String, DownloadQueueTaskProxy> preProxies = new HashMap<String, DownloadQueueTaskProxy>();

	private void dispatchTaskStarted(DownloadQueueTaskProxy select) {

		if (taskStatusCallback != null) {
			taskStatusCallback.onTaskStart(select.onlyKey, select.getTag());
		}
	}

	private void dispatchTaskStopped(DownloadQueueTaskProxy stop) {

		if (taskStatusCallback != null) {
			taskStatusCallback.onTaskStop(stop.onlyKey, stop.getTag());
		}
	}

	/**
	 *
	 *
	 * add candidate proxy to download queue
	 * then select one from candidates
	 *
	 *
	 *
	 *
	 *
	 * @param candidate candidate task
	 * @return selected task that will be execute
	 */

	private synchronized DownloadQueueTaskProxy select(DownloadQueueTaskProxy candidate) {

		// The candidate joins the map before the loop, so it meets itself there; a tie is never a
		// win, so it stays chosen unless another entry beats it.
		if (candidate != null) {
			preProxies.put(candidate.onlyKey, candidate);
		}

		// download strategy selection
		for (DownloadQueueTaskProxy p : this.preProxies.values()) {
			if (downloadStrategy == 2) {
				// strategy 2: prefer the task with the least remaining amount to download
				if (candidate != null) {
					// Progress is the larger of the task's own and outside-reported values,
					// divided by 1000 and clamped to 0..100.
					float prog1 = Math.max(p.task.progress.getCurrent(), p.task.outsideLastProgress.get()) * 1.0f / 1000 ;

					float prog2 = Math.max(candidate.task.progress.getCurrent(), candidate.task.outsideLastProgress.get()) * 1.0f / 1000 ;
					if (prog1 < 0) {
						prog1 = 0;
					} else if (prog1 > 100) {
						prog1 = 100;
					}

					if (prog2 < 0) {
						prog2 = 0;
					} else if (prog2 > 100) {
						prog2 = 100;
					}

					// For example, 40 done with a total size of 500 gives (100 - 40) * 500 =
					// 30000; p replaces the candidate only if its figure is strictly smaller.
					float r1 = (100 - prog1) * p.downloadTotalSize;
					float r2 = (100 - prog2) * candidate.downloadTotalSize;
					if (!(r1 < r2)) {
						continue;
					}
				}
			} else if (candidate != null && p.priority <= candidate.priority) {
				continue;
			}
			// With a null argument, the first entry in HashMap iteration order becomes the
			// candidate and the rest are compared with it, so ties go to whichever entry comes
			// first.
			candidate = p;
		}

		Logger.logger.debug("<h4xd6d> final rebuild using %s", candidate);

		if (candidate != null) {
			Logger.logger.debug("<h4xd6d> using rebuild start %s", candidate.onlyKey);
		}

		return candidate;
	}

	/**
	 *
	 *
	 * add task
	 *
	 *
	 *
	 * @param candidate task to add
	 */

	public synchronized void addToQueue(DownloadQueueTaskProxy candidate) {
		if (candidate != null) {
			preProxies.put(candidate.onlyKey, candidate);
		}
	}

	@Override
	public synchronized boolean checkIsContainOnlyKey(String onlyKey) {
		if (TextUtils.isEmpty(onlyKey)) {
			return false;
		}

		if (null == preProxies || preProxies.size() == 0) {
			return false;
		}

		return preProxies.containsKey(onlyKey);
	}

	@Override
	public synchronized String getQueueTargetTaskPkgName() {
		// select(null) adds nothing to the map; an empty queue yields an empty string.
		DownloadQueueTaskProxy select = select(null);
		return null != select ? select.onlyKey : "";
	}

	@Override
	public synchronized DownloadTask.Status getTaskState(String onlyKey) {
		if (!isCurrent(onlyKey)) {
			return null;
		}
		return currProxy.task.status;
	}

	/**
	 * p must be non-null; matching is by key, so a different proxy object with the same key counts
	 * as current.
	 */
	public boolean isCurrent(DownloadQueueTaskProxy p) {
		if (currProxy == null) {
			return false;
		} else {
			return currProxy.onlyKey.equals(p.onlyKey);
		}
	}

	@Override
	public boolean isCurrent(String onlyKey) {
		if (currProxy == null) {
			return false;
		} else {
			return currProxy.onlyKey.equals(onlyKey);
		}
	}

	@Override
	public boolean isDownloading() {
		return currProxy != null;
	}

	/**
	 *
	 *
	 * task start
	 *
	 * @param proxy task that is starting
	 * @return true if the selected task became the current one
	 */

	public synchronized boolean onStartTask(DownloadQueueTaskProxy proxy) {
		Logger.logger.debug("<h4xd6d> onStartTask %s", proxy.onlyKey);

		this.preProxies.put(proxy.onlyKey, proxy);
		final DownloadQueueTaskProxy select = select(proxy);
		// If the winner has the running task's key, the running download carries on: the winner is
		// attached to currProxy and no start is dispatched.
		if (isCurrent(select)) {
			select.attachTo(currProxy);
			Logger.logger.debug("<h4xd6d> it is current proxy");
			return false;
		}

		if (currProxy != null) {
			Logger.logger.debug("<h4xd6d> stop and put proxy %s", this.currProxy.onlyKey);
			// The preempted task keeps its map entry with isNeedRemoveFromPreQueue false; if
			// onStopTask is later called for it, it is no longer current and so stays queued for a
			// later resume.
			this.currProxy.task.stop();
			this.currProxy.isNeedRemoveFromPreQueue = false;
			this.preProxies.put(this.currProxy.onlyKey, this.currProxy);
		}

		this.currProxy = select;
		// A selected task other than the starting one takes its callbacks; a proxy is never
		// attached to itself.
		proxy.attachTo(select);
		dispatchTaskStarted(this.currProxy);
		return true;
	}

	/**
	 *
	 *
	 * task stop
	 *
	 * @param proxy task that has stopped
	 * @return true if another queued task was started
	 */

	public synchronized boolean onStopTask(DownloadQueueTaskProxy proxy) {
		try {
			Logger.logger.debug("<h4xd6d> before %s", this.preProxies.keySet());
			{
				// Only a flagged proxy or the running one leaves the map.
				if (proxy.isNeedRemoveFromPreQueue || isCurrent(proxy)) {
					Logger.logger.debug("<h4xd6d> remove from pre %s", proxy.onlyKey);
					this.preProxies.remove(proxy.onlyKey);
				}
			}

			Logger.logger.debug("<h4xd6d> onStopTask " + proxy.onlyKey);
			dispatchTaskStopped(proxy);
			if (!isCurrent(proxy)) {
				Logger.logger.debug("<h4xd6d> it is not current, just ignore %s current is %s", proxy.onlyKey, this.currProxy == null ? "null" : this.currProxy.onlyKey);
				return false;
			} else {
				this.currProxy = null;
			}

			if (null == this.preProxies || this.preProxies.size() == 0) {
				return false;
			}

			{
				// On a build or start failure the queue is left with no current task.
				final DownloadQueueTaskProxy select = select(null);
				if (select != null) {
					try {
						select.builder.build().startAsync();
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				} else {
					return false;
				}
			}

			return true;
		} finally {
			Logger.logger.debug("<h4xd6d> after %s", this.preProxies.keySet());
		}
	}

	@Override
	public synchronized void remove(String onlyKey) {
		// The running task is stopped and currProxy is cleared without touching the map; any other
		// key is stopped and dropped from the map.
		if (isCurrent(onlyKey)) {
			currProxy.task.stop();
			currProxy = null;
		} else {
			DownloadQueueTaskProxy p = preProxies.get(onlyKey);
			if (p != null) {
				p.task.stop();
				preProxies.remove(onlyKey);
			}
		}
	}

	@Override
	public synchronized IDownloadQueue setStrategy(int strategy) {
		this.downloadStrategy = strategy;
		return this;
	}

	@Override
	public IDownloadQueue setTaskStatusCallback(IDownloadTaskStatusCallback callback) {

		this.taskStatusCallback = callback;
		return this;
	}

	@Override
	public synchronized void stop(String onlyKey) {
		// currProxy and the map stay unchanged, and keys of waiting tasks are ignored.
		if (isCurrent(onlyKey)) {
			currProxy.task.stop();
		}
	}

	@Override
	public synchronized void stopAll() {
		if (currProxy != null) {
			currProxy.task.stop();
			currProxy = null;
		}

		// Waiting tasks are dropped without being stopped one by one.
		preProxies.clear();
	}

}
