/*
 * Sets up a streaming upload of audio that comes from a CameraAudioTransform. The static build
 * method checks its inputs and stores the server settings. It then fixes the push URL with the
 * audio media type and keeps the transform. When the thread runs, the inherited socket path calls
 * getInputStream once and copies what the returned AACLCQueueInputStream yields into the request
 * body.
 */
package com.ZENDAVEL.NVR.Vcam.HttpClientThread;

import com.ZENDAVEL.NVR.Vcam.QueueInputStream.AACLCQueueInputStream;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraAudioTransform;

import java.io.InputStream;

public class AACLCHttpPostThread extends MultipartHttpPostThread {
    // ===========================================================
    // Constants
    // ===========================================================

    // ===========================================================
    // Fields
    // ===========================================================

    private static final String PATTERN = "/qastream";

    /**
     * Audio source for the request body. It stays null unless build sets it, so a thread made only
     * with the public constructor would hand null to the stream in getInputStream.
     */
    private CameraAudioTransform mCameraAudioTransform = null;

    // ===========================================================
    // Constructors
    // ===========================================================

    public AACLCHttpPostThread(int tagId, OnHttpPostThreadListener listener) {
        super(tagId, listener);
    }

    public static AACLCHttpPostThread build(int tagId, 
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
        // A null transform is refused before any thread object exists, so the caller gets null
        // rather than a thread with nothing to send.
        if (cameraAudioTransform == null) {
            return null;
        }
        AACLCHttpPostThread vcamThread = new AACLCHttpPostThread(tagId, listener);
        // setServerInfo fails only for a null or empty server address. An out-of-range port is
        // replaced by 80 and does not make build fail.
        if (!vcamThread.setServerInfo(serverIP, serverPort, serverUserName, serverPassword, serverSSLEnabled)) {
            return null;
        }
    
        // Puts type=1 into the query string; e.g. session "s1", channel 0 and UID "u" give
        // /cgi-bin/VCamPushPort.cgi?sid=s1&ch=0&type=1&vcam_uid=u.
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
        // Creates a new stream on every call. The socket path calls this once, after the server's
        // first reply, and reads it in chunks of up to 1024 bytes until it reports end of stream
        // or the thread is aborted.
        return new AACLCQueueInputStream(mCameraAudioTransform);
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
