/*
 * Holds the live-stream reply path shared with the audio handler. processHttpRequest rejects
 * unsupported methods first, then gets a new stream from the subclass, then calls replyStream.
 * replyStream sets the headers, wraps the stream in a flushing entity and records it in the
 * HttpContext. The other handlers of this package use replyText for plain answers; both helpers
 * add the same no-cache headers.
 */
package com.ZENDAVEL.NVR.Vcam.HttpRequestHandler;

import android.content.Context;

import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.Service.HttpServerService;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraVideoTransform;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

/**
 * Serves a live video stream from the camera video transform as multipart with boundary "Vcam".
 * Its static helpers build the replies of the other live and plain-text handlers of this package
 * too.
 */
public abstract class VideoHttpRequestHandler extends BaseHttpRequestHandler {
	private static final boolean localLOGD = false;

	/**
	 * One transform serves all requests to this handler; getInputStream gives each request its own
	 * stream from it.
	 */
	private CameraVideoTransform mCameraVideoTransform = null;

	public VideoHttpRequestHandler(Context context, String readId, String readPwd, int tagId, OnHttpRequestHandlerListener listener, CameraVideoTransform cameraVideoTransform) {
		super(context, readId, readPwd, tagId, listener);

		mCameraVideoTransform = cameraVideoTransform;
	}

	@Override
	public void processHttpRequest(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		MyLog.d(localLOGD, this, "processHttpRequest");

		checkStreamMethod(request);
		replyStream(this, response, context, getInputStream(mCameraVideoTransform));
	}

	/**
	 * Returns a new stream for this request, or null when it cannot be served.
	 */
	public abstract InputStream getInputStream(CameraVideoTransform cameraVideoTransform);

	/**
	 * Live streams answer GET and POST only. HEAD passes the base check but is rejected here, as in
	 * RecStreamHttpRequestHandler, before any stream is attached to a transform.
	 */
	static void checkStreamMethod(HttpRequest request) throws MethodNotSupportedException {
		// Locale.ENGLISH keeps the upper-casing independent of the device locale. A lower-case
		// "get" is accepted, and a locale's own casing rules cannot make it miss "GET".
		String strMethod = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
		if (!strMethod.equals("GET") && !strMethod.equals("POST")) {
			throw new MethodNotSupportedException(strMethod + " method not supported");
		}
	}

	/**
	 * Replies 200 with inputStream as an endless multipart body, or 500 when inputStream is null.
	 * The stream is stored in the context so the server closes it when the client disconnects,
	 * which detaches it from its transform.
	 */
	static void replyStream(BaseHttpRequestHandler handler, HttpResponse response, HttpContext context, InputStream inputStream) throws IOException {
		// A null stream is answered with 500 as text. No stream is recorded in the context and the
		// listener is not told.
		if (inputStream == null) {
			replyText(response, HttpStatus.SC_INTERNAL_SERVER_ERROR, "500 Server Error");
			return;
		}

		response.setStatusCode(HttpStatus.SC_OK);
		// Builds the header as the content type, then ";", then the boundary parameter name, "=",
		// and the boundary name from VcamPredefine.
		response.addHeader("Content-Type", VcamPredefine.MULTIPART_CONTENT_TYPE + ";" +
				VcamPredefine.BOUNDARY_ASSIGN_NAME + "=" + VcamPredefine.BOUNDARY_NAME);
		addNoCacheHeaders(response);

		// A length of -1 streams the body until the input ends. Each part is flushed as it is read:
		// HttpCore would hold parts under 256 bytes (AAC, small H.264 frames) in its 10 KB buffer.
		response.setEntity(new InputStreamEntity(inputStream, -1) {
			@Override
			public void writeTo(OutputStream outstream) throws IOException {
				// Each read moves at most 2048 bytes, and every chunk read is flushed to the
				// client before the next read.
				byte[] buffer = new byte[2048];
				// The loop ends only when read returns -1 or throws, which for a live stream
				// happens when the stream is closed.
				for (int l; (l = inputStream.read(buffer)) != -1; outstream.flush()) {
					outstream.write(buffer, 0, l);
				}
			}
		});
		// Without this the server could not find the stream when the client disconnects, and the
		// stream would stay attached to its transform.
		context.setAttribute(HttpServerService.HTTP_INPUT_STREAM_ATTR_NAME, inputStream);

		// The listener is told when the response is set up, before any body bytes are written.
		if (handler.mListener != null) {
			handler.mListener.onHttpRequestHandlerReplied(handler.mTagId);
		}
	}

	/**
	 * Replies statusCode with text as a UTF-8 text/plain body.
	 */
	static void replyText(HttpResponse response, int statusCode, String text) throws IOException {
		// The body is UTF-8, but the Content-Type header here carries no charset parameter.
		response.setStatusCode(statusCode);
		response.addHeader("Content-Type", "text/plain");
		addNoCacheHeaders(response);
		response.setEntity(new StringEntity(text, "UTF-8"));
	}

	private static void addNoCacheHeaders(HttpResponse response) {
		// addHeader appends rather than replaces, so the response carries two Cache-Control
		// headers.
		response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0");
		response.addHeader("Cache-Control", "private");
		response.addHeader("Pragma", "no-cache");
		// An invalid Expires value such as -1 is treated by HTTP caches as already expired.
		response.addHeader("Expires", "-1");
	}
}
