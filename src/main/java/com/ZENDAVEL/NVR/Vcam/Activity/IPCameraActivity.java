/*
 * Runs the fixed-mode camera screen as an HTTP server that streams live video and audio and serves
 * edge-recorded data to network clients. On start it binds HttpServerService, and the service
 * connection posts MSG_HTTP_SERVER_READY. doHandlerMessage waits until that flag, camera info and
 * edge recording are all ready, then dismisses the wait dialog and, after a relaunch, starts
 * recording by itself. Here recording means serving: startRecord registers one request handler per
 * URL path on the bound service and starts it on mIPAddr and the profile's port, and stopRecord
 * removes the handlers and stops it. Handler callbacks for the two video types are turned into
 * messages that update the client address label and the record indicator, while a repeating
 * 60-second checker triggers an application relaunch when one is requested.
 */
package com.ZENDAVEL.NVR.Vcam.Activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.ZENDAVEL.NVR.Vcam.Activity.Base.BaseCameraActivity;
import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.HttpRequestHandler.AACLCHttpRequestHandler;
import com.ZENDAVEL.NVR.Vcam.HttpRequestHandler.BaseHttpRequestHandler;
import com.ZENDAVEL.NVR.Vcam.HttpRequestHandler.H264HttpRequestHandler;
import com.ZENDAVEL.NVR.Vcam.HttpRequestHandler.MjpegHttpRequestHandler;
import com.ZENDAVEL.NVR.Vcam.HttpRequestHandler.MuLawHttpRequestHandler;
import com.ZENDAVEL.NVR.Vcam.HttpRequestHandler.RecAudioHttpRequestHandler;
import com.ZENDAVEL.NVR.Vcam.HttpRequestHandler.RecInfoHttpRequestHandler;
import com.ZENDAVEL.NVR.Vcam.HttpRequestHandler.RecVideoHttpRequestHandler;
import com.ZENDAVEL.NVR.Vcam.HttpRequestHandler.ServerTestHttpRequestHandler;
import com.ZENDAVEL.NVR.Vcam.HttpRequestHandler.ServerTimeHttpRequestHandler;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.NVR.Vcam.Service.BaseHttpServerService;
import com.ZENDAVEL.NVR.Vcam.Service.HttpServerService;
import com.ZENDAVEL.NVR.Vcam.VcamApplication;
import com.ZENDAVEL.common.Log.MyLog;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPCameraActivity extends BaseCameraActivity implements BaseHttpRequestHandler.OnHttpRequestHandlerListener {
    //===============================================================================
    //============================== Constants ======================================
    //===============================================================================
    private static final boolean localLOGD = false;

    /**
     * Type tag for handlers whose start, finish and reply events need no UI reaction; the
     * callbacks react only to the MJPEG and H.264 tags, so the audio tags end up in default as
     * well.
     */
    private final static int HTTP_REQUEST_DONT_MIND = -1;

    /**
     * Tags given to each request handler and passed back as the type argument of the
     * onHttpRequestHandler callbacks; only 0 and 1, the video streams, change the UI.
     */
    private final static int HTTP_REQUEST_MJPEG      = 0;
    private final static int HTTP_REQUEST_H264       = 1;
    private final static int HTTP_REQUEST_MU_LAW     = 2;
    private final static int HTTP_REQUEST_AAC_LC     = 3;

    /**
     * Built on MSG_USER from the base class and handled in doHandlerMessage next to the base-class
     * readiness codes.
     */
    private final static int MSG_HTTP_SERVER_READY            = MSG_USER;
    private final static int MSG_UPDATE_CLIENT_IP_ADDR        = MSG_USER + 1;

    //===============================================================================
    //============================== Variable =======================================
    //===============================================================================
    private boolean        mHttpServerReady    = false;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Every server method checks
     * it for null, so calls made before binding finishes do nothing, and startHttpServer returns
     * false.
     */
    private HttpServerService
                           mHttpServerService  = null;
    /**
     * Set on relaunch so recording starts by itself once the screen is ready: camera info, edge
     * recording and the bound HTTP service.
     */
    private boolean        mNeedToRecordAtBegin = false;

    //===============================================================================
    //============================== Methods ========================================
    //===============================================================================
    @Override
    public boolean isFixMode() {
        MyLog.d(localLOGD, this, "isFixMode");
        return true;
    }

    @Override
    public boolean initBefore() {
        MyLog.d(localLOGD, this, "initBefore");
        return true;
    }

    @Override
    public boolean initAfter() {
        MyLog.d(localLOGD, this, "initAfter");
        // Binding is asynchronous: mHttpServerService stays null until onServiceConnected runs and
        // posts MSG_HTTP_SERVER_READY. BIND_AUTO_CREATE creates the service if it is not already
        // running.
        bindService(new Intent(this, HttpServerService.class), mHttpServerConnection, Context.BIND_AUTO_CREATE);
        if (VcamApplication.isIsRelaunch()) {
            mNeedToRecordAtBegin = true;
        }

        // Removing first keeps a second initAfter from queuing two checkers; the runnable then
        // reposts itself every 60 seconds until deinitBefore removes it.
        mCheckerHandler.removeCallbacks(mCheckerRunnable);
        mCheckerHandler.postDelayed(mCheckerRunnable, 60000L);

        return true;
    }

    @Override
    public void deinitBefore() {
        MyLog.d(localLOGD, this, "deinitBefore");
        // Stopping the checker before unbinding keeps it from firing after teardown.
        mCheckerHandler.removeCallbacks(mCheckerRunnable);
        // unbindService throws IllegalArgumentException when this connection is not bound;
        // catching it lets teardown carry on.
        try {
            unbindService(mHttpServerConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deinitAfter() {
        MyLog.d(localLOGD, this, "deinitAfter");
    }

    @Override
    public void initCameraBefore() {
        MyLog.d(localLOGD, this, "initCameraBefore");
    }

    @Override
    public void initCameraAfter() {
        MyLog.d(localLOGD, this, "initCameraAfter");
    }

    @Override
    public void deinitCameraBefore() {
        MyLog.d(localLOGD, this, "deinitCameraBefore");
    }

    @Override
    public void deinitCameraAfter() {
        MyLog.d(localLOGD, this, "deinitCameraAfter");
    }

    @Override
    public void orientationChangedAfter(boolean portrait) {
        MyLog.d(localLOGD, this, "orientationChangedAfter");
    }

    @Override
    public void resetAllItemsStatusAfter() {
        MyLog.d(localLOGD, this, "deinitCameraAfter");
    }

    @Override
    public void recordingButtonStateChangedAfter() {
        MyLog.d(localLOGD, this, "recordingButtonStateChangedAfter");
    }

    @Override
    public boolean startRecord() {
        MyLog.d(localLOGD, this, "startRecord");
        // Succeeds only if the server really starts; it fails while the service is unbound, when
        // mIPAddr is empty, or when the address can't be resolved.
        return startHttpServer();
    }

    @Override
    public boolean stopRecord() {
        MyLog.d(localLOGD, this, "startRecord");
        stopHttpServer();
        updateClientIPAddr(false, null);

        return true;
    }

    @Override
    public void networkConnectivityChanged(String newIPAddr) {
        MyLog.d(localLOGD, this, "networkConnectivityChanged: ipAddr=" + newIPAddr);
        // While not recording no server is running, so an address change needs no work.
        if (!mRecording) {
            return;
        }
        // The server is restarted on the new address; with a null address it stays stopped.
        stopHttpServer();
        if (newIPAddr != null) {
            startHttpServer();
        }
    }

    @Override
    public void doHandlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_HTTP_SERVER_READY:
                // Falling through runs the shared readiness check with this flag now set, so
                // whichever of the three ready messages arrives last opens the gate.
                mHttpServerReady = true;
                // Don't add break here.
            // Camera info / edge recording readiness messages from the base class
            case MSG_CAMERA_INFO_READY:
            case MSG_EDGE_RECORDING_READY:

                // Example: server ready first gives true, false, false and nothing happens; camera
                // info next gives true, true, false; edge recording last makes all three true and
                // dismisses the dialog.
                if (   mCameraInfoReady
                    && mEdgeRecordingReady
                    && mHttpServerReady) {
                    mWaitDialog.dismiss();
                    if (mNeedToRecordAtBegin) {
                        // Pending auto-record runs once, here, because only now do the camera
                        // controller and the server service both exist.
                        mNeedToRecordAtBegin = false;
                        this.onClickRecord();
                    }
                }
                break;

            case MSG_UPDATE_CLIENT_IP_ADDR:
                // arg1 of 1 shows the label and any other value hides it; obj holds the client
                // address string, which is null when hiding.
                boolean show = (msg.arg1 == 1);
                String obj = (String)msg.obj;
                updateClientIPAddr(show, obj);
                break;
        }
    }

    @Override
    public void onHttpRequestHandlerStarted(int type, String clientIPAddr) {
        MyLog.d(localLOGD, this, "onHttpRequestHandlerStarted");

        switch (type) {
            // ========== Video Streaming
            case HTTP_REQUEST_MJPEG:
            case HTTP_REQUEST_H264:
                // The label update goes through the message handler, with arg1 1 to show it and
                // the client address as obj.
                sendMessage(MSG_UPDATE_CLIENT_IP_ADDR, 1, 0, clientIPAddr);
                break;

            // Audio and DONT_MIND types land here and leave the UI unchanged.
            default:

                break;
        }
    }

    @Override
    public void onHttpRequestHandlerFinished(int type) {
        MyLog.d(localLOGD, this, "onHttpRequestHandlerStarted");

        switch (type) {
            // ========== Video Streaming
            case HTTP_REQUEST_MJPEG:
            case HTTP_REQUEST_H264:
                // arg1 of 0 hides the label; MSG_UPDATE_ANIMATION with arg2 0 and then 1 on reply toggles the
                // record indicator for IDIV_RECORD.
                sendMessage(MSG_UPDATE_CLIENT_IP_ADDR, 0);
                sendMessage(MSG_UPDATE_ANIMATION, R.id.IDIV_RECORD, 0);
                break;

            default:

                break;
        }
    }

    @Override
    public void onHttpRequestHandlerReplied(int type) {
        MyLog.d(localLOGD, this, "onHttpRequestHandlerReplied");

        switch (type) {
            // ========== Video Streaming
            case HTTP_REQUEST_MJPEG:
            case HTTP_REQUEST_H264:
                sendMessage(MSG_UPDATE_ANIMATION, R.id.IDIV_RECORD, 1);
                break;

            default:

                break;
        }
    }

    /**
     * Handlers are registered before the server starts, so every path is present for the first
     * request. Without a service or an address it returns false before registering anything.
     */
    private boolean startHttpServer() {
        MyLog.d(localLOGD, this, "startHttpServer");
        if (mHttpServerService == null) {
            return false;
        }

        // A null or empty mIPAddr means no local address is known, so recording reports failure.
        if (   (mIPAddr == null)
            || (mIPAddr.length() <= 0)) {
            return false;
        }

        RegisterHttpRequestPatterns(true);

        // The port comes from the profile each time; if the address string can't be resolved,
        // getByName throws UnknownHostException and false is returned.
        try {
            int port = mProfile.getWebServerPortNum();
            mHttpServerService.startHttpServer(InetAddress.getByName(mIPAddr), port);
            return true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The record indicator is turned off first, even while the service is unbound; after that the
     * handlers are removed and the server stopped.
     */
    private void stopHttpServer() {
        MyLog.d(localLOGD, this, "stopHttpServer");
        sendMessage(MSG_UPDATE_ANIMATION, R.id.IDIV_RECORD, 0);
        if (mHttpServerService == null) {
            return;
        }
        RegisterHttpRequestPatterns(false);
        mHttpServerService.stopHttpServer();
    }

    /**
     * Adds or removes the same set of paths. The two test flags pick the path for the H.264
     * handler and for the recorded-video handler, and the removal branch applies the same choice
     * so that it removes the path that was added.
     */
    private void RegisterHttpRequestPatterns(boolean register) {
        MyLog.d(localLOGD, this, "RegisterHttpRequestPatterns: register=" + register);
        if (mHttpServerService == null) {
            return;
        }
        if (!register) {
            mHttpServerService.removeRequestHandler("/vcamtest");
            if (VcamPredefine.TEST_H264_BY_BIRD_TOOL) {
                mHttpServerService.removeRequestHandler("/videofeed");
            } else {
                mHttpServerService.removeRequestHandler("/qvstream");
            }
            mHttpServerService.removeRequestHandler("/qastream");

            mHttpServerService.removeRequestHandler("/qvideo");
            mHttpServerService.removeRequestHandler("/qaudio");

            mHttpServerService.removeRequestHandler("/recinfo");
            if (VcamPredefine.TEST_EDGE_RECORDING_BY_BIRD_TOOL) {
                mHttpServerService.removeRequestHandler("/videofeed");
            } else {
                mHttpServerService.removeRequestHandler("/recvideo");
            }
            mHttpServerService.removeRequestHandler("/recaudio");

            mHttpServerService.removeRequestHandler("/utctime");
        } else {
            // Each handler gets the profile's web server user name and password, read as the
            // handler is built, so a later change to them applies only once the handlers are
            // registered again. The test and time handlers get null where the others get this
            // activity.
            mHttpServerService.addRequestHandler(
                "/vcamtest",
                new ServerTestHttpRequestHandler(
                    this,
                    mProfile.getWebServerUserName(),
                    mProfile.getWebServerPassword(),
                    HTTP_REQUEST_DONT_MIND,
                    null
                )
            );

            // H.264 here and MJPEG below both read frames from mCameraVideoTransform; the AAC-LC
            // and mu-law handlers share mCameraAudioTransform.
            mHttpServerService.addRequestHandler(
                VcamPredefine.TEST_H264_BY_BIRD_TOOL? "/videofeed": "/qvstream",
                new H264HttpRequestHandler(
                    this,
                    mProfile.getWebServerUserName(),
                    mProfile.getWebServerPassword(),
                    HTTP_REQUEST_H264,
                    this,
                    mCameraVideoTransform
                )
            );

            mHttpServerService.addRequestHandler(
                "/qastream",
                new AACLCHttpRequestHandler(
                    this,
                    mProfile.getWebServerUserName(),
                    mProfile.getWebServerPassword(),
                    HTTP_REQUEST_AAC_LC,
                    this,
                    mCameraAudioTransform
                )
            );

            mHttpServerService.addRequestHandler(
                "/qvideo",
                new MjpegHttpRequestHandler(
                    this,
                    mProfile.getWebServerUserName(),
                    mProfile.getWebServerPassword(),
                    HTTP_REQUEST_MJPEG,
                    this,
                    mCameraVideoTransform
                )
            );

            mHttpServerService.addRequestHandler(
                "/qaudio",
                new MuLawHttpRequestHandler(
                    this,
                    mProfile.getWebServerUserName(),
                    mProfile.getWebServerPassword(),
                    HTTP_REQUEST_MU_LAW,
                    this,
                    mCameraAudioTransform
                )
            );

            // The three recording handlers share mEdgeRecordingController and use DONT_MIND, so
            // serving recorded data never touches the live client label or the record indicator.
            mHttpServerService.addRequestHandler(
                "/recinfo",
                new RecInfoHttpRequestHandler(
                    this,
                    mProfile.getWebServerUserName(),
                    mProfile.getWebServerPassword(),
                    HTTP_REQUEST_DONT_MIND,
                    this,
                    mEdgeRecordingController
                )
            );

            mHttpServerService.addRequestHandler(
                VcamPredefine.TEST_EDGE_RECORDING_BY_BIRD_TOOL? "/videofeed": "/recvideo",
                new RecVideoHttpRequestHandler(
                    this,
                    mProfile.getWebServerUserName(),
                    mProfile.getWebServerPassword(),
                    HTTP_REQUEST_DONT_MIND,
                    this,
                    mEdgeRecordingController
                )
            );

            mHttpServerService.addRequestHandler(
                "/recaudio",
                new RecAudioHttpRequestHandler(
                    this,
                    mProfile.getWebServerUserName(),
                    mProfile.getWebServerPassword(),
                    HTTP_REQUEST_DONT_MIND,
                    this,
                    mEdgeRecordingController
                )
            );

            mHttpServerService.addRequestHandler(
                "/utctime",
                new ServerTimeHttpRequestHandler(
                    this,
                    mProfile.getWebServerUserName(),
                    mProfile.getWebServerPassword(),
                    HTTP_REQUEST_DONT_MIND,
                    null
                )
            );
        }
    }

    private ServiceConnection mHttpServerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            MyLog.d(localLOGD, this, "onServiceConnected");

            // The binder is cast to the service's LocalBinder, which works for a bind within the
            // same process; the cast to HttpServerService relies on initAfter binding to that
            // class.
            mHttpServerService = (HttpServerService) ((BaseHttpServerService.LocalBinder)service).getService();
            if (mHttpServerService == null) {
                return;
            }

            // The ready message is posted only for a non-null service, so the readiness gate never
            // opens without one.
            mMsgHandler.sendEmptyMessage(MSG_HTTP_SERVER_READY);
        }

        public void onServiceDisconnected(ComponentName className) {
            MyLog.d(localLOGD, this, "onServiceDisconnected");

            // Once cleared, start and stop calls return early until the service connects again.
            mHttpServerService = null;
        }
    };

    /**
     * Removing any queued copy before reposting keeps only one check pending; each run checks the
     * relaunch request and schedules the next run 60 seconds later.
     */
    Runnable mCheckerRunnable = new Runnable() {
        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            try {
                mCheckerHandler.removeCallbacks(mCheckerRunnable);
                if (VcamApplication.isNeedToRelaunch()) {
                    VcamApplication.getInstance().doRelaunch();
                }
                mCheckerHandler.postDelayed(this, 60000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * that thread's looper, the main thread, and the checker runs on the UI thread.
     */
    protected  Handler mCheckerHandler = new Handler();

    /**
     * Returns quietly when the current layout has no such label. The text is replaced only when
     * showing, so hiding keeps the previous address text.
     */
    private void updateClientIPAddr(boolean show, String ipAddr) {
        MyLog.d(localLOGD, this, "updateClientIPAddr");
        TextView serverAddressTv = (TextView) findViewById(R.id.IDTV_NVR_SERVER_IP_ADDRESS);
        if (serverAddressTv == null) {
            return;
        }

        if (show) {
            serverAddressTv.setText(ipAddr);
            serverAddressTv.setVisibility(View.VISIBLE);
        }
        serverAddressTv.setVisibility(show? View.VISIBLE: View.GONE);
    }
}
