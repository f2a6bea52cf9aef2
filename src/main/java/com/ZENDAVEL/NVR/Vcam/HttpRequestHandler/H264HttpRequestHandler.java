/*
 * Serves H.264 video by creating an H264QueueInputStream from the camera video transform, returned
 * through the getInputStream hook of its video handler parent. Two path constants are given;
 * "/videofeed" is the same string as RecVideoHttpRequestHandler's bird-tool pattern.
 */
package com.ZENDAVEL.NVR.Vcam.HttpRequestHandler;

import android.content.Context;
import android.os.Build;

import com.ZENDAVEL.NVR.Vcam.QueueInputStream.H264QueueInputStream;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraVideoTransform;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.InputStream;

public class H264HttpRequestHandler extends VideoHttpRequestHandler {

	private static final boolean localLOGD = false;

	public static final String PATTERN = "/qvstream";
	public static final String PATTERN_FOR_BIRD_TOOL = "/videofeed";	// For BirdTool

	public H264HttpRequestHandler(Context context, String readId, String readPwd, int tagId, OnHttpRequestHandlerListener listener, CameraVideoTransform cameraVideoTransform) {
		super(context, readId, readPwd, tagId, listener, cameraVideoTransform);
		MyLog.d(localLOGD, this, "H264HttpRequestHandler");
	}

	public InputStream getInputStream(CameraVideoTransform cameraVideoTransform) {
		// Requires API 16 (JELLY_BEAN) or newer; on older devices null is returned and no stream
		// is created.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return null;
		}

		MyLog.d(localLOGD, this, "H264HttpRequestHandler: getInputStream");
		return new H264QueueInputStream(cameraVideoTransform);
	}
}
