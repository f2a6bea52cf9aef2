/*
 * Serves MJPEG video on "/qvideo" by wrapping the camera video transform in an
 * MjpegQueueInputStream, returned through the getInputStream hook of its video handler parent.
 */
package com.ZENDAVEL.NVR.Vcam.HttpRequestHandler;

import android.content.Context;

import com.ZENDAVEL.NVR.Vcam.QueueInputStream.MjpegQueueInputStream;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraVideoTransform;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.InputStream;

public class MjpegHttpRequestHandler extends VideoHttpRequestHandler {
	
	private static final boolean localLOGD = false;
	
	public static final String PATTERN = "/qvideo";

	public MjpegHttpRequestHandler(Context context, String readId, String readPwd, int tagId, OnHttpRequestHandlerListener listener, CameraVideoTransform cameraVideoTransform) {
		super(context, readId, readPwd, tagId, listener, cameraVideoTransform);
		MyLog.d(localLOGD, this, "MjpegHttpRequestHandler");
	}
	
	public InputStream getInputStream(CameraVideoTransform cameraVideoTransform) {
		MyLog.d(localLOGD, this, "MjpegHttpRequestHandler: getInputStream");
		// Unlike the H.264 and AAC-LC handlers, there is no API level check here, so a new stream
		// is returned on every call.
		return new MjpegQueueInputStream(cameraVideoTransform);
	}
}
