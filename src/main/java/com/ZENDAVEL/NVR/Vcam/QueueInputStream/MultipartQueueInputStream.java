/*
 * Turns each queued frame into one contiguous byte array: a subclass-built text header followed by
 * the raw frame bytes, which the parent's reader then hands out across reads.
 */
package com.ZENDAVEL.NVR.Vcam.QueueInputStream;

import com.ZENDAVEL.common.Log.MyLog;

public abstract class MultipartQueueInputStream extends RawDataQueueInputStream
{
	private final static boolean localLOGD = false;
	
	public MultipartQueueInputStream()
	{
		super();
	}

	protected abstract String getMultipartHeader(int rawDataLength, Object info);
	
	@Override
	protected byte[] transferRawDataInfo(RawDataInfo rawDataInfo)
	{
		MyLog.d(localLOGD, this, "transferRawDataInfo");
		//
		if ( rawDataInfo == null || rawDataInfo.mRawData == null ||
			 rawDataInfo.mRawData.length <= 0 ) return null;  
		//
		String multiPartStr = getMultipartHeader(rawDataInfo.mRawData.length, rawDataInfo.mInfo);
		// A null result makes the reader skip this entry and fetch the next one, just as for a
		// null or empty frame.
		if ( multiPartStr == null || multiPartStr.length() <= 0 ) return null;
		//
		byte[] multiPartBuf = multiPartStr.getBytes();
		//
		byte[] rawData = new byte[multiPartBuf.length + rawDataInfo.mRawData.length];
		System.arraycopy(multiPartBuf, 0, rawData, 0, multiPartBuf.length);
		System.arraycopy(rawDataInfo.mRawData, 0, rawData, multiPartBuf.length, rawDataInfo.mRawData.length);
		//
		return rawData;
	}
}
