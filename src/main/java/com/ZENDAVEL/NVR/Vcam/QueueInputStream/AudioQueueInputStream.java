/*
 * Base for audio streams that receive camera audio frames from a CameraAudioTransform and serve
 * them as a multipart byte stream. The constructor registers this object as a listener under the
 * subclass's transform type, and close unregisters it. Each callback frame is queued, with the
 * oldest dropped when the queue is near its limit, and a finished callback closes the stream. Each
 * part gets a header: info that is not AudioInfo gives only type and length, the first AudioInfo
 * part also carries sample rate, channel and bit counts, and later parts add just a timestamp.
 */
package com.ZENDAVEL.NVR.Vcam.QueueInputStream;

import android.media.AudioFormat;

import com.ZENDAVEL.NVR.Vcam.StreamingInfo.AudioInfo;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraAudioTransform;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;
import java.util.Locale;

public abstract class AudioQueueInputStream extends MultipartQueueInputStream
	implements CameraAudioTransform.OnCameraAudioTransformListener
{
	private final static boolean localLOGD = false;
	private final CameraAudioTransform  mCameraAudioTransform;
	/**
	 * Cleared after the first AudioInfo header so the format fields go out once per stream; parts
	 * whose info is not AudioInfo leave it set.
	 */
	private boolean						mFirstPackage		    = true;
	
	protected static final String SAMPLE_RATE_FORMAT	= "SampleRate: %d\r\n";
	protected static final String CHANNEL_NUMBERS_FORMAT= "ChannelNumbers: %d\r\n";
	protected static final String BITS_PER_SECOND_FORMAT= "BitsPerSecond: %d\r\n";
	protected static final String TIMESTAMP_FORMAT 		= "Timestamp: %s\r\n"; 
	
	public AudioQueueInputStream(CameraAudioTransform cameraAudioTransform)
	{
		MyLog.d(localLOGD, this, "AudioQueueInputStream");
		//
		mCameraAudioTransform = cameraAudioTransform;	
		if ( mCameraAudioTransform != null )
		{
			// Calls the subclass override before the subclass constructor body runs, so that
			// override must not depend on fields set there.
			mCameraAudioTransform.add(getAudioTransformType(), this);
		}
	}

	//*************************************************//
	//	abstract interface
	//*************************************************//
	public abstract String getMimeType();
	public abstract int getAudioTransformType();
	
	@Override
	public void close() throws IOException
	{
		super.close();
		MyLog.d(localLOGD, this, "close");
		//
		if ( mCameraAudioTransform != null )
		{
			mCameraAudioTransform.delete(this);
		}
	}
	
	@Override
	protected String getMultipartHeader(int rawDataLength, Object info)
	{
		MyLog.d(localLOGD, this, "getMultipartHeader");
		//
		if ( info == null || !( info instanceof AudioInfo ) )
		{
			return String.format("\r\n--%s\r\n", "Vcam") +
				   String.format("Content-Type: %s\r\n", getMimeType()) +
				   String.format(Locale.US, "Content-Length: %d\r\n", rawDataLength) +
				   "\r\n";
		}
		//
		AudioInfo audioInfo = (AudioInfo) info;
		if ( !mFirstPackage )
		{
			return String.format("\r\n--%s\r\n", "Vcam") +
				   String.format("Content-Type: %s\r\n", getMimeType()) +
				   String.format(TIMESTAMP_FORMAT, String.valueOf(audioInfo.mTimestamp/1000)) +
				   String.format(Locale.US, "Content-Length: %d\r\n", rawDataLength) +
				   "\r\n";
		}
		else
		{
			mFirstPackage = false;
			
			// channel config 12 is stereo, bit-per-sample 3 is 8-bit PCM
			int channelNumbers = audioInfo.mChannelConfig != AudioFormat.CHANNEL_IN_STEREO ? 1 : 2;
			int bitsPerSecond  = audioInfo.mBitPerSample != AudioFormat.ENCODING_PCM_8BIT ? 16 : 8; 
			//
			return String.format("\r\n--%s\r\n", "Vcam") +
				   String.format("Content-Type: %s\r\n", getMimeType()) +
				   String.format(TIMESTAMP_FORMAT, String.valueOf(audioInfo.mTimestamp/1000)) +
				   String.format(Locale.US, SAMPLE_RATE_FORMAT, audioInfo.mSampleRate) +
				   String.format(Locale.US, CHANNEL_NUMBERS_FORMAT, channelNumbers) +
				   String.format(Locale.US, BITS_PER_SECOND_FORMAT, bitsPerSecond) +
				   String.format(Locale.US, "Content-Length: %d\r\n", rawDataLength) +
				   "\r\n";
		}
	}
	
	@Override
	public void onCameraAudioTransform(byte[] rawData, AudioInfo info)
	{
		MyLog.d(localLOGD, this, "onCameraAudioTransform");
		
		// Pops when the size has reached maxQueueSize()-1, so pushToQueue is never refused; e.g.
		// with a limit of 15, a queue of 14 drops to 13 and then returns to 14.
		if ( (getQueueSize()+1) >= maxQueueSize() ) popFromQueue();
		//
		pushToQueue(rawData, info);
	}

	@Override
	public void onCameraAudioTransformFinished()
	{
		MyLog.d(localLOGD, this, "onCameraAudioTransformFinished");
		try
		{
			// Closing sets the closed flag and wakes a waiting reader, which then gets -1.
			close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
