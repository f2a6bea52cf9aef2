/*
 * Video queue stream for H.264 data labelled video/avc. When a new frame would bring the queue to
 * 14 entries, it trims from the front under the queue lock before pushing. Trimming keeps SPS and
 * PPS entries. It removes the first other entry whatever its type, then every non-IDR entry, and
 * stops at the next IDR slice, which stays at the head.
 */
package com.ZENDAVEL.NVR.Vcam.QueueInputStream;

import com.ZENDAVEL.NVR.Vcam.StreamingInfo.VideoInfo;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraVideoTransform;
import com.ZENDAVEL.common.Log.MyLog;

public class H264QueueInputStream extends VideoQueueInputStream
{
	private static final boolean localLOGD = false;
	
	private static final int MAX_QUEUE_SIZE = 15;
	
	private static final int H264_TYPE_NAL 		= 0;
	private static final int H264_TYPE_SLICE 	= 1;
	private static final int H264_TYPE_SLICE_DPA= 2;
	private static final int H264_TYPE_SLICE_DPB= 3;
	private static final int H264_TYPE_SLICE_DPC= 4;
	private static final int H264_TYPE_SLICE_IDR= 5;
	private static final int H264_TYPE_SEI		= 6;
	private static final int H264_TYPE_SPS 		= 7;
	private static final int H264_TYPE_PPS 		= 8;
	
	public H264QueueInputStream(CameraVideoTransform cameraVideoTransform)
	{
		super(cameraVideoTransform);
		MyLog.d(localLOGD, this, "H264QueueInputStream");
	}

	@Override
	public int getVideoTransformType()
	{
		MyLog.d(localLOGD, this, "getVideoTransformType: 1");
		
		return CameraVideoTransform.VIDEO_TYPE_H264;
	}

	@Override
	public String getMimeType()
	{
		MyLog.d(localLOGD, this, "getMimeType: video/avc");
		
		return "video/avc";
	}

	@Override
	protected int maxQueueSize()
	{
		MyLog.d(localLOGD, this, "maxQueueSize: " + MAX_QUEUE_SIZE);
		
		return MAX_QUEUE_SIZE;
	}
	
	@Override
	public void onCameraVideoTransform(byte[] rawData, VideoInfo info)
	{
		MyLog.d(localLOGD, this, "onCameraVideoTransform");
		
		// Uses the constant rather than maxQueueSize(), so trimming starts once 14 frames are
		// queued.
		if ( (getQueueSize()+1) >= MAX_QUEUE_SIZE )
		{			
			// Held across the whole scan so pushes and pops from other threads cannot shift
			// indices during the loop.
			synchronized ( mQueueMutex )
			{
				int removeCount = mRawDataInfoList.size();
				boolean isFirstIFrame = true;
				for ( int i = 0; i < removeCount; i++ )
				{
					if ( mAbort || mIsClosed ) break ;
					//
					RawDataInfo firstRawDataInfo = mRawDataInfoList.get(i);
					if ( firstRawDataInfo == null ||
						 firstRawDataInfo.mRawData == null ||
						 firstRawDataInfo.mRawData.length < 5 )
					{
						// A null or shorter-than-5-byte entry is removed and trimming stops there.
						mRawDataInfoList.remove(i);
						break ;
					}
					//
					byte 	packetType = firstRawDataInfo.mRawData[4];
					int 	nalType = packetType & 0x1F;
					if ( nalType == H264_TYPE_SPS ||
						 nalType == H264_TYPE_PPS ) 
					{
						// keep SPS/PPS
					}
					else if ( isFirstIFrame || nalType != H264_TYPE_SLICE_IDR )
					{
						mRawDataInfoList.remove(i);
						removeCount--;
						// Steps back so the entry that shifted into index i is examined next.
						i--;
						isFirstIFrame = false;
					}
					else
					{
						break;
					}
				}
			}// End of synchronized (mQueueMutex)
		}
		//
		pushToQueue(rawData, info);
	}
}
