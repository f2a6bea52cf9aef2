/*
 * Base activity for a camera recording screen. It checks the runtime permissions first, then
 * builds the layout, profile, wait dialog and message handler, starts asynchronous camera-info
 * acquisition, and builds an edge recording controller. Callbacks from camera info, the preview
 * surface, the network receiver and edge recording are turned into handler messages, and
 * handlerMessage dispatches each one to a handle* method and then to the subclass hook
 * doHandlerMessage. The camera opens only when a surface-created message arrives after a
 * successful info result has built mCameraController. Subclasses supply the before/after hooks and
 * startRecord/stopRecord, while this class manages transforms, the orientation lock, beeps and
 * saving per-camera settings.
 */
package com.ZENDAVEL.NVR.Vcam.Activity.Base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ZENDAVEL.NVR.Vcam.Activity.ActionCameraDashboardActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.IPCameraDashboardActivity;
import com.ZENDAVEL.NVR.Vcam.Camera.CameraCapability;
import com.ZENDAVEL.NVR.Vcam.Camera.CameraController;
import com.ZENDAVEL.NVR.Vcam.Camera.DeviceCameraInfo;
import com.ZENDAVEL.NVR.Vcam.Camera.MySize;
import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.Data.VcamProfile;
import com.ZENDAVEL.NVR.Vcam.EdgeRecording.EdgeRecordingController;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.NVR.Vcam.Sound.BeepSound;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraAudioTransform;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraVideoTransform;
import com.ZENDAVEL.android.util.AndroidUtil;
import com.ZENDAVEL.common.BroadcastReceiver.NetworkConnectivityChangedReceiver;
import com.ZENDAVEL.common.Dialog.CommonDialog;
import com.ZENDAVEL.common.Dialog.WaitDialog;
import com.ZENDAVEL.common.Function.ActivityFunc;
import com.ZENDAVEL.common.Function.LocationFunc;
import com.ZENDAVEL.common.Function.NetworkFunc;
import com.ZENDAVEL.common.Function.ScreenFunc;
import com.ZENDAVEL.common.Log.MyLog;
import com.ZENDAVEL.common.View.VerticalSeekBar;

import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Concrete subclasses choose fix or non-fix mode through isFixMode, and every VcamProfile read and
 * write in this class is keyed by that mode. One activity instance therefore serves only one
 * mode's settings and storage folder.
 */
