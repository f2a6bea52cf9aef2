/*
 * Sets up a streaming upload of audio from a CameraAudioTransform, read through a
 * MuLawQueueInputStream. build rejects a null transform or an empty server address and returns
 * null for either. Otherwise it stores the server settings and the push URL with audio media type
 * 1. The inherited run then sends the headers and copies the stream into the request body.
 */
package com.ZENDAVEL.NVR.Vcam.HttpClientThread;

import com.ZENDAVEL.NVR.Vcam.QueueInputStream.MuLawQueueInputStream;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraAudioTransform;

import java.io.InputStream;

public class MuLawHttpPostThread extends MultipartHttpPostThread {
	// ===========================================================
	// Constants
	// ===========================================================

	// ===========================================================
	// Fields
	// ===========================================================

	private static final String PATTERN = "/stream/index.php?id=audio";
	
	/**
	 * Holds the audio source given to build. The thread does not start a body without it, because
	 * build refuses null.
	 */
	private CameraAudioTransform mCameraAudioTransform = null;
	
	// ===========================================================
	// Constructors
	// ===========================================================

	public MuLawHttpPostThread(int tagId, OnHttpPostThreadListener listener) {
		super(tagId, listener);
	}

	public static MuLawHttpPostThread build(int tagId, 
			OnHttpPostThreadListener listener,
			String serverIP,
			int serverPort,
			String serverUserName,
			String serverPassword,
			boolean serverSSLEnabled,
	        String sessionID,
	        int CH,
	        String vcamUID,
			CameraAudioTransform cameraAudioTransform) {
		// Checked first, so a null transform never leads to setServerInfo being called.
		if (cameraAudioTransform == null) {
			return null;
		}
		MuLawHttpPostThread vcamThread = new MuLawHttpPostThread(tagId, listener);
		if (!vcamThread.setServerInfo(serverIP, serverPort, serverUserName, serverPassword, serverSSLEnabled)) {
			return null;
		}

	    // Sets type=1; e.g. session "s1", channel 2 and UID "u" give
	    // /cgi-bin/VCamPushPort.cgi?sid=s1&ch=2&type=1&vcam_uid=u.
	    vcamThread.setUrlPathParams(sessionID, CH, MEDIA_TYPE_AUDIO, vcamUID);
	    vcamThread.mCameraAudioTransform = cameraAudioTransform;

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
		// A new stream per call. It is opened only after the server has sent its first reply
		// bytes.
		return new MuLawQueueInputStream(mCameraAudioTransform);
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
