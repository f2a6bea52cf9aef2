/*
 * Streams recorded video on "/recvideo", and also defines "/videofeed" for the bird tool, the same
 * string as H264HttpRequestHandler's. RecStreamHttpRequestHandler does the parsing and validation,
 * then calls getInputStream, which opens a VideoFileQueueInputStream over the matched recording
 * between the requested times.
 */
package com.ZENDAVEL.NVR.Vcam.HttpRequestHandler;

import android.content.Context;

import com.ZENDAVEL.NVR.Vcam.EdgeRecording.EdgeRecordingController;
import com.ZENDAVEL.NVR.Vcam.QueueInputStream.VideoFileQueueInputStream;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.RecordingInfo;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.InputStream;

public class RecVideoHttpRequestHandler extends RecStreamHttpRequestHandler {
	private static final boolean localLOGD = false;

	public static final String PATTERN = "/recvideo";
	public static final String PATTERN_FOR_BIRD_TOOL = "/videofeed";	// For BirdTool
	
	public RecVideoHttpRequestHandler(Context context, String readId, String readPwd, int tagId, OnHttpRequestHandlerListener listener, EdgeRecordingController edgeRecordingController) {
		super(context, readId, readPwd, tagId, listener, edgeRecordingController);
		MyLog.d(localLOGD, this, "RecVideoHttpRequestHandler");
	}
	
	public InputStream getInputStream(RecordingInfo recordingInfo, long startTime, long stopTime) {
		MyLog.d(localLOGD, this, "getInputStream");
		// A new stream is created for each request and the result is never null, so this handler
		// never takes the 500 path for a failed open.
		return new VideoFileQueueInputStream(recordingInfo, startTime, stopTime);
	}
}
