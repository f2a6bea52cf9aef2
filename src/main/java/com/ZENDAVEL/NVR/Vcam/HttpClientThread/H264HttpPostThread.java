/*
 * Sets up a streaming upload of video that comes from a CameraVideoTransform and is read through
 * an H264QueueInputStream. build rejects a null transform or an empty server address, then stores
 * the server settings and the push URL with the video media type. From there the inherited run and
 * socket path send the headers and copy the stream into the request body.
 */
package com.ZENDAVEL.NVR.Vcam.HttpClientThread;

import com.ZENDAVEL.NVR.Vcam.QueueInputStream.H264QueueInputStream;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraVideoTransform;

import java.io.InputStream;

public class H264HttpPostThread extends MultipartHttpPostThread {
	// ===========================================================
	// Constants
	// ===========================================================

	// ===========================================================
	// Fields
	// ===========================================================

	private static final String PATTERN = "/qvstream";
	
	/**
	 * Set only by build. It is the single source of body data, wrapped anew each time
	 * getInputStream is called.
	 */
	private CameraVideoTransform mCameraVideoTransform = null;
	
	// ===========================================================
	// Constructors
	// ===========================================================

	public H264HttpPostThread(int tagId, OnHttpPostThreadListener listener) {
		super(tagId, listener);
	}

	public static H264HttpPostThread build(int tagId, 
			OnHttpPostThreadListener listener,
			String serverIP,
			int serverPort,
			String serverUserName,
			String serverPassword,
			boolean serverSSLEnabled,
	        String sessionID,
	        int CH,
	        String vcamUID,
			CameraVideoTransform cameraVideoTransform) {
		if (cameraVideoTransform == null) {
			return null;
		}
		H264HttpPostThread vcamThread = new H264HttpPostThread(tagId, listener);
		// Fails only when the server address is null or empty. In that case no thread is returned,
		// even though one was constructed.
		if (!vcamThread.setServerInfo(serverIP, serverPort, serverUserName, serverPassword, serverSSLEnabled)) {
			return null;
		}

	    // Video is type 0, so e.g. session "s1", channel 3 and UID "u" give
	    // /cgi-bin/VCamPushPort.cgi?sid=s1&ch=3&type=0&vcam_uid=u.
	    vcamThread.setUrlPathParams(sessionID, CH, MEDIA_TYPE_VIDEO, vcamUID);
	    vcamThread.mCameraVideoTransform = cameraVideoTransform;

		return vcamThread;
	}
	
	// ===========================================================
	// Getter & Setter
	// ===========================================================

	// ===========================================================
	// Implementation of HttpPostThread
	// ===========================================================

	@Override
	protected String getUrlPath() {
		return super.getUrlPath();
	}

	@Override
	protected InputStream getInputStream() {
		// Called by the socket path after the first reply bytes are read. Its data is written to
		// the socket unchanged, with no framing added here.
		return new H264QueueInputStream(mCameraVideoTransform);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	// ===========================================================
	// Methods
	// ===========================================================

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

}
