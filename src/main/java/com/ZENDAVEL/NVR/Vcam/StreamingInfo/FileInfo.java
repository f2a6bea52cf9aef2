/*
 * Pairs a recording file with a lock counter that lockFile and isFileLock read and change only
 * under the object's monitor, so any thread may call them; an unlock with no lock held leaves the
 * count at zero.
 */
package com.ZENDAVEL.NVR.Vcam.StreamingInfo;

import java.io.File;

/**
 * A recording file and how many users hold it locked; locked files are not deleted to free space.
 */
public class FileInfo {
	public File mFile;
	private int mLockCount;

	public FileInfo(File file, boolean locked) {
		mFile = file;
		mLockCount = locked ? 1 : 0;
	}

	/**
	 * Counts locks, so the file stays locked until every lockFile(true) has had its
	 * lockFile(false).
	 */
	public synchronized void lockFile(boolean lock) {
		if(lock) {
			mLockCount++;
		} else if(mLockCount > 0) {
			mLockCount--;
		}
	}

	public synchronized boolean isFileLock() {
		return mLockCount > 0;
	}
}
