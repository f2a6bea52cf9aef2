/*
 * Shared base for the streaming upload threads. It always picks the socket path, declares the body
 * as multipart/x-mixed-replace with boundary Vcam, and builds the push URL from session, channel,
 * media type and UID. Subclasses call setUrlPathParams in their build methods and supply only the
 * body stream.
 */
package com.ZENDAVEL.NVR.Vcam.HttpClientThread;

import com.ZENDAVEL.common.Log.MyLog;

import java.util.Locale;

import org.apache.http.HttpEntity;

public abstract class MultipartHttpPostThread extends HttpPostThread {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final boolean localLOGD = false;
	
	/**
	 * Written as the type query value: 0 for video, 1 for audio.
	 */
	protected static final int MEDIA_TYPE_VIDEO = 0;
	protected static final int MEDIA_TYPE_AUDIO = 1;
	
	private static final String PATTERN_FORMAT = "/cgi-bin/VCamPushPort.cgi?sid=%s&ch=%d&type=%d&vcam_uid=%s";
	
	// ===========================================================
	// Fields
	// ===========================================================
	
	private String mUrlPath = "";
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public MultipartHttpPostThread(int tagId, OnHttpPostThreadListener listener) {
		super(tagId, listener);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	protected boolean isStreaming() {
		// Makes run use doHttpPostBySocket, so these threads never ask for getHttpEntity.
		return true;
	}
	
	@Override
	protected String getUrlPath() {
		// Empty string until setUrlPathParams has been called.
		return mUrlPath;
	}
	
	@Override
	protected HttpEntity getHttpEntity() {
		return null;
	}

	@Override
	protected String getContentType() {
		// The header only names the boundary "Vcam"; the body bytes come unchanged from the
		// subclass's stream.
		final String CONTENT_TYPE = "multipart/x-mixed-replace;boundary=Vcam";
		MyLog.d(localLOGD, this, "getContentType=" + CONTENT_TYPE);
		return CONTENT_TYPE;
	}
	
	// ===========================================================
	// Methods
	// ===========================================================

	protected void setUrlPathParams(String sessionID, int CH, int mediaType, String vcamUID) {
		// Locale.US keeps the %d values in ASCII digits; e.g. "s1", 2, audio and "u" give
		// /cgi-bin/VCamPushPort.cgi?sid=s1&ch=2&type=1&vcam_uid=u. A null sessionID or vcamUID is
		// formatted as "null".
		mUrlPath = String.format(Locale.US, PATTERN_FORMAT, sessionID, CH, mediaType, vcamUID);
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

}
