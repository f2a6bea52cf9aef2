/*
 * Sets up a streaming upload of video from a CameraVideoTransform, read through an
 * MjpegQueueInputStream. It is built in the same way as the other multipart threads: build checks
 * the transform and server address, stores the settings and fixes the push URL with the video
 * media type. Only the body stream type distinguishes it from its sibling video thread.
 */
package com.ZENDAVEL.NVR.Vcam.HttpClientThread;

import com.ZENDAVEL.NVR.Vcam.QueueInputStream.MjpegQueueInputStream;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraVideoTransform;

import java.io.InputStream;

public class MjpegHttpPostThread extends MultipartHttpPostThread {
	// ===========================================================
	// Constants
	// ===========================================================

	// ===========================================================
	// Fields
	// ===========================================================

	private static final String PATTERN = "/qvideo";
	
	/**
	 * Filled in by build after both checks pass. It is never replaced afterwards within the code
	 * shown here.
	 */
	private CameraVideoTransform mCameraVideoTransform = null;
	
	// ===========================================================
	// Constructors
	// ===========================================================

	public MjpegHttpPostThread(int tagId, OnHttpPostThreadListener listener) {
		super(tagId, listener);
	}

	public static MjpegHttpPostThread build(int tagId, 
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
		MjpegHttpPostThread vcamThread = new MjpegHttpPostThread(tagId, listener);
		// A null or empty server address makes build return null; any port is accepted because
		// setServerInfo maps invalid ones to 80.
		if (!vcamThread.setServerInfo(serverIP, serverPort, serverUserName, serverPassword, serverSSLEnabled)) {
			return null;
		}

	    // Video media type 0; e.g. session "s1", channel 1 and UID "u" give
	    // /cgi-bin/VCamPushPort.cgi?sid=s1&ch=1&type=0&vcam_uid=u.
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
		// Returns a new stream over the stored transform. Whatever it yields is written to the
		// socket in chunks of up to 1024 bytes.
		return new MjpegQueueInputStream(mCameraVideoTransform);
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