public abstract class BaseCameraActivity extends Activity
        implements View.OnClickListener, View.OnLongClickListener,
        DeviceCameraInfo.OnDeviceCameraInfoListener,
        CameraController.OnCameraSurfaceListener,
        NetworkConnectivityChangedReceiver.OnNetworkConnectivityChangedListener,
        EdgeRecordingController.OnEdgeRecordingControllerListener
{
    /** Local logd option */
    private static final boolean localLOGD = false;

    // === Type definitions ===

    /** Message codes */
    protected static final int MSG_BASE = 0x00000000;
    /**
     * Each code is sent through sendMessage or MsgHandler and is dispatched by handlerMessage.
     * MSG_USER sits 100 above the base, so subclasses can number their own codes from there
     * without colliding with the base codes, which end at MSG_BASE + 8.
     */
    protected static final int MSG_CAMERA_INFO_READY = (MSG_BASE + 0);
    protected static final int MSG_EDGE_RECORDING_READY = (MSG_BASE + 1);
    protected static final int MSG_CAMERA_INFO_NOTIFY = (MSG_BASE + 2);
    protected static final int MSG_CAMERA_SURFACE_NOTIFY = (MSG_BASE + 3);
    protected static final int MSG_UPDATE_SYSTEM_TIME = (MSG_BASE + 4);
    protected static final int MSG_UPDATE_IP_ADDRESS = (MSG_BASE + 5);
    protected static final int MSG_UPDATE_RESOLUTION = (MSG_BASE + 6);
    protected static final int MSG_UPDATE_ANIMATION = (MSG_BASE + 7);
    protected static final int MSG_BACK_KEY_AGAIN_TIMEOUT = (MSG_BASE + 8);
    protected static final int MSG_USER = (MSG_BASE + 100);

    /** The timeout of back key again */
    protected static final int TIMEOUT_BACK_KEY_AGAIN = 2000;

    /** Results of acquiring camera info */
    protected static final int RESULT_CAMERA_INFO_SUCC = 0;
    /**
     * These values travel in arg1 of MSG_CAMERA_INFO_NOTIFY and select a branch in
     * handleCameraInfoNotify.
     */
    protected static final int RESULT_CAMERA_INFO_FAIL = 1;

    /** Camera surface states */
    protected static final int CAMERA_SURFACE_CREATED = 0;
    /**
     * These values travel in arg1 of MSG_CAMERA_SURFACE_NOTIFY. CREATED opens the camera and
     * DESTROYED closes it; CHANGED is accepted but triggers nothing further.
     */
    protected static final int CAMERA_SURFACE_DESTROYED = 1;
    protected static final int CAMERA_SURFACE_CHANGED = 2;

    // === Protected variables ===

    /** Fix mode or non-fix mode */
    protected boolean mFixMode = true;

    /** Views that get click and long click listeners */
    protected static final int[] BtnIds =
    {
        R.id.IDFRAMELAYOUT_BLACK_CAMERA_PREVIEW,

        R.id.IDIV_RECORD,
        R.id.IDIV_SWITCH_CAMERA,
        R.id.IDIV_RESOLUTION,
        R.id.IDIV_SETTINGS,

        R.id.IDIV_ANTIBANDING,
        R.id.IDIV_COLOR_EFFECT,
        R.id.IDIV_FLASH_MODE,
        R.id.IDIV_FOCUS_MODE,
        R.id.IDIV_SCENE_MODE,
        R.id.IDIV_WHITE_BALANCE,
        R.id.IDIV_EXPOSURE_COMPENSATATION,
        R.id.IDIV_SCREEN_ROTATION,
        R.id.IDIV_BLACK_SCREEN,
        R.id.IDIV_DASHBOARD
    };

    /**
     * Shown as soon as init runs. In this class it is dismissed only on the camera-info failure
     * path.
     */
    protected WaitDialog mWaitDialog = null;

    /**
     * Created in init before any asynchronous work starts, because every callback posts through
     * it. sendMessage returns false while it is still null.
     */
    protected MsgHandler mMsgHandler = null;

    /**
     * Source and sink of all persisted settings. Each getter and setter takes mFixMode, and the
     * per-camera ones also take the camera id, not its index.
     */
    protected VcamProfile mProfile = null;

    protected BeepSound mBeepSound = null;

    /**
     * Tracks the orientation of the layout that is currently inflated, so onConfigurationChanged
     * can skip a rebuild when the orientation has not really changed.
     */
    protected boolean mPortrait = true;

    /**
     * Assigned only when acquisition reports at least one camera. The load and save routines walk
     * it by index.
     */
    protected DeviceCameraInfo mDeviceCameraInfo = null;

    /**
     * Stays null until a successful camera-info result builds it. Most click handlers and camera
     * routines return early while it is null.
     */
    protected CameraController mCameraController = null;

    /**
     * Built in init and released and cleared if its ready callback reports failure. Recording code
     * checks for null before each use.
     */
    protected EdgeRecordingController mEdgeRecordingController = null;

    /**
     * Created lazily when a recording starts. It is released and cleared when the start fails,
     * when recording stops, or in deinit.
     */
    protected CameraVideoTransform mCameraVideoTransform = null;

    protected CameraAudioTransform mCameraAudioTransform = null;

    /**
     * Registered in init and unregistered in deinit. It delivers onNetworkConnectivityChanged.
     */
    protected NetworkConnectivityChangedReceiver mNetworkConnectivityChangedReceiver = null;

    /**
     * Set to true by handleCameraInfoReady. Nothing in this class sets it back to false.
     */
    protected boolean mCameraInfoReady = false;

    /**
     * Set to true by handleEdgeRecordingReady even when the controller failed and was cleared.
     */
    protected boolean mEdgeRecordingReady = false;

    /** Is already in recording */
    protected boolean mRecording = false;

    /** Current IP address */
    protected String mIPAddr = null;

    /**
     * Arms the double-press exit. MSG_BACK_KEY_AGAIN_TIMEOUT clears it TIMEOUT_BACK_KEY_AGAIN ms
     * after the first press.
     */
    protected boolean mBackKeyPressed = false;

    /** Permissions required by this activity */
    protected String[] mPermission =
    {
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // === Abstract functions ===

    /**
     * Whether this activity is implementing fix mode or not.
     * @return Return true if this activity is implementing fix mode.
     */
    public abstract boolean isFixMode();

    /**
     * Called before initializing.
     * @return Return true if succeeded.
     */
    public abstract boolean initBefore();

    /**
     * Called after initializing.
     * @return Return true if succeeded.
     */
    public abstract boolean initAfter();

    /**
     * Called before deinitializing.
     */
    public abstract void deinitBefore();

    /**
     * Called after deinitializing.
     */
    public abstract void deinitAfter();

    /**
     * Called before the camera is opened.
     */
    public abstract void initCameraBefore();

    /**
     * Called after the camera is opened.
     */
    public abstract void initCameraAfter();

    /**
     * Called before the camera is closed.
     */
    public abstract void deinitCameraBefore();

    /**
     * Called after the camera is closed.
     */
    public abstract void deinitCameraAfter();

    /**
     * Notify that screen orientation is changed.
     * @param  portrait Is portrait mode.
     */
    public abstract void orientationChangedAfter(boolean portrait);

    /**
     * Notify that all items status is reseted.
     */
    public abstract void resetAllItemsStatusAfter();

    /**
     * Notify that recording state is changed.
     */
    public abstract void recordingButtonStateChangedAfter();

    /**
     * Notify network connectivity is changed.
     * @param  ipAddr IP Address.
     */
    public abstract void networkConnectivityChanged(String ipAddr);

    /**
     * Handle message (User-defined).
     * @param  msg Message.
     */
    public abstract void doHandlerMessage(Message msg);

    /**
     * Start recording.
     * @return Returns true if succeeded.
     */
    public abstract boolean startRecord();

    /**
     * Stop recording.
     * @return Returns true if succeeded.
     */
    public abstract boolean stopRecord();

    // === Overridden functions of Android ===

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Initialisation runs only when every entry in mPermission is already granted. If the
        // permissions are missing, or init reports failure, the activity finishes instead.
        super.onCreate(savedInstanceState);
        MyLog.d(localLOGD, this, "onCreate");

        // Without permissions none of the fields are created, so most of the class relies on this
        // gate.
        if (EasyPermissions.hasPermissions(this, mPermission) == true)
        {
            if (init() == false)  finish();
        }
        else  finish();
    }

    @Override
    protected void onDestroy()
    {
        // deinit runs only under the same permission condition that allowed init in onCreate.
        // Without permissions a toast describes what was rejected. Any exception is caught here,
        // so super.onDestroy is always reached.
        try
        {
            MyLog.d(localLOGD, this, "onDestroy");

            if (EasyPermissions.hasPermissions(this, mPermission) == true)
            {
                deinit();
            }
            else
            {
                String description = AndroidUtil.getUserRejectDescription(this, mPermission);
                Toast.makeText(this, description, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Called outside the try, so the framework's teardown happens whether or not deinit threw.
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MyLog.d(localLOGD, this, "onPause");

        // handleUpdateSystemTime reposts itself every second, so the pending tick is removed here
        // to stop the clock loop. onResume does not post a tick; the next one comes from
        // resetInfoItemsStatus when a preview size exists.
        mMsgHandler.removeMessages(MSG_UPDATE_SYSTEM_TIME);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MyLog.d(localLOGD, this, "onResume");

        // Check available permission.
        if (EasyPermissions.hasPermissions(this, mPermission) == false)
        {
            // The permissions may have been revoked while the activity was in the background.
            finish();
        }

        // Check surface destroy to reset surface holder.
        if (mCameraController != null && mCameraController.isSurfaceDestroyed() == true)
        {
            MyLog.d(localLOGD, this, "resetSurfaceHolder");

            // When the controller reports a destroyed surface, its holder is reset before the
            // preview is shown again. Surface created and destroyed events reach
            // handleCameraSurfaceNotify through the listener set on the controller.
            mCameraController.resetSurfaceHolder();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        MyLog.d(localLOGD, this, "onConfigurationChanged");

        // Only landscape and portrait are acted on; any other orientation value returns and keeps
        // the current layout. The layout is rebuilt only when the new orientation differs from
        // mPortrait.
        boolean portrait = false;
        switch (newConfig.orientation)
        {
        case Configuration.ORIENTATION_LANDSCAPE: break;
        case Configuration.ORIENTATION_PORTRAIT: portrait = true; break;
        default: return;
        }
        if (mPortrait == portrait)  return;

        orientationChanged(portrait);
    }

    @Override
    public void onBackPressed()
    {
        // Two presses within TIMEOUT_BACK_KEY_AGAIN exit the activity. For example, presses at 0 s
        // and 1.5 s exit. With presses at 0 s and 2.5 s, the timeout message clears the flag at 2
        // s, so the second press only arms the exit again and shows the toast again.
        if (mBackKeyPressed == true)
        {
            // Remove the delayed message first.
            if (mMsgHandler != null)  mMsgHandler.removeMessages(MSG_BACK_KEY_AGAIN_TIMEOUT);

            // Exit activity.
            super.onBackPressed();
        }
        else
        {
            // Set flag to true.
            mBackKeyPressed = true;

            // Start the delayed message first.
            mMsgHandler.sendEmptyMessageDelayed(MSG_BACK_KEY_AGAIN_TIMEOUT, TIMEOUT_BACK_KEY_AGAIN);

            // Show toast message.
            Toast.makeText(this, R.string.Press_Back_Again_To_Exit, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v)
    {
        MyLog.d(localLOGD, this, "onClick: v.getId=" + v.getId());

        // The ids here match BtnIds, whose views get this listener each time orientationChanged
        // inflates a layout. A view that is absent from the current layout never reaches this
        // switch.
        switch (v.getId())
        {
        case R.id.IDFRAMELAYOUT_BLACK_CAMERA_PREVIEW: onClickBlackCameraPreview(); break;
        case R.id.IDIV_RECORD: onClickRecord(); break;
        case R.id.IDIV_RESOLUTION: onClickResolution(); break;
        case R.id.IDIV_SWITCH_CAMERA: onClickSwitchCamera(); break;
        case R.id.IDIV_SETTINGS: onClickSettings(); break;
        case R.id.IDIV_ANTIBANDING: onClickAntibanding(); break;
        case R.id.IDIV_COLOR_EFFECT: onClickColorEffect(); break;
        case R.id.IDIV_FLASH_MODE: onClickFlashMode(); break;
        case R.id.IDIV_FOCUS_MODE: onClickFocusMode(); break;
        case R.id.IDIV_SCENE_MODE: onClickSceneMode(); break;
        case R.id.IDIV_WHITE_BALANCE: onClickWhiteBalance(); break;
        case R.id.IDIV_EXPOSURE_COMPENSATATION: onClickExposureCompensation(); break;
        case R.id.IDIV_SCREEN_ROTATION: onClickScreenRotation(); break;
        case R.id.IDIV_BLACK_SCREEN: onClickBlackScreen(); break;
        case R.id.IDIV_DASHBOARD: onClickDashboard(); break;
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        // Long-pressing an ImageView button shows its content description as a toast. The event is
        // consumed even when there is no description. Any other view, such as the black preview
        // frame, returns false so the long press is not consumed.
        if (v instanceof ImageView)
        {
            CharSequence description = ((ImageView)v).getContentDescription();
            if (description != null)  Toast.makeText(this, description.toString(), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        MyLog.d(localLOGD, this, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // These request codes belong to the CommonDialog alerts shown from prepareToStartRecord.
        // Recording is retried only when the condition that blocked it now holds; otherwise the
        // result is ignored. The GPS branch calls the full prepareToStartRecord again, so the
        // network is checked again as well.
        switch (requestCode)
        {
        case CommonDialog.REQUEST_CODE_NO_NETWORK: // No Network
            // Check Internet.
            if (NetworkFunc.isInternetConnected(this, mProfile.isWiFiOnlyEnabled(mFixMode)) == true)
            {
                // Start recording.
                prepareToStartRecord();
            }
            break;

        case CommonDialog.REQUEST_CODE_GPS_DISABLED: // GPS Disabled
            // Check GPS.
            if (LocationFunc.isLocationEnabled(this) == true)
            {
                // Start recording.
                prepareToStartRecord();
            }
            break;

        default: break;
        }
    }

    // === Implement OnDeviceCameraInfoListener interfaces ===

    @Override
    public void onFinishToAcquireDeviceCameraInfo(DeviceCameraInfo deviceCameraInfo)
    {
        MyLog.d(localLOGD, this, "onFinishToAcquireDeviceCameraInfo");

        // A null result or a count of zero or less counts as failure. The outcome is posted as a
        // message, so handleCameraInfoNotify runs from the handler rather than inside this
        // callback.
        if (deviceCameraInfo == null || deviceCameraInfo.getCameraCount() <= 0)
        {
            sendMessage(MSG_CAMERA_INFO_NOTIFY, RESULT_CAMERA_INFO_FAIL);
        }
        else
        {
            MyLog.d(localLOGD, this, "getCameraCount=" + deviceCameraInfo.getCameraCount());

            // Stored before the success message is posted, so handleCameraInfoNotify can load
            // defaults from it.
            mDeviceCameraInfo = deviceCameraInfo;
            sendMessage(MSG_CAMERA_INFO_NOTIFY, RESULT_CAMERA_INFO_SUCC);
        }
    }

    // === Implement OnCameraSurfaceListener interfaces ===

    @Override
    public void onCameraSurfaceCreated()
    {
        MyLog.d(localLOGD, this, "onCameraSurfaceCreated");

        // Surface events are only forwarded here; the camera is opened from
        // handleCameraSurfaceNotify through the handler.
        sendMessage(MSG_CAMERA_SURFACE_NOTIFY, CAMERA_SURFACE_CREATED);
    }

    @Override
    public void onCameraSurfaceDestroyed()
    {
        MyLog.d(localLOGD, this, "onCameraSurfaceDestroyed");

        // Forwarded so that deinitCamera closes the camera from the handler.
        sendMessage(MSG_CAMERA_SURFACE_NOTIFY, CAMERA_SURFACE_DESTROYED);
    }

    @Override
    public void onCameraSurfaceChanged(int format, int width, int height)
    {
        MyLog.d(localLOGD, this, "onCameraSurfaceChanged: format=" + format + ", width=" + width + ", height=" + height);

        // The display orientation is applied directly in this callback on every surface change.
        // The CHANGED message sent afterwards is ignored by handleCameraSurfaceNotify.
        mCameraController.setDisplayOrientation(this);

        sendMessage(MSG_CAMERA_SURFACE_NOTIFY, CAMERA_SURFACE_CHANGED);
    }

    // === Implement OnNetworkConnectivityChangedListener interfaces ===

    @Override
    public void onNetworkConnectivityChanged(Intent intent)
    {
        // The intent is never read, which lets init call this with null to seed the first address.
        // An address that is still present ends the check early.
        MyLog.d(localLOGD, this, "onNetworkConnectivityChanged");

        // Check Internet and IP address.
        if (mIPAddr != null && NetworkFunc.isIPAddrExist(this, mIPAddr) == true)  return;

        // Get the new IP address.
        String ipAddr = NetworkFunc.getIPAddress(this, mProfile.isWiFiOnlyEnabled(mFixMode));
        // A change is reported only when the address really differs. null to null is no change,
        // and address A to A is no change. A to null, for example after losing the network, stores
        // null, refreshes the label, and passes null to networkConnectivityChanged.
        if (ipAddr == null)
        {
            if (mIPAddr == null)  return;  // Original also not connected.
        }
        else
        {
            if (ipAddr.equals(mIPAddr) == true)  return;  // Same as the previous IP address.
        }
        mIPAddr = ipAddr;

        // Notify the IP address.
        mMsgHandler.sendEmptyMessage(MSG_UPDATE_IP_ADDRESS);

        // Notify network connectivity changed.
        networkConnectivityChanged(ipAddr);
    }

    // === Implement OnEdgeRecordingControllerListener interfaces ===

    @Override
    public void onEdgeRecordingControllerReady(boolean result)
    {
        // A failed controller is released and cleared, so recording code skips it from then on.
        // The ready message is sent in both cases, and handleEdgeRecordingReady uses the cleared
        // field to tell the user about the failure.
        MyLog.d(localLOGD, this, "onEdgeRecordingControllerReady");

        // Check result.
        if (result == false && mEdgeRecordingController != null)
        {
            // Release the edge recording controller.
            mEdgeRecordingController.release();
            mEdgeRecordingController = null;
        }

        // Send message to init edge recording controller.
        mMsgHandler.sendEmptyMessage(MSG_EDGE_RECORDING_READY);
    }

    // === Protected functions ===

    /**
     * Initialize.
     * @return Return true if succeeded.
     */
    protected boolean init()
    {
        // The order matters. mFixMode must be set before any profile read. setContentView must run
        // before orientationChanged looks up the container. The handler and profile must exist
        // before DeviceCameraInfo.acquire, whose result is posted to the handler and then loads
        // values from the profile. After initAfter, onNetworkConnectivityChanged(null) runs once
        // with mIPAddr still null, so an address that already exists is shown and reported.
        MyLog.d(localLOGD, this, "init");

        mFixMode = isFixMode();

        // Init before.
        if (initBefore() == false)  return false;

        // Create camera layout and wait dialog.
        setContentView(R.layout.activity_camera);
        // Shown before camera info is requested, so the user sees the wait dialog while
        // acquisition is pending.
        mWaitDialog = new WaitDialog(this);
        mWaitDialog.show(false);  // Show wait dialog.
        mMsgHandler = new MsgHandler(this);

        // Create the profile and beep sound.
        mProfile = new VcamProfile(this);
        mBeepSound = new BeepSound(this);

        // Notify to set layout.
        orientationChanged(ActivityFunc.isScreenOnPortraitMode(this));

        // Register network connectivity changed receiver.
        mNetworkConnectivityChangedReceiver = NetworkConnectivityChangedReceiver.register(this, this);

        // Get the device camera info and initialize camera.
        DeviceCameraInfo.acquire(this, this);

        // Create the edge recording controller.
        String rootFolderName = mProfile.getDirectory(mFixMode) + "/" + VcamPredefine.SUBFOLDER_VCAM + "/";
        // The path is the profile directory, then SUBFOLDER_VCAM, then the mode's subfolder. For a
        // profile directory D in fix mode this gives D/SUBFOLDER_VCAM/SUBFOLDER_IP_CAMERA, and in
        // non-fix mode the last part is SUBFOLDER_ACTION_CAMERA.
        rootFolderName += (mFixMode == true) ? VcamPredefine.SUBFOLDER_IP_CAMERA : VcamPredefine.SUBFOLDER_ACTION_CAMERA;
        // The controller takes the free-space percentage, the enable flag, the streaming type and
        // the audio setting for this mode. It reports readiness through
        // onEdgeRecordingControllerReady on this activity.
        mEdgeRecordingController = EdgeRecordingController.build(rootFolderName,
                mProfile.getOverwriteFreeSpacePercentage(mFixMode),
                mProfile.isEdgeRecordingEnabled(mFixMode),
                mProfile.getVideoStreamingType(mFixMode),
                mProfile.isAudioEnabled(mFixMode),
                this);

        // Init after.
        if (initAfter() == false)  return false;

        // Check network connectivity to notify the first change.
        onNetworkConnectivityChanged(null);

        return true;
    }

    /**
     * Deinitialize.
     */
    protected void deinit()
    {
        // Teardown runs in this order: the subclass hook, the edge controller, both transforms,
        // the network receiver, saving camera settings, then the after hook. Each released field
        // is set to null. The camera itself is closed by the surface-destroyed message, not here.
        // An exception stops the remaining steps and is only printed.
        try
        {
            MyLog.d(localLOGD, this, "deinit");

            // Deinit before.
            deinitBefore();

            // Destroy edge recording controller.
            if (mEdgeRecordingController != null)
            {
                // Released before the transforms, which may still be attached to it from a running
                // recording.
                mEdgeRecordingController.release();
                mEdgeRecordingController = null;
            }

            // Destroy video/audio transform.
            if (mCameraVideoTransform != null)
            {
                mCameraVideoTransform.release();
                mCameraVideoTransform = null;
            }
            if (mCameraAudioTransform != null)
            {
                mCameraAudioTransform.release();
                mCameraAudioTransform = null;
            }

            // Unregister network connectivity changed receiver.
            if (mNetworkConnectivityChangedReceiver != null)
            {
                mNetworkConnectivityChangedReceiver.unregister(this);
                mNetworkConnectivityChangedReceiver = null;
            }

            // Save camera info.
            saveDeviceCameraInfoDefaultValue();

            // Deinit after.
            deinitAfter();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Initialize camera.
     */
    private void initCamera()
    {
        MyLog.d(localLOGD, this, "initCamera");

        // Does nothing until a successful camera-info result has built the controller.
        if (mCameraController == null)  return;

        // Init camera before.
        initCameraBefore();

        // Open the default camera.
        mCameraController.openCamera();
        // The subclass hooks wrap the open and start calls. resetAllItemsStatus then runs so the
        // buttons reflect the capability of the camera that was just opened.
        mCameraController.startPreview();

        // Init camera after.
        initCameraAfter();

        // Reset items status that related to cameras.
        resetAllItemsStatus();
    }

    /**
     * Deinitialize camera.
     */
    private void deinitCamera()
    {
        MyLog.d(localLOGD, this, "deinitCamera");

        // Mirrors initCamera. After the camera closes, the status reset sees whatever capability
        // the controller still reports.
        if (mCameraController == null)  return;

        // Deinit camera before.
        deinitCameraBefore();

        // Close camera.
        mCameraController.closeCamera();

        // Deinit camera after.
        deinitCameraAfter();

        // Reset items status that related to cameras.
        resetAllItemsStatus();
    }

    /**
     * Screen orientation is changed.
     * @param  portrait Is portrait mode.
     */
    private void orientationChanged(boolean portrait)
    {
        // The whole container content is replaced, so every button becomes a new view instance.
        // Click and long-click listeners are therefore registered again and all item states are
        // recomputed. State held in fields such as mRecording carries over to the new views.
        MyLog.d(localLOGD, this, "orientationChanged: portrait=" + portrait);

        // Set flag to indicate the current orientation.
        mPortrait = portrait;

        // Find the container to place the inflated layout.
        ViewGroup cameraContainer = (ViewGroup) findViewById(R.id.IDRELATIVELAYOUT_CAMERA_CONTAINER);
        // When the container is missing, mPortrait is still updated but nothing is inflated and no
        // hooks run.
        if (cameraContainer == null)  return;

        // Inflate the new layout.
        cameraContainer.removeAllViews();
        // portrait_content and landscape_content must both contain the ids in BtnIds for the
        // listeners and status resets to find them.
        getLayoutInflater().inflate(
                (mPortrait == true) ? R.layout.camera_content_portrait : R.layout.camera_content_landscape,
                cameraContainer);

        // Set click listeners for the buttons.
        ActivityFunc.setViewsClickListener(this, BtnIds);

        // Set long click listeners for the buttons.
        ActivityFunc.setViewsLongClickListener(this, BtnIds);

        // Do the orientation change with subclass.
        orientationChangedAfter(portrait);

        // Reset items status.
        resetAllItemsStatus();
    }

    /**
     * Load the device camera info default value.
     */
    protected void loadDeviceCameraInfoDefaultValue()
    {
        // Copies saved profile values into each camera's capability, keyed by camera id. For each
        // camera and each feature, a value is set only when the capability reports that feature as
        // supported. Cameras with a null capability are skipped.
        MyLog.d(localLOGD, this, "loadDeviceCameraInfoDefaultValue");

        // Get the camera count.
        int cameraCount = mDeviceCameraInfo.getCameraCount();
        for (int i = 0; i < cameraCount; i++)
        {
            // Get the capability of camera.
            CameraCapability capability = mDeviceCameraInfo.getCameraCapability(i);
            if (capability == null)  continue;

            // Get the camera id.
            int cameraId = capability.getCameraId();

            // Set the default value of camera.
            if (capability.getCameraFacing() == CameraInfo.CAMERA_FACING_BACK)
            {
                // Every back-facing camera overwrites the index, so the last one wins. For
                // example, [back, front] selects 0 and [back, back] selects 1. With no back-facing
                // camera the current index is left as it was.
                mDeviceCameraInfo.setCurrentCameraIndex(i);
            }

            // Check preview size.
            if (capability.isPreviewSizeSupported() == true)
            {
                // The saved size is kept only when a supported size matches it exactly in width
                // and height. Otherwise the last supported size is used. For example, saved
                // 1280x720 with supported [640x480, 1920x1080] ends the loop at index 2, which
                // equals the size, so 1920x1080 is applied.
                MySize preferableSize = mProfile.getPreviewSize(mFixMode, cameraId);
                int index = 0;
                List<MySize> sizes = capability.getSupportedPreviewSizes();
                // A null list is treated as having no entries.
                int size = (sizes == null) ? 0 : sizes.size();
                for (index = 0; index < size; index++)
                {
                    MySize tmpSize = sizes.get(index);
                    if (tmpSize.mWidth == preferableSize.mWidth && tmpSize.mHeight == preferableSize.mHeight)  break;
                }
                // Fall back to the last supported size.
                if (index >= size)  preferableSize = sizes.get(size - 1);
                // Applies either the exact match or the fallback chosen above.
                capability.setCurrentPreviewSize(preferableSize.mWidth, preferableSize.mHeight);
            }

            // Check antibanding.
            if (capability.isAntibandingSupported() == true)
            {
                String preferableAntibanding = mProfile.getAntibanding(mFixMode, cameraId);
                capability.setCurrentAntibanding(preferableAntibanding);
            }

            // Check color effect.
            if (capability.isColorEffectSupported() == true)
            {
                String preferableColorEffect = mProfile.getColorEffect(mFixMode, cameraId);
                capability.setCurrentColorEffect(preferableColorEffect);
            }

            // Check flash mode.
            if (capability.isFlashModeSupported() == true)
            {
                // When the saved mode is not supported, the list is scanned in its own order and
                // the first entry that is "off" or "auto" is taken. For example,
                // ["auto","on","off"] gives "auto". If neither is present, null is passed to the
                // capability.
                String preferableFlashMode = mProfile.getFlashMode(mFixMode, cameraId);
                List<String> flashModes = capability.getSupportedFlashModes();
                if (flashModes.contains(preferableFlashMode) == false)
                {
                    preferableFlashMode = null;
                    for (String flashMode : flashModes)
                    {
                        if (flashMode.equalsIgnoreCase("off") == true)
                        {
                            preferableFlashMode = "off";
                            break;
                        }
                        else if (flashMode.equalsIgnoreCase("auto") == true)
                        {
                            preferableFlashMode = "auto";
                            break;
                        }
                    }
                }
                capability.setCurrentFlashMode(preferableFlashMode);
            }

            // Check focus mode.
            if (capability.isFocusModeSupported() == true)
            {
                // Same fallback as flash, with "continuous-video" and "auto". The order of the
                // supported list decides, so ["auto","continuous-video"] gives "auto". The
                // comparison ignores case, but the lowercase literal is what gets stored.
                String preferableFocusMode = mProfile.getFocusMode(mFixMode, cameraId);
                List<String> focusModes = capability.getSupportedFocusModes();
                if (focusModes.contains(preferableFocusMode) == false)
                {
                    preferableFocusMode = null;
                    for (String focusMode : focusModes)
                    {
                        if (focusMode.equalsIgnoreCase("continuous-video") == true)
                        {
                            preferableFocusMode = "continuous-video";
                            break;
                        }
                        if (focusMode.equalsIgnoreCase("auto") == true)
                        {
                            preferableFocusMode = "auto";
                            break;
                        }
                    }
                }
                capability.setCurrentFocusMode(preferableFocusMode);
            }

            // Check scene mode.
            if (capability.isSceneModeSupported() == true)
            {
                String preferableSceneMode = mProfile.getSceneMode(mFixMode, cameraId);
                capability.setCurrentSceneMode(preferableSceneMode);
            }

            // Check white balance.
            if (capability.isWhiteBalanceSupported() == true)
            {
                String preferableWhiteBalance = mProfile.getWhiteBalance(mFixMode, cameraId);
                capability.setCurrentWhiteBalance(preferableWhiteBalance);
            }

            // Check exposure compensation.
            if (capability.isExposureCompensationSupported() == true)
            {
                // Exposure compensation and zoom are integer steps read from the profile per
                // camera id.
                int preferableExposureCompensation = mProfile.getExposureCompensation(mFixMode, cameraId);
                capability.setCurrentExposureCompensation(preferableExposureCompensation);
            }

            // Check zoom.
            if (capability.isZoomSupported() == true)
            {
                int preferableZoom = mProfile.getZoom(mFixMode, cameraId);
                capability.setCurrentZoom(preferableZoom);
            }
        }
    }

    /**
     * Save the device camera info default value.
     */
    protected void saveDeviceCameraInfoDefaultValue()
    {
        // The reverse of the load routine: each supported feature's current value is written to
        // the profile under its camera id, followed by a single commit. If camera info never
        // loaded, mDeviceCameraInfo is null, the first call throws, and the catch means nothing is
        // saved.
        try
        {
            MyLog.d(localLOGD, this, "saveDeviceCameraInfoDefaultValue");

            // Get the camera count.
            int cameraCount = mDeviceCameraInfo.getCameraCount();
            for (int i = 0; i < cameraCount; i++)
            {
                // Get the capability of camera.
                CameraCapability capability = mDeviceCameraInfo.getCameraCapability(i);
                if (capability == null)  continue;

                // Get the camera id.
                int cameraId = capability.getCameraId();

                // Save the current value of camera.
                if (capability.isPreviewSizeSupported() == true)
                {
                    MySize currentSize = capability.getCurrentPreviewSize();
                    mProfile.setPreviewSize(mFixMode, cameraId, currentSize);
                }
                if (capability.isAntibandingSupported() == true)
                {
                    String currentAntibanding = capability.getCurrentAntibanding();
                    mProfile.setAntibanding(mFixMode, cameraId, currentAntibanding);
                }
                if (capability.isColorEffectSupported() == true)
                {
                    String currentColorEffect = capability.getCurrentColorEffect();
                    mProfile.setColorEffect(mFixMode, cameraId, currentColorEffect);
                }
                if (capability.isFlashModeSupported() == true)
                {
                    String currentFlashMode = capability.getCurrentFlashMode();
                    mProfile.setFlashMode(mFixMode, cameraId, currentFlashMode);
                }
                if (capability.isFocusModeSupported() == true)
                {
                    String currentFocusMode = capability.getCurrentFocusMode();
                    mProfile.setFocusMode(mFixMode, cameraId, currentFocusMode);
                }
                if (capability.isSceneModeSupported() == true)
                {
                    String currentSceneMode = capability.getCurrentSceneMode();
                    mProfile.setSceneMode(mFixMode, cameraId, currentSceneMode);
                }
                if (capability.isWhiteBalanceSupported() == true)
                {
                    String currentWhiteBalance = capability.getCurrentWhiteBalance();
                    mProfile.setWhiteBalance(mFixMode, cameraId, currentWhiteBalance);
                }
                if (capability.isExposureCompensationSupported() == true)
                {
                    int currentExposureCompensation = capability.getCurrentExposureCompensation();
                    mProfile.setExposureCompensation(mFixMode, cameraId, currentExposureCompensation);
                }
                if (capability.isZoomSupported() == true)
                {
                    int currentZoom = capability.getCurrentZoom();
                    mProfile.setZoom(mFixMode, cameraId, currentZoom);
                }
            }
            // One commit covers every setter for every camera.
            mProfile.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reset all the items status.
     */
    private void resetAllItemsStatus()
    {
        // Every panel is driven from the current camera's capability. With no controller the
        // capability is null, which disables the bottom bar, hides the settings and zoom controls,
        // and hides the resolution label. The subclass hook runs last so it can override any of
        // these states.
        MyLog.d(localLOGD, this, "onClickSettings");

        // Get the current camera capability.
        CameraCapability capability = (mCameraController == null) ? null :
            mCameraController.getCurrentCameraCapability();

        // Reset all items view in bottom bar.
        resetAllBottomBarItemsStatus(capability);

        // Reset all items view in settings bar.
        resetAllSettingsBarItemsStatus(capability);

        // Reset all items view in zoom container.
        resetZoomItemStatus(capability);

        // Reset all items view in info container.
        resetInfoItemsStatus(capability);

        // Do the after reset status.
        resetAllItemsStatusAfter();
    }

    /**
     * Reset all items status in bottom bar.
     * @param  capability Camera capability.
     */
    private void resetAllBottomBarItemsStatus(CameraCapability capability)
    {
        // With a null capability every listed button is disabled. Otherwise Record and Settings
        // are always enabled. Switch camera, resolution and dashboard are disabled while
        // recording. The record icon shows stop or start according to mRecording.
        MyLog.d(localLOGD, this, "resetAllBottomBarItemsStatus");

        // Set bottom bar items status that related to camera.
        int[] ids = new int[]{
                R.id.IDIV_RECORD,
                R.id.IDIV_SWITCH_CAMERA,
                R.id.IDIV_RESOLUTION,
                R.id.IDIV_SETTINGS,
                R.id.IDIV_DASHBOARD
        };
        for (int i = 0; i < ids.length; i++)
        {
            View v = findViewById(ids[i]);
            if (v == null)  continue;

            if (capability == null)
            {
                v.setEnabled(false);
            }
            else
            {
                switch (ids[i])
                {
                case R.id.IDIV_RECORD:
                    v.setEnabled(true);
                    ((ImageView)v).setImageResource((mRecording == true) ?
                            R.drawable.btn_stop_record : R.drawable.btn_start_record);
                    break;

                case R.id.IDIV_SWITCH_CAMERA:
                    // Enabled only when not recording and the device has more than one camera. For
                    // example, 2 cameras while idle enables it, and 1 camera never does.
                    v.setEnabled(mRecording == true ? false : mDeviceCameraInfo.getCameraCount() > 1);
                    break;

                case R.id.IDIV_RESOLUTION:
                    v.setEnabled(mRecording == true ? false : capability.isPreviewSizeSupported());
                    break;

                case R.id.IDIV_SETTINGS:
                    v.setEnabled(true);
                    break;

                case R.id.IDIV_DASHBOARD:
                    v.setEnabled(mRecording == true ? false : true);
                    break;
                }
            }
        }
    }

    /**
     * Reset all items status in settings bar.
     * @param  capability Camera capability.
     */
    private void resetAllSettingsBarItemsStatus(CameraCapability capability)
    {
        // Each settings button is visible only when its feature is supported, and every button is
        // hidden when the capability is null. GONE removes the button from the bar's layout.
        MyLog.d(localLOGD, this, "resetAllSettingsBarItemsStatus");

        // Set settings bar items status that related to camera.
        int[] ids = new int[]{
                R.id.IDIV_ANTIBANDING,
                R.id.IDIV_COLOR_EFFECT,
                R.id.IDIV_FLASH_MODE,
                R.id.IDIV_FOCUS_MODE,
                R.id.IDIV_SCENE_MODE,
                R.id.IDIV_WHITE_BALANCE,
                R.id.IDIV_EXPOSURE_COMPENSATATION
        };
        for (int i = 0; i < ids.length; i++)
        {
            View v = findViewById(ids[i]);
            if (v == null)  continue;

            if (capability == null)
            {
                v.setVisibility(View.GONE);
            }
            else
            {
                switch (ids[i])
                {
                case R.id.IDIV_BLACK_SCREEN:
                    v.setVisibility(View.VISIBLE);
                    break;

                case R.id.IDIV_ANTIBANDING:
                    v.setVisibility((capability.isAntibandingSupported() == true) ? View.VISIBLE : View.GONE);
                    break;

                case R.id.IDIV_COLOR_EFFECT:
                    v.setVisibility((capability.isColorEffectSupported() == true) ? View.VISIBLE : View.GONE);
                    break;

                case R.id.IDIV_FLASH_MODE:
                    v.setVisibility((capability.isFlashModeSupported() == true) ? View.VISIBLE : View.GONE);
                    break;

                case R.id.IDIV_FOCUS_MODE:
                    v.setVisibility((capability.isFocusModeSupported() == true) ? View.VISIBLE : View.GONE);
                    break;

                case R.id.IDIV_SCENE_MODE:
                    v.setVisibility((capability.isSceneModeSupported() == true) ? View.VISIBLE : View.GONE);
                    break;

                case R.id.IDIV_WHITE_BALANCE:
                    v.setVisibility((capability.isWhiteBalanceSupported() == true) ? View.VISIBLE : View.GONE);
                    break;

                case R.id.IDIV_EXPOSURE_COMPENSATATION:
                    v.setVisibility((capability.isExposureCompensationSupported() == true) ? View.VISIBLE : View.GONE);
                    break;
                }
            }
        }
    }

    /**
     * Reset all items status in zoom container.
     * @param  capability Camera capability.
     */
    private void resetZoomItemStatus(CameraCapability capability)
    {
        // The zoom panel uses INVISIBLE rather than GONE, so it keeps its space in the layout. It
        // is hidden when zoom is unsupported, when there is no ratio list, or when the list has
        // one entry or fewer.
        MyLog.d(localLOGD, this, "resetZoomItemStatus");

        // Get the zoom container.
        ViewGroup zoomContainer = (ViewGroup) findViewById(R.id.IDLINEARLAYOUT_ZOOM_CONTAINER);

        if (capability == null || capability.isZoomSupported() == false)
        {
            zoomContainer.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Show zoom information in zoom container.
            final List<Integer> zoomRatios = capability.getSupportedZoomRatios();
            if (zoomRatios == null || zoomRatios.size() <= 1)
            {
                zoomContainer.setVisibility(View.INVISIBLE);
            }
            else
            {
                // The seek bar runs over ratio indices. For example, ratios [100,150,200] give a
                // max of 2.
                int max = zoomRatios.size() - 1;
                int cur = mCameraController.getZoom();

                final TextView valueTextView = (TextView) zoomContainer.findViewById(R.id.IDTV_ZOOM_VALUE);
                if (valueTextView != null)
                {
                    // Ratios are hundredths of magnification, so 150 is shown as "1.5x" and 200 as
                    // "2.0x".
                    String value = String.format("%.1fx", zoomRatios.get(cur).floatValue() / 100);
                    valueTextView.setText(value);
                }

                VerticalSeekBar vseekBar = (VerticalSeekBar) zoomContainer.findViewById(R.id.IDVSB_ZOOM_LEVEL);
                if (vseekBar != null)
                {
                    vseekBar.setMax(max);
                    // A new listener replaces the old one on every reset and captures the current
                    // ratio list and label.
                    vseekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            int min = 0;
                            int value = min + progress;
                            // Progress values outside the ratio list are ignored.
                            if (value < 0 || value >= zoomRatios.size())  return;

                            if (valueTextView != null)
                            {
                                String value2 = String.format("%.1fx", zoomRatios.get(value).floatValue() / 100);
                                valueTextView.setText(value2);
                            }

                            // Each progress change is sent to the controller immediately, whether
                            // it came from the user or from code.
                            mCameraController.setZoom(value);
                        }
                    });

                    zoomContainer.setVisibility(View.VISIBLE);
                    // Progress is set after the listener is attached, so a change in position here
                    // also updates the label and pushes the zoom to the controller.
                    vseekBar.setProgress(cur);
                }
                else
                {
                    zoomContainer.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Reset all info items status.
     * @param  capability Camera capability.
     */
    private void resetInfoItemsStatus(CameraCapability capability)
    {
        // The IP label is refreshed every time. A null preview size hides the resolution label and
        // does not start the clock. A non-null size starts a clock tick that keeps rescheduling
        // itself every second.
        MyLog.d(localLOGD, this, "resetInfoItemsStatus");

        // Notify update IP address, resolution and time.
        handleUpdateIPAddress();
        MySize size = (mCameraController == null) ? null : mCameraController.getPreviewSize();
        handleUpdateResolution(size);
        if (size != null)  handleUpdateSystemTime();
    }

    /**
     * Handle the click event of black camera preview.
     */
    private void onClickBlackCameraPreview()
    {
        MyLog.d(localLOGD, this, "onClickBlackCameraPreview");

        // Tapping the black frame restores the normal preview UI.
        showBlackCameraPreview(false);
    }

    /**
     * Handle the click event of record.
     */
    protected void onClickRecord()
    {
        // Toggles recording based on mRecording. It is protected, so a subclass can trigger or
        // replace the toggle.
        MyLog.d(localLOGD, this, "onClickRecord");

        // Check current recording.
        if (mRecording == true)
        {
            // Stop recording.
            prepareToStopRecord();
        }
        else
        {
            // Start recording.
            prepareToStartRecord();
        }
    }

    /**
     * Handle the click event of switch camera.
     */
    private void onClickSwitchCamera()
    {
        MyLog.d(localLOGD, this, "onClickSwitchCamera");

        // The UI is refreshed only if the controller reports that the switch succeeded.
        if (mCameraController == null)  return;

        // Switch camera device index.
        if (mCameraController.switchCamera() == true)
        {
            // Reset items status that related to camera.
            resetAllItemsStatus();
        }
    }

    /**
     * Handle the click event of resolution.
     */
    private void onClickResolution()
    {
        // Builds a single-choice list from the current camera's supported sizes. Each size's
        // makeSize string is compared, ignoring case, against the ResolutionSupportedValues array.
        // On a match the row shows the name at the same position in ResolutionSupportedNames. A
        // size with no match leaves a null row.
        MyLog.d(localLOGD, this, "onClickSwitchCamera");

        if (mCameraController == null)  return;

        // Get the current camera capability.
        CameraCapability capability = mCameraController.getCurrentCameraCapability();
        if (capability == null || capability.isPreviewSizeSupported() == false)  return;

        // Prepare the content data for compare.
        String[] names = getResources().getStringArray(R.array.VideoResolutionSupportedNames);
        String[] values = getResources().getStringArray(R.array.VideoResolutionSupportedValues);

        // Get the supported sizes.
        final List<MySize> sizes = capability.getSupportedPreviewSizes();

        MySize currentSize = mCameraController.getPreviewSize();
        String[] sizeContent = new String[sizes.size()];
        // The highlighted row is the size equal to the controller's current size, or row 0 when
        // there is no match.
        int defaultValue = 0;
        for (int i = 0; i < sizeContent.length; i++)
        {
            // Parse the preview size.
            String tmpValue = sizes.get(i).makeSize();
            for (int j = 0; j < values.length; j++)
            {
                if (tmpValue.equalsIgnoreCase(values[j]) == true)
                {
                    // Save name of size format.
                    sizeContent[i] = names[j];

                    // Check current size.
                    if (tmpValue.equalsIgnoreCase(currentSize.makeSize()) == true)
                    {
                        defaultValue = i;
                    }
                }
            }
        }
        ArrayAdapter<String> mode = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, sizeContent);
        // Build the resolution information.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Resolution);
        builder.setIcon(R.drawable.btn_resolution_light);
        builder.setCancelable(true);
        builder.setSingleChoiceItems(mode, defaultValue, new AlertDialog.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                // Row positions follow the sizes list. The chosen size is applied to the
                // controller, then MSG_UPDATE_RESOLUTION is posted with the size in obj so the
                // label updates from the handler.
                MySize size = sizes.get(which);
                mCameraController.setPreviewSize(size.mWidth, size.mHeight);

                // Update resolution.
                sendMessage(MSG_UPDATE_RESOLUTION, 0, 0, size);
            }
        });

        // Show the resolution information.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Handle the click event of settings.
     */
    private void onClickSettings()
    {
        // Toggles the settings bar between VISIBLE and GONE. Which buttons inside it show is
        // decided by resetAllSettingsBarItemsStatus.
        MyLog.d(localLOGD, this, "onClickSettings");

        // Get the settings bar.
        final View settingsBar = findViewById(R.id.IDLINEARLAYOUT_SETTINGS_BAR);
        if (settingsBar == null)  return;

        // Toggle the visibility of settings bar.
        settingsBar.setVisibility((settingsBar.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
    }

    /**
     * Handle the click event of antibanding.
     */
    private void onClickAntibanding()
    {
        MyLog.d(localLOGD, this, "onClickAntibanding");

        // All six string-valued camera settings share selectCameraStringParamsDialog, which uses
        // this id to pick the list, the title, the icon and the current value.
        selectCameraStringParamsDialog(DeviceCameraInfo.ID_STRING_PARAM_ANTIBANDING);
    }

    /**
     * Handle the click event of color effect.
     */
    private void onClickColorEffect()
    {
        MyLog.d(localLOGD, this, "onClickColorEffect");

        selectCameraStringParamsDialog(DeviceCameraInfo.ID_STRING_PARAM_COLOR_EFFECT);
    }

    /**
     * Handle the click event of flash mode.
     */
    private void onClickFlashMode()
    {
        MyLog.d(localLOGD, this, "onClickFlashMode");

        selectCameraStringParamsDialog(DeviceCameraInfo.ID_STRING_PARAM_FLASH_MODE);
    }

    /**
     * Handle the click event of focus mode.
     */
    private void onClickFocusMode()
    {
        MyLog.d(localLOGD, this, "onClickFocusMode");

        selectCameraStringParamsDialog(DeviceCameraInfo.ID_STRING_PARAM_FOCUS_MODE);
    }

    /**
     * Handle the click event of scene mode.
     */
    private void onClickSceneMode()
    {
        MyLog.d(localLOGD, this, "onClickSceneMode");

        selectCameraStringParamsDialog(DeviceCameraInfo.ID_STRING_PARAM_SCENE_MODE);
    }

    /**
     * Handle the click event of white balance.
     */
    private void onClickWhiteBalance()
    {
        MyLog.d(localLOGD, this, "onClickWhiteBalance");

        selectCameraStringParamsDialog(DeviceCameraInfo.ID_STRING_PARAM_WHITE_BALANCE);
    }

    /**
     * Handle the click event of exposure compensation.
     */
    private void onClickExposureCompensation()
    {
        // The seek bar covers 0 to max - min. Progress p maps to the integer index min + p, which
        // is displayed as index * step. For example, min -12, max 12 and step 1/6 give a bar max
        // of 24, and a current index of 0 starts at progress 12. Progress 18 means index 6, shown
        // as "1.0".
        MyLog.d(localLOGD, this, "onClickExposureCompensation");

        if (mCameraController == null)  return;

        // Get the current camera capability.
        CameraCapability capability = mCameraController.getCurrentCameraCapability();
        if (capability == null || capability.isExposureCompensationSupported() == false)  return;

        // Get max/min/value for exposure.
        final int cur = mCameraController.getExposureCompensation();
        final int max = capability.getMaxExposureCompensation();
        final int min = capability.getMinExposureCompensation();
        final float step = capability.getStepExposureCompensation();
        MyLog.d(localLOGD, this, "onClickedExposure: max=" + max + ", min=" + min + ", step=" + step + ", current=" + cur);

        // Load layout for slide information.
        View view = getLayoutInflater().inflate(R.layout.content_slider_info, null);

        // Set maximum for exposure compensation value.
        TextView maxTextView = (TextView) view.findViewById(R.id.IDTV_MAX_VALUE);
        if (maxTextView != null)
        {
            // The end labels show the range as real values, the index limits multiplied by step.
            String value = String.format("%.1f", max * step);
            maxTextView.setText(value);
        }

        // Set minimum for exposure compensation value.
        TextView minTextView = (TextView) view.findViewById(R.id.IDTV_MIN_VALUE);
        if (minTextView != null)
        {
            String value = String.format("%.1f", min * step);
            minTextView.setText(value);
        }

        // Set up seek bar.
        final TextView valueTextView = (TextView) view.findViewById(R.id.IDTV_VALUE);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.IDSB_LEVEL);
        // Without a seek bar in the inflated layout, no dialog is shown at all.
        if (seekBar == null)  return;
        seekBar.setMax(max - min);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                int value = min + progress;

                if (valueTextView != null)
                {
                    String value2 = String.format("%.1f", value * step);
                    valueTextView.setText(value2);
                }

                // Each movement is applied to the camera immediately. Closing the dialog keeps the
                // last value.
                mCameraController.setExposureCompensation(value);
            }
        });
        // Set after the listener is attached, so a starting position other than 0 also fills the
        // value label.
        seekBar.setProgress(cur - min);

        // Construct the alert dialog to edit information.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ExposureCompensation);
        builder.setIcon(R.drawable.btn_exposure_compensation_light);
        builder.setCancelable(true);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Handle the click event of screen rotation.
     */
    private void onClickScreenRotation()
    {
        MyLog.d(localLOGD, this, "onClickScreenRotation");

        // Names and values are parallel resource arrays. The stored index selects the highlighted
        // row. The chosen row's entry from ScreenRotationValues is saved and committed. Nothing is
        // applied to the screen here; the setting is read when a recording starts, for the video
        // transform and the orientation lock.
        String[] names = getResources().getStringArray(R.array.ScreenRotationNames);
        final int[] values = getResources().getIntArray(R.array.ScreenRotationValues);
        int defaultValue = mProfile.getScreenRotationIndex(mFixMode);
        ArrayAdapter<String> mode = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names);

        // Build the screen rotation information.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ScreenRotation);
        builder.setIcon(R.drawable.btn_screen_rotation_light);
        builder.setCancelable(true);
        builder.setSingleChoiceItems(mode, defaultValue, new AlertDialog.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                mProfile.setScreenRotationIndex(mFixMode, values[which]);
                mProfile.commit();
            }
        });
        // Show the screen rotation information.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Handle the click event of black screen.
     */
    private void onClickBlackScreen()
    {
        MyLog.d(localLOGD, this, "onClickBlackScreen");

        // Hides the camera UI and raises the black frame above it. onClickBlackCameraPreview
        // reverses this.
        showBlackCameraPreview(true);
    }

    /**
     * Handle the click event of dashboard.
     */
    private void onClickDashboard()
    {
        // Starts the dashboard for the current mode and finishes this activity. The bottom bar
        // disables this button while recording.
        MyLog.d(localLOGD, this, "onClickDashboard");

        // Launch the dashboard activity of the current mode.
        Intent intent = new Intent(this, ((mFixMode == true) ?
                (Class<?>) IPCameraDashboardActivity.class : (Class<?>) ActionCameraDashboardActivity.class));
        startActivity(intent);
        finish();
    }

    /**
     * Prepare to start recording.
     */
    private void prepareToStartRecord()
    {
        // A user-initiated start always runs the GPS check when the profile enables GPS.
        prepareToStartRecord(false);
    }

    /**
     * Prepare to start recording.
     * @param  ignoreGPS Ignore GPS checking.
     */
    private void prepareToStartRecord(boolean ignoreGPS)
    {
        // Start sequence: check the network, then GPS when it is enabled and not ignored, then
        // build any missing transforms, then call the subclass startRecord. mRecording is true
        // while these steps run and is reset to false on every path where recording did not start.
        // On that path any transforms are also released.
        MyLog.d(localLOGD, this, "startRecord: ignoreGPS=" + ignoreGPS);

        boolean doRecord = false;
        mRecording = true;

        // Check Internet.
        if (NetworkFunc.isInternetConnected(this, mProfile.isWiFiOnlyEnabled(mFixMode)) == false)
        {
            // The alert is tied to CommonDialog.REQUEST_CODE_NO_NETWORK, whose result in
            // onActivityResult retries the start.
            CommonDialog.showNoNetworkIsAvailableAlertToUser(this, this, null);
        }
        else
        {
            // Check GPS.
            boolean gps = (ignoreGPS == true) ? false : mProfile.isGPSEnabled(mFixMode);
            if (gps == true && LocationFunc.isLocationEnabled(this) == false)
            {
                CommonDialog.showGPSDisabledAlertToUser(this, this, new CommonDialog.OnCommonDialogListener()
                {
                    @Override
                    public void onIgnoreClick()
                    {
                        // Start recording, and ignore GPS.
                        prepareToStartRecord(true);
                    }
                });
            }
            else
            {
                // Create video/audio transform if need.
                if (mCameraVideoTransform == null)
                {
                    // Built from this mode's GPS flag, frame rate, bit rate and screen rotation.
                    // An existing transform is reused.
                    mCameraVideoTransform = CameraVideoTransform.build(
                            this,
                            mCameraController,
                            mProfile.isGPSEnabled(mFixMode),
                            mProfile.getVideoFrameRate(mFixMode),
                            mProfile.getVideoBitRate(mFixMode),
                            mProfile.getScreenRotation(mFixMode));
                }
                if (mCameraAudioTransform == null)  mCameraAudioTransform = CameraAudioTransform.build();

                // Check result whether to start record immediately.
                if (startRecord() == true)
                {
                    doRecord = true;

                    // Attach camera transform to the edge recording controller.
                    if (mEdgeRecordingController != null)
                    {
                        // The transforms are attached only after startRecord succeeds.
                        // prepareToStopRecord detaches them again with nulls.
                        mEdgeRecordingController.setCameraTransform(mCameraVideoTransform, mCameraAudioTransform);
                    }

                    mRecording = true;
                    recordingButtonStateChanged(mRecording);

                    // Lock the orientation.
                    if (mProfile.getScreenRotation(mFixMode) != VcamPredefine.SCREEN_ROTATION_COUNTERCLOCKWISE)
                    {
                        ScreenFunc.lockScreenOrientation(this, this, true);
                    }
                    else
                    {
                        ScreenFunc.lockScreenOrientation(this, this, true, false);
                    }

                    // Play beep sound.
                    mBeepSound.play(BeepSound.BEEP_START);
                }
            }
        }

        // Destroy video/audio transform when recording did not start.
        if (doRecord == false)
        {
            // Also reached when a network or GPS dialog was shown, so the transforms are not kept
            // while the user decides.
            mRecording = false;

            if (mCameraVideoTransform != null)
            {
                mCameraVideoTransform.release();
                mCameraVideoTransform = null;
            }
            if (mCameraAudioTransform != null)
            {
                mCameraAudioTransform.release();
                mCameraAudioTransform = null;
            }
        }
    }

    /**
     * Prepare to stop recording.
     */
    private void prepareToStopRecord()
    {
        // mRecording is cleared and the transforms are detached before the subclass stopRecord
        // runs. If stopRecord fails, the flag goes back to true and the transforms are kept, so
        // the next record click tries to stop again. On success the transforms are released, the
        // buttons refresh, the orientation unlocks and the stop beep plays.
        MyLog.d(localLOGD, this, "stopRecord");

        // Reset to default value.
        mRecording = false;

        // Remove camera transform from the edge recording controller.
        if (mEdgeRecordingController != null)  mEdgeRecordingController.setCameraTransform(null, null);

        // Check result to stop record.
        if (stopRecord() == false)
        {
            mRecording = true;
        }
        else
        {
            // Destroy video/audio transform.
            if (mCameraVideoTransform != null)
            {
                mCameraVideoTransform.release();
                mCameraVideoTransform = null;
            }
            if (mCameraAudioTransform != null)
            {
                mCameraAudioTransform.release();
                mCameraAudioTransform = null;
            }

            // Reset UI for recording.
            recordingButtonStateChanged(mRecording);

            // Unlock the orientation.
            ScreenFunc.lockScreenOrientation(this, this, false);

            // Play beep sound.
            mBeepSound.play(BeepSound.BEEP_STOP);
        }
    }

    /**
     * Change recording button.
     * @param  recording Whether recording or not.
     */
    private void recordingButtonStateChanged(boolean recording)
    {
        // Only the bottom bar is refreshed here, because recording changes only the enabled state
        // of its buttons and the record icon.
        MyLog.d(localLOGD, this, "changeRecordingButton");

        // Reset items status.
        mRecording = recording;
        resetAllBottomBarItemsStatus(mCameraController.getCurrentCameraCapability());

        // Do the after recording button state changed.
        recordingButtonStateChangedAfter();
    }

    /**
     * Show/Hide black camera preview.
     * @param  show Whether show black camera preview or not.
     */
    private void showBlackCameraPreview(boolean show)
    {
        // INVISIBLE keeps the camera container's layout while hiding it, and the black frame is
        // switched between VISIBLE and GONE.
        MyLog.d(localLOGD, this, "showBlackCameraPreview: show=" + show);

        // Hide all views in camera preview.
        View cameraContainer = findViewById(R.id.IDRELATIVELAYOUT_CAMERA_CONTAINER);
        if (cameraContainer != null)  cameraContainer.setVisibility((show == true) ? View.INVISIBLE : View.VISIBLE);

        // Change button to indicate the state.
        View btn = findViewById(R.id.IDFRAMELAYOUT_BLACK_CAMERA_PREVIEW);
        if (btn != null)
        {
            // Show black button.
            btn.setVisibility((show == true) ? View.VISIBLE: View.GONE);
            // bringToFront makes the black frame draw above the preview surface and the controls.
            if (show == true)  btn.bringToFront();
        }
    }

    /**
     * Show select camera string params dialog.
     * @param  id ID of this dialog to known who to call this dialog.
     */
    private void selectCameraStringParamsDialog(final int id)
    {
        // The id chooses the supported list, the title, the icon and the controller's current
        // value. Unknown ids and a null supported list show nothing.
        MyLog.d(localLOGD, this, "showSelectCameraStringParamsDialog: id=" + id);

        if (mCameraController == null)  return;

        // Get the current camera capability.
        CameraCapability capability = mCameraController.getCurrentCameraCapability();
        if (capability == null)  return;

        List<String> params = null;
        int titleResourceId = 0;
        int iconResourceId = 0;
        String current = null;
        switch (id)
        {
        case DeviceCameraInfo.ID_STRING_PARAM_ANTIBANDING:
            params = capability.getSupportedAntibandings();
            titleResourceId = R.string.Antibanding;
            iconResourceId = R.drawable.btn_antibanding_light;
            current = mCameraController.getAntibanding();
            break;

        case DeviceCameraInfo.ID_STRING_PARAM_COLOR_EFFECT:
            params = capability.getSupportedColorEffects();
            titleResourceId = R.string.ColorEffect;
            iconResourceId = R.drawable.btn_color_effect_light;
            current = mCameraController.getColorEffect();
            break;

        case DeviceCameraInfo.ID_STRING_PARAM_FLASH_MODE:
            params = capability.getSupportedFlashModes();
            titleResourceId = R.string.FlashMode;
            iconResourceId = R.drawable.btn_flash_mode_light;
            current = mCameraController.getFlashMode();
            break;

        case DeviceCameraInfo.ID_STRING_PARAM_FOCUS_MODE:
            params = capability.getSupportedFocusModes();
            titleResourceId = R.string.FocusMode;
            iconResourceId = R.drawable.btn_focus_mode_light;
            current = mCameraController.getFocusMode();
            break;

        case DeviceCameraInfo.ID_STRING_PARAM_SCENE_MODE:
            params = capability.getSupportedSceneModes();
            titleResourceId = R.string.SceneMode;
            iconResourceId = R.drawable.btn_scene_mode_light;
            current = mCameraController.getSceneMode();
            break;

        case DeviceCameraInfo.ID_STRING_PARAM_WHITE_BALANCE:
            params = capability.getSupportedWhiteBalances();
            titleResourceId = R.string.WhiteBalance;
            iconResourceId = R.drawable.btn_white_balance_light;
            current = mCameraController.getWhiteBalance();
            break;

        default:
            return;
        }
        if (params == null)  return;

        // The highlighted row is the current value's position in the list. For example,
        // ["auto","incandescent","daylight"] with "daylight" gives 2. A current value that is
        // missing or null gives -1, so row 0 is highlighted.
        int defaultValue = params.indexOf(current);
        String[] content = new String[params.size()];
        for (int i = 0; i < content.length; i++)  content[i] = params.get(i);
        ArrayAdapter<String> mode = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, content);

        // Build the information.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleResourceId);
        builder.setIcon(iconResourceId);
        builder.setCancelable(true);

        // A final copy so the listener can index the list. Row positions equal list positions
        // because content was copied in the same order.
        final List<String> tmpParams = params;
        builder.setSingleChoiceItems(
                mode,
                (defaultValue >= 0) ? defaultValue : 0,
                        new AlertDialog.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                String selectedValue = tmpParams.get(which);
                // The controller receives the same id used to build the dialog, so it knows which
                // parameter the string belongs to.
                mCameraController.setCameraStringParams(id, selectedValue);
            }
        });

        // Show the information.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Safe send message via handler.
     * @param  what This is message code.
     * @param  arg1 Argument 1.
     * @return Returns true if this message is successfully sent.
     */
    protected boolean sendMessage(int what, int arg1)
    {
        return sendMessage(what, arg1, 0, null);
    }

    /**
     * Safe send message via handler.
     * @param  what This is message code.
     * @param  arg1 Argument 1.
     * @param  arg2 Argument 2.
     * @return Returns true if this message is successfully sent.
     */
    protected boolean sendMessage(int what, int arg1, int arg2)
    {
        return sendMessage(what, arg1, arg2, null);
    }

    /**
     * Safe send message via handler.
     * @param  what This is message code.
     * @param  arg1 Argument 1.
     * @param  arg2 Argument 2.
     * @param  object Argument 3.
     * @return Returns true if this message is successfully sent.
     */
    protected boolean sendMessage(int what, int arg1, int arg2, Object object)
    {
        // All callbacks go through this method, so their work runs on the handler's thread. It
        // returns false before init has created the handler. Otherwise it returns the result of
        // Handler.sendMessage, which is false when the looper is exiting.
        MyLog.d(localLOGD, this, "sendMessage: what=" + what + ", arg1=" + arg1 + ", arg2=" + arg2);

        // Check MsgHandler.
        if (mMsgHandler == null)  return false;

        // Create message.
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = object;

        return mMsgHandler.sendMessage(msg);
    }

    /**
     * Handle camera info ready message.
     */
    protected void handleCameraInfoReady()
    {
        // Reached only through MSG_CAMERA_INFO_READY, which is posted after the controller has
        // been built.
        MyLog.d(localLOGD, this, "handleCameraInfoReady");

        // Set flag.
        mCameraInfoReady = true;
    }

    /**
     * Handle edge recording ready message.
     */
    protected void handleEdgeRecordingReady()
    {
        // The toast shows whenever the edge controller was cleared after a failed ready callback.
        // The ready flag is set either way.
        MyLog.d(localLOGD, this, "handleEdgeRecordingReady");

        // Check edge recording controller.
        if (mEdgeRecordingController == null)
        {
            // Notify to user.
            Toast.makeText(this, R.string.FailToInitialDirectory, Toast.LENGTH_LONG).show();
        }

        // Set flag.
        mEdgeRecordingReady = true;
    }

    /**
     * Handle camera info notify message.
     * @param  result Result
     */
    protected void handleCameraInfoNotify(int result)
    {
        // Success loads the saved defaults into the capabilities first, so the controller is built
        // on the restored values. It uses the application context and the surface container, and
        // registers this activity for surface events. The camera opens later, when the
        // surface-created message arrives. Failure dismisses the wait dialog and ends the
        // activity.
        MyLog.d(localLOGD, this, "handleCameraInfoNotify: result=" + result);

        switch (result)
        {
        case RESULT_CAMERA_INFO_SUCC:
            // Load device camera info.
            loadDeviceCameraInfoDefaultValue();

            // Init camera controller.
            ViewGroup container = (ViewGroup) findViewById(R.id.IDFRAMELAYOUT_SURFACE_VIEW_CONTAINER);
            mCameraController = new CameraController(getApplicationContext(), container, SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mCameraController.setDeviceCameraInfo(mDeviceCameraInfo);
            mCameraController.setOnCameraSurfaceListener(this);
            mCameraController.setPreviewFrameRate(mProfile.getVideoFrameRate(mFixMode));
            mMsgHandler.sendEmptyMessage(MSG_CAMERA_INFO_READY);
            break;

        case RESULT_CAMERA_INFO_FAIL:
            // Dismiss wait dialog.
            mWaitDialog.dismiss();

            // Prompt the user and finish this activity.
            Toast.makeText(this, R.string.FailToReceiveCameraInfo, Toast.LENGTH_LONG).show();
            // The activity cannot work without camera info, so it ends here with the toast.
            finish();
            break;

        default: break;
        }
    }

    /**
     * Handle camera preview state message.
     * @param  state State.
     */
    protected void handleCameraSurfaceNotify(int state)
    {
        MyLog.d(localLOGD, this, "handleCameraSurfaceNotify: state=" + state);

        // Surface events that arrive before the controller exists are dropped.
        if (mCameraController == null)  return;

        switch (state)
        {
        case CAMERA_SURFACE_CREATED:
            MyLog.d(localLOGD, this, "handleCameraSurfaceNotify: CAMERA_SURFACE_CREATED");
            initCamera();
            break;

        case CAMERA_SURFACE_DESTROYED:
            MyLog.d(localLOGD, this, "handleCameraSurfaceNotify: CAMERA_SURFACE_DESTROYED");
            deinitCamera();
            break;

        case CAMERA_SURFACE_CHANGED:
            MyLog.d(localLOGD, this, "handleCameraSurfaceNotify: CAMERA_SURFACE_CHANGED");
            return;
        }
    }

    /**
     * Update system time.
     */
    protected void handleUpdateSystemTime()
    {
        // Writes the current date and time in year/month/day order, then schedules the next tick
        // one second later. Each call adds a tick, and onPause removes the pending ones.
        MyLog.d(localLOGD, this, "handleUpdateSystemTime");

        TextView timeTextView = (TextView) findViewById(R.id.IDTV_SYSTEM_TIME);
        if (timeTextView != null)
        {
            String dateFormat = "yyyy/MM/dd kk:mm:ss";
            String date = DateFormat.format(dateFormat, new Date()).toString();
            timeTextView.setText(date);
        }

        // Send delayed message to update the time.
        mMsgHandler.sendEmptyMessageDelayed(MSG_UPDATE_SYSTEM_TIME, 1000);
    }

    /**
     * Update IP address.
     */
    protected void handleUpdateIPAddress()
    {
        MyLog.d(localLOGD, this, "handleUpdateIPAddress");

        TextView ipTextView = (TextView) findViewById(R.id.IDTV_IP_ADDRESS);
        // Shows mIPAddr as it is, including null after the network is lost.
        if (ipTextView != null)  ipTextView.setText(mIPAddr);
    }

    /**
     * Update resolution.
     * @param  size New size of resolution.
     */
    protected void handleUpdateResolution(MySize size)
    {
        MyLog.d(localLOGD, this, "handleUpdateResolution");

        // Show current resolution.
        TextView rsTextView = (TextView) findViewById(R.id.IDTV_RESOLUTION);
        if (rsTextView == null)  return;
        // A null size hides the label with INVISIBLE. Otherwise it is shown as width x height, for
        // example "1920 x 1080".
        if (size == null)
        {
            rsTextView.setVisibility(View.INVISIBLE);
        }
        else
        {
            rsTextView.setText(String.valueOf(size.mWidth) + " x " + String.valueOf(size.mHeight));
            rsTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Change the view animation.
     * @param  id The resource identity.
     * @param  start Start or end the animation.
     */
    protected void handleUpdateAnimation(int id, boolean start)
    {
        // Driven by MSG_UPDATE_ANIMATION, where arg1 is the view id and arg2 equal to 1 means
        // start. Starting plays the ani_fade_in animation and stopping clears any running
        // animation.
        MyLog.d(localLOGD, this, "startAnimation: id=" + id + ", start=" + start);

        View v = findViewById(id);
        if (v == null)  return;

        // Check whether start or end.
        if (start == false)
        {
            v.clearAnimation();
        }
        else
        {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ani_fade_in));
        }
    }

    /**
     * Handle message.
     * @param  msg Message.
     */
    protected void handlerMessage(Message msg)
    {
        MyLog.d(localLOGD, this, "handlerMessage");

        // Base codes are handled first. doHandlerMessage then receives every message, including
        // base codes, so a subclass can react to any of them after the base handling.
        switch (msg.what)
        {
        case MSG_CAMERA_INFO_READY: handleCameraInfoReady(); break;
        case MSG_EDGE_RECORDING_READY: handleEdgeRecordingReady(); break;
        case MSG_CAMERA_INFO_NOTIFY: handleCameraInfoNotify(msg.arg1); break;
        case MSG_CAMERA_SURFACE_NOTIFY: handleCameraSurfaceNotify(msg.arg1); break;
        case MSG_UPDATE_IP_ADDRESS: handleUpdateIPAddress(); break;
        case MSG_UPDATE_SYSTEM_TIME: handleUpdateSystemTime(); break;
        case MSG_UPDATE_RESOLUTION: handleUpdateResolution((MySize)msg.obj); break;
        case MSG_UPDATE_ANIMATION: handleUpdateAnimation(msg.arg1, (msg.arg2 == 1) ? true : false); break;
        // Closes the double-press window opened by onBackPressed.
        case MSG_BACK_KEY_AGAIN_TIMEOUT: mBackKeyPressed = false; break;

        default: break;
        }

        // Called for every message, after the switch.
        doHandlerMessage(msg);
    }

    // === Inner classes ===

    protected static class MsgHandler extends Handler
    {
        /**
         * Created in init on the thread running onCreate. The implicit Handler() constructor binds
         * it to that thread's looper, so every message handled through it runs on that thread.
         */
        private BaseCameraActivity mBaseCameraActivity = null;

        public MsgHandler(BaseCameraActivity baseCameraActivity)
        {
            MyLog.d(localLOGD, this, "MsgHandler");

            mBaseCameraActivity = baseCameraActivity;
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            MyLog.d(localLOGD, this, "handleMessage");

            // Each message is forwarded unchanged to the activity's dispatch method.
            mBaseCameraActivity.handlerMessage(msg);
        }
    }
}
