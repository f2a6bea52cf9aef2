/*
 * Audio queue stream for mu-law frames: it registers with the camera audio transform under the
 * mu-law type and labels each multipart part audio/x-wav.
 */
package com.ZENDAVEL.NVR.Vcam.QueueInputStream;

import com.ZENDAVEL.NVR.Vcam.Transform.CameraAudioTransform;
import com.ZENDAVEL.common.Log.MyLog;

public class MuLawQueueInputStream extends AudioQueueInputStream
{
	private final static boolean localLOGD = false;
	
	/**
	 * With the parent's drop-oldest step before each push, the live queue holds at most 14 of
	 * these 15 slots.
	 */
	private static final int MAX_QUEUE_SIZE = 15;
	
	public MuLawQueueInputStream(CameraAudioTransform cameraAudioTransform)
	{
		super(cameraAudioTransform);
		MyLog.d(localLOGD, this, "MuLawQueueInputStream");
	}

	@Override
	public int getAudioTransformType()
	{
		MyLog.d(localLOGD, this, "getAudioTransformType: 0");
		
		return CameraAudioTransform.AUDIO_TYPE_MU_LAW;
	}

	@Override
	public String getMimeType()
	{
		MyLog.d(localLOGD, this, "getMimeType: audio/x-wav");
		
		return "audio/x-wav";
	}

	@Override
	protected int maxQueueSize()
	{
		MyLog.d(localLOGD, this, "maxQueueSize: " + MAX_QUEUE_SIZE);
		
		return MAX_QUEUE_SIZE;
	}
}
