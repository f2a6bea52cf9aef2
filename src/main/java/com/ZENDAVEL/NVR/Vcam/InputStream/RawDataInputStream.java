/*
 * Hands byte arrays from a producer thread to a reader through a single-slot buffer. pushRawData
 * blocks until the slot is empty, stores the array and wakes the reader. read blocks until the
 * slot holds data, copies from it across one or more calls and, once it is drained, clears the
 * slot and wakes the producer. Three monitors guard the slot and the two wait conditions. close
 * and abort end both waits.
 */
package com.ZENDAVEL.NVR.Vcam.InputStream;

import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;
import java.io.InputStream;

public class RawDataInputStream extends InputStream {
    private static final boolean localLOGD = false;
    /**
     * Each wait is bounded by this many milliseconds, so the loop re-checks its condition even
     * when a notify is not delivered; the loop itself keeps waiting until the condition is met.
     */
    private static final int DEFAULT_WAIT_TIME = 50;

    /**
     * Once set, read throws IOException and pushRawData ignores its data.
     */
    protected boolean mIsClosed = false;

    private byte[] mRawData = null;
    private int mRawDataIndex = 0;

    /**
     * Once set, reads return -1 and pushes are ignored. Nothing clears it.
     */
    private boolean mAbort = false;

    /**
     * These flags let the notify methods skip taking a monitor when no thread is waiting on it.
     */
    private boolean mWaitRawDataPushed = false;
    private boolean mWaitRawDataConsumed = false;

    /**
     * Guards mRawData and its reset of mRawDataIndex.
     */
    private final Object mAccessDataMutex;
    private final Object mRawDataPushedMutex;
    private final Object mRawDataConsumedMutex;

    public RawDataInputStream() {
        MyLog.d(localLOGD, this, "RawDataInputStream");
        mAccessDataMutex = new Object();
        mRawDataPushedMutex = new Object();
        mRawDataConsumedMutex = new Object();
    }

    /**
     * Calling close again does nothing. A reader woken out of its wait returns -1, and a pusher
     * woken out of its wait drops its data.
     */
    @Override
    public void close() throws IOException {
        MyLog.d(localLOGD, this, "RawDataInputStream: close");
        if (mIsClosed)
            return;

        mIsClosed = true;
        notifyRawDataPushed();
        notifyRawDataConsumed();
        super.close();
    }

    public void abort() {
        // Unlike close, this leaves mIsClosed unset, so reads return -1 instead of throwing.
        mAbort = true;
        notifyRawDataPushed();
        notifyRawDataConsumed();
    }

    /**
     * Passing null empties the slot; a non-null array starts being read from index 0.
     */
    private void setRawData(byte[] rawData) {
        if (mAbort)
            return;

        synchronized (mAccessDataMutex) {
            mRawData = rawData;
            mRawDataIndex = 0;
        }
    }

    private byte[] getRawData() {
        if (mAbort)
            return null;

        synchronized (mAccessDataMutex) {
            return mRawData;
        }
    }

    public boolean isEmpty() {
        if (mAbort)
            return true;

        synchronized (mAccessDataMutex) {
            return (mRawData == null);
        }
    }

    /**
     * A negative waitTime waits with no time limit. Returns true only when data is present and the
     * stream is neither closed nor aborted.
     */
    private boolean waitDataPushed(int waitTime) {
        if (mAbort)
            return false;

        synchronized (mRawDataPushedMutex) {
            try {
                while (isEmpty() && !mIsClosed && !mAbort) {
                    mWaitRawDataPushed = true;

                    if (waitTime < 0)
                        mRawDataPushedMutex.wait();
                    else
                        mRawDataPushedMutex.wait(waitTime);

                    mWaitRawDataPushed = false;
                }

                return (!mIsClosed && !mAbort);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    private void notifyRawDataPushed() {
        if (mWaitRawDataPushed) {
            synchronized (mRawDataPushedMutex) {
                mWaitRawDataPushed = false;
                mRawDataPushedMutex.notify(); //wake up waitDataPushed()
            }
        }
    }

    /**
     * Mirrors waitDataPushed: the loop waits until the slot is empty, and the call returns false
     * if the stream was closed or aborted, or if the thread was interrupted.
     */
    private boolean waitDataConsumed(int waitTime) {
        if (mAbort)
            return false;

        synchronized (mRawDataConsumedMutex) {
            try {
                while (!isEmpty() && !mIsClosed && !mAbort) {
                    mWaitRawDataConsumed = true;

                    if (waitTime < 0)
                        mRawDataConsumedMutex.wait();
                    else
                        mRawDataConsumedMutex.wait(waitTime);

                    mWaitRawDataConsumed = false;
                }

                return (!mIsClosed && !mAbort);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    private void notifyRawDataConsumed() {
        if (mWaitRawDataConsumed) {
            synchronized (mRawDataConsumedMutex) {
                mWaitRawDataConsumed = false;
                mRawDataConsumedMutex.notify(); //wake up waitDataConsumed()
            }
        }
    }
    @Override
    public int read() throws IOException {
        if (mAbort)
            return -1;

        byte[] buf = new byte[1];

        // -1 is the end of stream; a read that returned data gives 1, because byteCount is 1.
        if (read(buf, 0, buf.length) < 0)
            return -1;
        return buf[0]&0xff;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        if (mAbort)
            return -1;

        if (buffer == null) {
            throw new NullPointerException();
        }

        return read(buffer, 0, buffer.length);
    }

    /**
     * Example: with a 100-byte slot, a read of 40 returns 40 and moves the index to 40; a read of
     * 80 then copies the remaining 60, returns 60 and clears the slot. A request equal to the
     * remainder also clears the slot.
     */
    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (mAbort)
            return -1;

        if (buffer == null) {
            throw new NullPointerException();
        }

        if (byteOffset < 0 || byteCount < 0 || byteCount > buffer.length - byteOffset) {
            throw new IndexOutOfBoundsException();
        }

        // The closed state is checked before any waiting, so reading a stream that is already
        // closed throws instead of returning -1.
        if (mIsClosed) {
            throw new IOException("ContinuingInputStream is closed ");
        }

        if (byteCount == 0) {
            return 0;
        }

        MyLog.d(localLOGD, this, "read: buffer.length=" + buffer.length + ", offset=" + byteOffset + ", length=" + byteCount);

        // Blocks until a part is pushed, and returns -1 if the stream is closed or aborted while
        // waiting.
        if (!waitDataPushed(DEFAULT_WAIT_TIME))
            return -1;

        byte[] rawData = getRawData();
        if (rawData == null)
            return -1;
        // The slot is kept because data remains after this copy.
        if (byteCount < (rawData.length - mRawDataIndex)) {
            System.arraycopy(rawData, mRawDataIndex, buffer, byteOffset, byteCount);
            mRawDataIndex += byteCount;
        }
        else {
            System.arraycopy(rawData, mRawDataIndex, buffer, byteOffset, (rawData.length - mRawDataIndex));
            byteCount = rawData.length - mRawDataIndex;
            setRawData(null);
            notifyRawDataConsumed();
        }

        return byteCount;
    }

    /**
     * Blocks while the previous array is still unread, so each array is fully read before the next
     * one is stored. Data that is null or empty is ignored.
     */
    public void pushRawData(byte[] rawData) {
        if (mIsClosed || mAbort)
            return;

        if ((rawData == null) || (rawData.length <= 0))
            return;

        MyLog.d(localLOGD, this, "pushRawData: data.length=" + rawData.length);

        if (!waitDataConsumed(DEFAULT_WAIT_TIME))
            return;

        setRawData(rawData);
        notifyRawDataPushed();
    }
}
