/*
 * Maps the "/qastream" path to AAC-LC audio by building an AACLCQueueInputStream from the camera
 * audio transform, returned through the getInputStream hook of its audio handler parent.
 */
package com.ZENDAVEL.NVR.Vcam.HttpRequestHandler;

import android.content.Context;
import android.os.Build;

import com.ZENDAVEL.NVR.Vcam.QueueInputStream.AACLCQueueInputStream;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraAudioTransform;

import java.io.InputStream;

public class AACLCHttpRequestHandler extends AudioHttpRequestHandler {
	
	public static final String PATTERN = "/qastream";

	public AACLCHttpRequestHandler(Context context, String readId, String readPwd, int tagId, OnHttpRequestHandlerListener listener, CameraAudioTransform cameraAudioTransform) {
		super(context, readId, readPwd, tagId, listener, cameraAudioTransform);
	}
	
	public InputStream getInputStream(CameraAudioTransform cameraAudioTransform) {
		// Below Android API 16 (JELLY_BEAN) no stream is created and null is returned, so callers
		// must be ready for null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return null;
		}
		
		return new AACLCQueueInputStream(cameraAudioTransform);
	}
}
