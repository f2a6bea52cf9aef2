/*
 * Streams recorded audio on "/recaudio": RecStreamHttpRequestHandler parses and validates the
 * recording id and time range, then calls getInputStream here to open an AudioFileQueueInputStream
 * over that recording between the given times.
 */
package com.ZENDAVEL.NVR.Vcam.HttpRequestHandler;

import android.content.Context;

import com.ZENDAVEL.NVR.Vcam.EdgeRecording.EdgeRecordingController;
import com.ZENDAVEL.NVR.Vcam.QueueInputStream.AudioFileQueueInputStream;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.RecordingInfo;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.InputStream;

public class RecAudioHttpRequestHandler extends RecStreamHttpRequestHandler {
	private static final boolean localLOGD = false;

	public static final String PATTERN = "/recaudio";
	
	public RecAudioHttpRequestHandler(Context context, String readId, String readPwd, int tagId, OnHttpRequestHandlerListener listener, EdgeRecordingController edgeRecordingController) {
		super(context, readId, readPwd, tagId, listener, edgeRecordingController);

		MyLog.d(localLOGD, this, "RecAudioHttpRequestHandler");
	}
	
	/**
	 * startTime and stopTime arrive already parsed by the parent and checked to lie within the
	 * recording's start and end timestamps.
	 */
	public InputStream getInputStream(RecordingInfo recordingInfo, long startTime, long stopTime) {
		MyLog.d(localLOGD, this, "getInputStream");
		return new AudioFileQueueInputStream(recordingInfo, startTime, stopTime);
	}
}
