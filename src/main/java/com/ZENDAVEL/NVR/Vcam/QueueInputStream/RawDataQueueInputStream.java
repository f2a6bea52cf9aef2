/*
 * Bounded in-memory frame queue exposed as a blocking InputStream. Producer threads push byte
 * arrays with optional info. The reader pulls through read, which converts one queued entry at a
 * time via transferRawDataInfo and hands out its bytes over as many reads as needed. mQueueMutex
 * guards the list and mAccessDataMutex the current buffer, while two wait/notify monitors let a
 * producer wait for room and the reader wait for data. close and abort set flags that make
 * operations return empty results and wake both waiters; enableCloseWhenQueueIsEmpty instead ends
 * the stream after the queue drains.
 */
package com.ZENDAVEL.NVR.Vcam.QueueInputStream;

import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class RawDataQueueInputStream extends InputStream
{
	private final static boolean localLOGD = false;
	/**
	 * Wait timeout in milliseconds for the reader, so a notify that the unlocked flag check
	 * skips only delays it until the loop checks the queue again.
	 */
	private final static int		DEFAULT_WAIT_TIME	= 50;
	
	/**
	 * Oldest entry at index 0; subclasses may edit it directly, but only while holding
	 * mQueueMutex.
	 */
	protected List<RawDataInfo> 	mRawDataInfoList 	= null;
	protected boolean				mIsClosed			= false;
	/**
	 * Converted bytes of the entry being read, with mRawDataIndex as the next unread offset; null
	 * means a new entry must be fetched.
	 */
	private   byte[]				mRawData 			= null;
	private   int					mRawDataIndex		= 0;
	protected boolean				mAbort 				= false;
	
	/**
	 * Each wait flag is set just before waiting on its monitor and read without a lock by the
	 * notify methods, which skip notify when it is false.
	 */
	private boolean					mWaitQueueAvailable = false;
	private boolean					mWaitDataPushed 	= false;
	/**
	 * Once set, the reader returns end of stream when it finds the queue empty instead of waiting.
	 */
	private boolean					mCloseWhenQueueIsEmpty= false;
	/**
	 * Time of the last accepted frame, used only when the frame-rate delay option is on.
	 */
	private long					mPrevFrameTime		= 0;
	
	private final Object			mAccessDataMutex;
	private final Object			mDataPushedMutex; 
	private final Object			mQueueAvailableMutex;
	protected final Object			mQueueMutex;
	
	public RawDataQueueInputStream()
	{
		MyLog.d(localLOGD, this, "RawDataQueueInputStream");
		//
		mAccessDataMutex = new Object();
		mDataPushedMutex = new Object();
		mQueueAvailableMutex = new Object();
		mQueueMutex		 = new Object();
		//
		mRawDataInfoList = new ArrayList<RawDataQueueInputStream.RawDataInfo>();
	}
	
	@Override
	public void close() throws IOException
	{
		MyLog.d(localLOGD, this, "close");
		//
		if ( mIsClosed ) return ;
		//
		mIsClosed = true;
		// Wakes a producer blocked for room and a reader waiting for data so both see the closed
		// flag and return.
		notifyQueueAvailable();
		notifyPushToQueue();
		//
		super.close();
	}
	
	public void abort()
	{
		MyLog.d(localLOGD, this, "abort");
		
		// Unlike close, abort does not call InputStream.close and can be repeated.
		mAbort = true;
		notifyQueueAvailable();
		notifyPushToQueue();
	}
	
	public boolean isQueueEmpty()
	{
		MyLog.d(localLOGD, this, "isQueueEmpty");
		//
		if ( mAbort || mIsClosed ) return true;	
		//
		synchronized ( mQueueMutex )
		{
			return mRawDataInfoList.size() > 0 ? false : true;
		}
	}
	
	public int getQueueSize()
	{
		MyLog.d(localLOGD, this, "getQueueSize");
		//
		if ( mAbort || mIsClosed ) return 0;	
		//
		synchronized ( mQueueMutex )
		{
			return mRawDataInfoList.size();
		}		
	}
	
	/**
	 * Returns the oldest entry without removing it, or null when empty, closed or aborted.
	 */
	public RawDataInfo topFromQueue()
	{
		MyLog.d(localLOGD, this, "popFromQueue");
		//
		if ( mAbort || mIsClosed ) return null;	
		//
		synchronized ( mQueueMutex )
		{
			if ( mRawDataInfoList.size() <= 0 ) return null; 
			//
			return mRawDataInfoList.get(0);
		}
	}
	
	public RawDataInfo popFromQueue()
	{
		MyLog.d(localLOGD, this, "popFromQueue");
		//
		if ( mAbort || mIsClosed ) return null;	
		//
		synchronized ( mQueueMutex )
		{
			if ( mRawDataInfoList.size() <= 0 ) return null; 
			//
			RawDataInfo rawDataInfo = mRawDataInfoList.get(0);
			// Removing frees a slot, so a producer blocked in pushToQueueNotDropped is woken next.
			mRawDataInfoList.remove(0);
			//
			notifyQueueAvailable();
			//
			return rawDataInfo;
		}
	}
	
	public boolean pushToQueue(byte[] rawData, Object info)
	{
		MyLog.d(localLOGD, this, "pushToQueue");
		//
		if ( mAbort || mIsClosed ) return false;	
		//
		synchronized ( mQueueMutex )
		{
			if ( rawData == null ) return false;
			// A full queue rejects the frame with false; callers that must not lose frames use
			// pushToQueueNotDropped instead.
			if ( mRawDataInfoList.size() >= maxQueueSize() ) return false;
			//
			if ( VcamPredefine.SUPPORT_DELAY_FRAME_RATE )
			{
				// A frame arriving within DELAY_FRAME_RATE_TIME of the last accepted one is
				// dropped but reported as true; e.g. with a delay of 100, frames at 0, 40 and 120
				// keep the first and third.
				long currentTime = System.currentTimeMillis();
				//
				if ( currentTime - mPrevFrameTime < VcamPredefine.DELAY_FRAME_RATE_TIME )
				{
					return true;
				}
				else
				{
					mPrevFrameTime = currentTime;
				}
			}
			//
			RawDataInfo rawDataInfo = new RawDataInfo(rawData, info);
			mRawDataInfoList.add(rawDataInfo);
			//
			notifyPushToQueue();
			//
			return true;	
		}
	}
	
	public boolean pushToQueueNotDropped(byte[] rawData, Object info)
	{
		MyLog.d(localLOGD, this, "pushToQueueNotDropped");
		//
		if ( mAbort || mIsClosed ) return false;	
		//
		if ( rawData == null ) return false;
		//
		while ( !mAbort && !mIsClosed )
		{
			// Checks for room and adds under the queue lock, then waits outside it so the reader
			// can pop in the meantime.
			synchronized ( mQueueMutex )
			{
				if ( mRawDataInfoList.size() < maxQueueSize() )
				{
					RawDataInfo rawDataInfo = new RawDataInfo(rawData, info);
					mRawDataInfoList.add(rawDataInfo);
					//
					notifyPushToQueue();
					//
					return true;
				}
			}// End of synchronized ( mQueueMutex )
			//
			synchronized ( mQueueAvailableMutex )
			{
				try
				{
					mWaitQueueAvailable = true;
					// Waits with no timeout, so it depends on popFromQueue, close or abort to
					// notify it.
					mQueueAvailableMutex.wait();
					mWaitQueueAvailable = false;
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					// An interrupt gives up and returns false, and the frame is not queued.
					return false;
				}
			}
		}
		return false;
	}
	
	public void enableCloseWhenQueueIsEmpty()
	{
		MyLog.d(localLOGD, this, "enableCloseWhenQueueIsEmpty");
		//
		mCloseWhenQueueIsEmpty = true;
		//
		if ( isQueueEmpty() && mWaitDataPushed )
		{
			notifyPushToQueue();
		}
	}
	
	
	private void notifyQueueAvailable()
	{
		MyLog.d(localLOGD, this, "notifyQueueAvailable");
		//
		if ( !mWaitQueueAvailable ) 
		{
			MyLog.d(localLOGD, this, "notifyQueueAvailable - 3");
			return ;
		}
		//
		synchronized ( mQueueAvailableMutex )
		{
			MyLog.d(localLOGD, this, "notifyQueueAvailable - 1");
			//
			mWaitQueueAvailable = false;
			mQueueAvailableMutex.notify();
			//
			MyLog.d(localLOGD, this, "notifyQueueAvailable - 2");
		}//End of synchronized ( mQueueAvailableMutex )
		MyLog.d(localLOGD, this, "notifyQueueAvailable - 3");
	}
	
	private void notifyPushToQueue()
	{
		MyLog.d(localLOGD, this, "notifyPushToQueue");
		//
		if ( !mWaitDataPushed ) 
		{
			MyLog.d(localLOGD, this, "notifyPushToQueue - 3");
			return ;
		}
		//
		synchronized ( mDataPushedMutex )
		{
			MyLog.d(localLOGD, this, "notifyPushToQueue - 1");
			//
			mWaitDataPushed = false;
			mDataPushedMutex.notify();
			//
			MyLog.d(localLOGD, this, "notifyPushToQueue - 2");
		}//End of synchronized ( mDataPushedMutex )
		MyLog.d(localLOGD, this, "notifyPushToQueue - 3");
	}
	
	protected abstract byte[] transferRawDataInfo(RawDataInfo rawDataInfo);
	protected abstract int maxQueueSize();
	
	private void setRawData(byte[] packetBuffer)
	{
		MyLog.d(localLOGD, this, "setRawData");
		//
		if ( mAbort || mIsClosed ) return ;	
		//
		synchronized ( mAccessDataMutex )
		{
			// Resetting the index makes each new buffer read from its start; null marks the
			// current one consumed.
			mRawData = packetBuffer;
			mRawDataIndex = 0;
		}
	}
	
	private byte[] getRawData()
	{
		MyLog.d(localLOGD, this, "getRawData");
		//
		if ( mAbort || mIsClosed ) return null;	
		//
		synchronized ( mAccessDataMutex )
		{
			return mRawData;	
		}
	}
	
	private boolean isEmpty()
	{
		MyLog.d(localLOGD, this, "isEmpty");
		//
		if ( mAbort || mIsClosed ) return true;	
		//
		synchronized ( mAccessDataMutex )
		{
			return mRawData == null;
		}
	}
	
	private boolean getRawDataFromQueue()
	{
		MyLog.d(localLOGD, this, "getRawDataFromQueue");
		//
		if ( mAbort || mIsClosed ) return false;	
		//
		synchronized ( mDataPushedMutex )
		{
			try
			{
				// Loops until a buffer is set: an entry whose conversion gives null leaves the
				// buffer empty, so the next entry is tried.
				while ( isEmpty() && !mIsClosed && !mAbort )
				{					
					if ( !isQueueEmpty() )
					{
						RawDataInfo rawDataInfo = popFromQueue();
						setRawData( transferRawDataInfo( rawDataInfo ) );
					}
					else if ( mCloseWhenQueueIsEmpty )
					{
						return false;
					}
					else
					{
						mWaitDataPushed = true;
						// Returns after a push, close, abort or the timeout, and the loop then
						// checks again.
						mDataPushedMutex.wait(DEFAULT_WAIT_TIME);
						mWaitDataPushed = false;
					}
				}//End of while (mRawData == null)
				//
				if ( mIsClosed ) return false;
				//
				return ( mAbort ? false : true );
			}//End of try
			catch ( InterruptedException e )
			{
				e.printStackTrace();
				// Restores the interrupt status that wait cleared so callers can still see it.
				Thread.currentThread().interrupt();
				return false;
			}
			
		}//End of synchronized ( mDataPushedMutex )
	}
	
	@Override
	public int read() throws IOException
	{
		if ( mAbort || mIsClosed ) return -1;	
		//
		byte[] buffer = new byte[1];
		int readCount = read(buffer, 0, buffer.length);
		if ( readCount < 0 ) return -1;
		if ( readCount == 0 ) 
		{
			return 0;
		}
		else
		{
			// Masks to 0-255 so a byte such as 0xFF is not returned as -1.
			return buffer[0] & 0x00FF;
		}
	}
	
	@Override
	public int read(byte[] buf) throws IOException
	{
		if ( mAbort || mIsClosed ) return -1;	
		//
		if ( buf == null ) throw new NullPointerException(); 
		//
		return read(buf, 0, buf.length);
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		if ( mAbort || mIsClosed ) return -1;	
		//
		if ( buffer == null ) throw new NullPointerException();
		//
		if (offset < 0 || length < 0 || length > buffer.length - offset)
		{
			throw new IndexOutOfBoundsException();
		}
		//
		if ( mIsClosed ) throw new IOException("RawDataQueueInputStream is closed ");
		//
		if (length == 0) return 0;
		//
		MyLog.d(localLOGD, this, "read: buffer.length=" + buffer.length + ", offset=" + offset + ", length=" + length);
		//
		if ( !getRawDataFromQueue() ) return -1;
		//
		byte[] rawData = getRawData();
		if ( rawData == null ) return -1;
		//
		if ( length < ( rawData.length - mRawDataIndex ) )
		{
			System.arraycopy(rawData, mRawDataIndex, buffer, offset, length);	
			mRawDataIndex += length;
		}
		else
		{
			System.arraycopy(rawData, mRawDataIndex, buffer, offset, rawData.length - mRawDataIndex);
			length = rawData.length - mRawDataIndex;
			setRawData(null);
		}
		return length;
	}
	
	/**
	 * One queued frame: the array as pushed plus caller-defined info, such as AudioInfo, passed to
	 * transferRawDataInfo.
	 */
	protected class RawDataInfo
	{
		public RawDataInfo(byte[] rawData, Object info)
		{
			mRawData 	= rawData;
			mInfo 		= info;
		}
		public byte[] mRawData = null;
		public Object mInfo = null;
	}
}
