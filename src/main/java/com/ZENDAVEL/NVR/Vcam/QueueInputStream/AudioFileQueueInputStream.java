/*
 * Audio queue stream fed from a recorded file instead of a live transform. The constructor starts
 * a daemon FileStreamFrameThread over the given frame-id range. That thread's frame callback
 * pushes into the queue with blocking back-pressure rather than dropping, and its finish callback
 * lets the reader reach end of stream once the queue drains. The recording's audio streaming type
 * chooses mu-law (audio/x-wav) or AAC-LC (audio/mp4a-latm) labels, and close also calls
 * enableUserAbort on the file thread.
 */
package com.ZENDAVEL.NVR.Vcam.QueueInputStream;

import com.ZENDAVEL.NVR.Vcam.EdgeRecording.RecordingFile;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.RecordingInfo;
import com.ZENDAVEL.NVR.Vcam.Thread.FileStreamFrameThread;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraAudioTransform;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;

public class AudioFileQueueInputStream extends AudioQueueInputStream 
	implements FileStreamFrameThread.OnFileStreamFrameThreadListener
{
	private final static boolean localLOGD = false;
	
	private static final int MAX_QUEUE_SIZE = 15;
	
	private FileStreamFrameThread	mFileStreamFrameThread	= null;
	private int 					mStreamType 			= 0;
	
	public AudioFileQueueInputStream(RecordingInfo recordingInfo, long startFrameId, long endFrameId)
	{
		// Passing null skips registration with a live transform, so the parent constructor never
		// calls getAudioTransformType before mStreamType is set.
		super(null);
		MyLog.d(localLOGD, this, "AudioFileQueueInputStream");
		//
		mFileStreamFrameThread = FileStreamFrameThread.build(recordingInfo, startFrameId, endFrameId, false, this);
		// If the thread cannot be built, nothing in this class pushes frames and mStreamType keeps
		// its default.
		if ( mFileStreamFrameThread == null ) return ;
		//
		mFileStreamFrameThread.setDaemon(true);
		mFileStreamFrameThread.start();
		//
		mStreamType = recordingInfo.mAudioFileInfo.mStreamingType;
	}

	@Override
	public int getAudioTransformType()
	{
		MyLog.d(localLOGD, this, "getAudioTransformType: StreamType=" + mStreamType);
		
		// stream type 256 is PCM
		return mStreamType==RecordingFile.STREAMING_TYPE_MU_LAW ? CameraAudioTransform.AUDIO_TYPE_MU_LAW : CameraAudioTransform.AUDIO_TYPE_AAC_LC;
	}

	@Override
	public String getMimeType()
	{
		MyLog.d(localLOGD, this, "getMimeType: StreamType=" + mStreamType);
		
		return mStreamType==RecordingFile.STREAMING_TYPE_MU_LAW ? "audio/x-wav" : "audio/mp4a-latm";
	}

	@Override
	protected int maxQueueSize()
	{
		MyLog.d(localLOGD, this, "maxQueueSize: " + MAX_QUEUE_SIZE);
		
		return MAX_QUEUE_SIZE;
	}

	@Override
	public void onFileStreamFrameThreadFrame(byte[] data, Object frameInfo)
	{
		MyLog.d(localLOGD, this, "onFileStreamFrameThreadFrame");
		
		// Blocks the file thread while the queue is full, so file frames are paced by the reader
		// and none are dropped.
		pushToQueueNotDropped(data, frameInfo);
	}

	@Override
	public void onFileStreamFrameThreadFinished()
	{
		MyLog.d(localLOGD, this, "onFileStreamFrameThreadFinished");
		
		// Does not close at once: frames already queued can still be read, and read returns -1
		// only after the queue is empty.
		enableCloseWhenQueueIsEmpty();
	}
	
	@Override
	public void close() throws IOException
	{
		super.close();
		MyLog.d(localLOGD, this, "close");
		//
		if ( mFileStreamFrameThread != null )
		{
			mFileStreamFrameThread.enableUserAbort();
		}
	}
}
