package com.ZENDAVEL.NVR.Vcam.QueueInputFile;

import com.ZENDAVEL.common.Log.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Bounded FIFO drained by one writer thread started in the constructor, so the thread runs before
 * any subclass constructor has finished.
 */
public abstract class RawDataQueueInputFile {
    private final static boolean localLOGD = false;

    public RawDataQueueInputFile() {
        MyLog.d(localLOGD, this, "RawDataQueueInputFile");

        mRawDataInfoList = new ArrayList<RawDataQueueInputFile.RawDataInfo>();

        mWriteThread = new WriteThread(this);
        mWriteThread.start();
    } // RawDataQueueInputFile

    protected List<RawDataInfo> mRawDataInfoList   = null;

    protected boolean           mIsClosed          = false;

    public void release() {
        MyLog.d(localLOGD, this, "release");

        // Pushes fail after this; the writer still empties the queue before it stops. Set and
        // notified under the queue lock, as a push is, so the writer sees it or is woken.
        synchronized (mQueueMutex) {
            mIsClosed = true;

            notifyPushToQueue();
        } // synchronized
    } // release

    private boolean isQueueEmpty() {
        MyLog.d(localLOGD, this, "isQueueEmpty");

        // The writer announces its wait under the lock that pushes and release take, so each one
        // either comes before this check or sees the flag and notifies.
        synchronized (mQueueMutex) {
            mWaitDataPushed = (mRawDataInfoList.size() > 0) ? false : true;
            return mWaitDataPushed;
        } // synchronized
    } // isQueueEmpty

    public int getQueueSize() {
        MyLog.d(localLOGD, this, "getQueueSize");

        synchronized (mQueueMutex) {
            return mRawDataInfoList.size();
        } // synchronized
    } // getQueueSize

    private RawDataInfo popFromQueue() {
        MyLog.d(localLOGD, this, "popFromQueue");

        synchronized (mQueueMutex) {
            // Returns null on an empty queue, but the only caller checks emptiness first and is
            // the only consumer.
            if (mRawDataInfoList.size() <= 0) return null;

            RawDataInfo info = mRawDataInfoList.get(0);

            mRawDataInfoList.remove(0);

            return info;
        } // synchronized
    } // popFromQueue

    public boolean pushToQueue(byte[] raw, Object info) {
        MyLog.d(localLOGD, this, "pushToQueue");

        synchronized (mQueueMutex) {
            // Checked under the lock that release takes, so a push is either queued before
            // release, and drained, or fails.
            if (mIsClosed == true) return false;

            if (raw == null) return false;

            // Full queue rejects the new buffer rather than evicting an old one, so under load the
            // newest frames are lost.
            if (mRawDataInfoList.size() >= maxQueueSize()) return false;

            mRawDataInfoList.add(new RawDataInfo(raw, info));

            notifyPushToQueue();
        } // synchronized

        return true;
    } // pushToQueue

    protected final Object     mQueueMutex        = new Object();

    private boolean            mWaitDataPushed    = false;
    private final Object       mDataPushedMutex   = new Object();

    private WriteThread        mWriteThread       = null;

    private void notifyPushToQueue() {
        MyLog.d(localLOGD, this, "notifyPushToQueue");

        // Only notifies when the writer has announced it is waiting, avoiding a lock on every
        // push.
        if (mWaitDataPushed == true) {
            synchronized (mDataPushedMutex) {
                mWaitDataPushed = false;

                mDataPushedMutex.notify();
            } // synchronized
        } // if
    } // notifyPushToQueue

    private void processRawDataFromQueue() {
        MyLog.d(localLOGD, this, "processRawDataFromQueue");

        // The writer holds this lock for its whole life and releases it only inside wait(), so
        // notify can reach it only while it waits.
        synchronized (mDataPushedMutex) {
            while (true) {
                if (isQueueEmpty() == true) {
                    // Exits only once closed and fully drained, so queued frames are never
                    // discarded on release.
                    if (mIsClosed == true) break;

                    mWaitDataPushed = true;

                    try {
                        // An interrupt is logged and the loop simply re-checks; it does not stop
                        // the writer.
                        mDataPushedMutex.wait();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    } // try

                    mWaitDataPushed = false;
                } else {
                    writeRawData(popFromQueue());
                } // if
            } // while
        } // synchronized

        // Runs on the writer thread after the loop, so the last file is closed after the final
        // frame is written.
        finishedToWriteRawData();
    } // processRawDataFromQueue

    protected abstract int maxQueueSize();

    protected abstract void writeRawData(RawDataInfo info);

    protected abstract void finishedToWriteRawData();

    protected class RawDataInfo {
        public byte[] mRawData = null;
        public Object mInfo    = null;

        public RawDataInfo(byte[] raw, Object info) {
            mRawData = raw;
            mInfo = info;
        } // RawDataInfo
    } // RawDataInfo

    private static class WriteThread extends Thread {
        private RawDataQueueInputFile mRawDataQueueInputFile = null;

        public WriteThread(RawDataQueueInputFile mRawDataQueueInputFile) {
            MyLog.d(localLOGD, this, "WriteThread");

            this.mRawDataQueueInputFile = mRawDataQueueInputFile;
        } // WriteThread

        @Override
        public void run() {
            MyLog.d(localLOGD, this, "run");

            mRawDataQueueInputFile.processRawDataFromQueue();
        } // run
    } // WriteThread
} // RawDataQueueInputFile
