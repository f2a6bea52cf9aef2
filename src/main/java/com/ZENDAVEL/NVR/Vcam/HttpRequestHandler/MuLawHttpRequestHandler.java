/*
 * Serves mu-law audio on "/qaudio" by building a MuLawQueueInputStream from the camera audio
 * transform for the audio handler parent.
 */
package com.ZENDAVEL.NVR.Vcam.HttpRequestHandler;

import android.content.Context;

import com.ZENDAVEL.NVR.Vcam.QueueInputStream.MuLawQueueInputStream;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraAudioTransform;

import java.io.InputStream;

public class MuLawHttpRequestHandler extends AudioHttpRequestHandler {
	
	public static final String PATTERN = "/qaudio";

	public MuLawHttpRequestHandler(Context context, String readId, String readPwd, int tagId, OnHttpRequestHandlerListener listener, CameraAudioTransform cameraAudioTransform) {
		super(context, readId, readPwd, tagId, listener, cameraAudioTransform);
		
	}
	
	public InputStream getInputStream(CameraAudioTransform cameraAudioTransform) {
		// There is no API level check here; each call creates a new stream object.
		return new MuLawQueueInputStream(cameraAudioTransform);
	}
}
