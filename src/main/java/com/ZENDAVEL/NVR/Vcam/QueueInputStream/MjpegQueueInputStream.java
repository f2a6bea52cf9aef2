/*
 * Video queue stream for JPEG frames: it registers under the JPEG video transform type, labels
 * each multipart part image/jpeg and caps its queue at 15 frames.
 */
package com.ZENDAVEL.NVR.Vcam.QueueInputStream;

import com.ZENDAVEL.NVR.Vcam.Transform.CameraVideoTransform;
import com.ZENDAVEL.common.Log.MyLog;

public class MjpegQueueInputStream extends VideoQueueInputStream
{
	private final static boolean localLOGD = false;
	
	/**
	 * Returned by maxQueueSize; pushToQueue refuses a frame once this many are queued.
	 */
	private static final int MAX_QUEUE_SIZE = 15;
	
	public MjpegQueueInputStream(CameraVideoTransform cameraVideoTransform)
	{
		super(cameraVideoTransform);
		MyLog.d(localLOGD, this, "MjpegQueueInputStream");
	}

	@Override
	public int getVideoTransformType()
	{
		MyLog.d(localLOGD, this, "getVideoTransformType: 0");
		
		return CameraVideoTransform.VIDEO_TYPE_JPEG;
	}

	@Override
	public String getMimeType()
	{
		MyLog.d(localLOGD, this, "getMimeType: image/jpeg");
		
		return "image/jpeg";
	}

	@Override
	protected int maxQueueSize()
	{
		MyLog.d(localLOGD, this, "maxQueueSize: " + MAX_QUEUE_SIZE);
		
		return MAX_QUEUE_SIZE;
	}
}
