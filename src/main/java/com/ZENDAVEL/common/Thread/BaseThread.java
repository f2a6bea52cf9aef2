/*
 * Base for worker threads that need a cooperative stop. enableUserAbort runs the before hook,
 * raises the flag the run loop polls, interrupts blocking waits and then runs the after hook.
 * enableUserAbortAndWaitToFinish adds a bounded join with two more hooks around it.
 */
package com.ZENDAVEL.common.Thread;

import java.util.concurrent.atomic.AtomicBoolean;

import com.ZENDAVEL.common.Log.MyLog;

/**
 * A thread that can be asked to stop: run loops poll isUserAborted, and the subclass hooks close
 * whatever the thread may be blocked on.
 */
public abstract class BaseThread extends Thread {

	private static final boolean localLOGD = false;

	/**
	 * Guards the once-only abort sequence; mUserAborted is the flag that run loops read.
	 */
	private final AtomicBoolean mAbortRequested = new AtomicBoolean(false);
	private volatile boolean mUserAborted = false;

	/**
	 * Runs in the caller's thread at the start of enableUserAbort, before the flag is set.
	 */
	public abstract void enableUserAbortBefore();

	/**
	 * Runs in the caller's thread after the flag is set and the thread interrupted; the place to
	 * close sockets or clients that a blocking call waits on.
	 */
	public abstract void enableUserAbortAfter();

	public abstract void waitToFinishBefore();

	public abstract void waitToFinishAfter();

	public boolean isUserAborted() {
		return mUserAborted;
	}

	/**
	 * Asks the thread to stop: enableUserAbortBefore, set the flag, interrupt, enableUserAbortAfter,
	 * all in the caller's thread. Only the first call does anything; it is safe before start and
	 * after the thread has ended. It does not lock this thread object, whose run may hold that
	 * monitor while waiting for another lock the caller holds.
	 */
	public void enableUserAbort() {
		if(!mAbortRequested.compareAndSet(false, true)) {
			return;
		}
		MyLog.d(localLOGD, this, "enableUserAbort");

		enableUserAbortBefore();
		// The flag is set before interrupt, so a loop woken by the interrupt already sees
		// isUserAborted return true.
		mUserAborted = true;
		interrupt();
		enableUserAbortAfter();
	}

	/**
	 * enableUserAbort, then waits up to timeoutMs for run to end (no wait when called from this
	 * thread itself), with the waitToFinish hooks around the wait.
	 */
	public void enableUserAbortAndWaitToFinish(int timeoutMs) {
		MyLog.d(localLOGD, this, "enableUserAbortAndWaitToFinish: timeoutMs=" + timeoutMs);

		enableUserAbort();
		waitToFinishBefore();
		// If the thread joined itself it would just wait out the timeout, or wait forever when
		// timeoutMs is 0.
		if(Thread.currentThread() != this) {
			try {
				join(timeoutMs);
			} catch(InterruptedException e) {
				// Restores the interrupt status that InterruptedException cleared, so the caller
				// can still see it.
				Thread.currentThread().interrupt();
			}
		}
		waitToFinishAfter();
	}
}
