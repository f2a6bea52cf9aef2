/*
 * processHttpRequest first rejects methods other than GET and POST, then asks the subclass for a
 * new stream from the shared audio transform. It then hands that stream to
 * VideoHttpRequestHandler.replyStream, which answers 200 with a multipart body, or 500 when the
 * subclass returns null.
 */
package com.ZENDAVEL.NVR.Vcam.HttpRequestHandler;

import android.content.Context;

import com.ZENDAVEL.NVR.Vcam.Transform.CameraAudioTransform;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

/**
 * Serves a live audio stream from the camera audio transform, replying as the video handler does.
 */
public abstract class AudioHttpRequestHandler extends BaseHttpRequestHandler {
	private static final boolean localLOGD = false;

	/**
	 * The transform is supplied at construction and shared by every request this handler serves;
	 * each request gets its own stream from it.
	 */
	private CameraAudioTransform mCameraAudioTransform = null;

	public AudioHttpRequestHandler(Context context, String readId, String readPwd, int tagId, OnHttpRequestHandlerListener listener, CameraAudioTransform cameraAudioTransform) {
		super(context, readId, readPwd, tagId, listener);

		mCameraAudioTransform = cameraAudioTransform;
	}

	@Override
	public void processHttpRequest(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		MyLog.d(localLOGD, this, "processHttpRequest");

		// The method is checked before getInputStream, so a rejected request never creates a
		// stream.
		VideoHttpRequestHandler.checkStreamMethod(request);
		VideoHttpRequestHandler.replyStream(this, response, context, getInputStream(mCameraAudioTransform));
	}

	/**
	 * Returns a new stream for this request, or null when it cannot be served.
	 */
	public abstract InputStream getInputStream(CameraAudioTransform cameraAudioTransform);
}
