/*
 * Audio queue stream for AAC-LC frames: it registers with the camera audio transform under the
 * AAC-LC type, labels each multipart part audio/mp4a-latm and caps its queue at 15 frames.
 */
package com.ZENDAVEL.NVR.Vcam.QueueInputStream;

import com.ZENDAVEL.NVR.Vcam.Transform.CameraAudioTransform;
import com.ZENDAVEL.common.Log.MyLog;

public class AACLCQueueInputStream extends AudioQueueInputStream
{
	private final static boolean localLOGD = false;
	
	/**
	 * Used as the queue limit; with the parent's drop-oldest step before each push, the live queue
	 * holds at most 14 frames.
	 */
	private static final int MAX_QUEUE_SIZE = 15;

	public AACLCQueueInputStream(CameraAudioTransform cameraAudioTransform)
	{
		super(cameraAudioTransform);
		MyLog.d(localLOGD, this, "AACLCQueueInputStream");
	}

	@Override
	public int getAudioTransformType()
	{
		MyLog.d(localLOGD, this, "getAudioTransformType: 1");
		return CameraAudioTransform.AUDIO_TYPE_AAC_LC;
	}

	@Override
	public String getMimeType()
	{
		MyLog.d(localLOGD, this, "getMimeType: audio/mp4a-latm");
		return "audio/mp4a-latm";
	}

	@Override
	protected int maxQueueSize()
	{
		MyLog.d(localLOGD, this, "maxQueueSize: " + MAX_QUEUE_SIZE);
		return MAX_QUEUE_SIZE;
	}
}
