/*
 * Wraps one legacy android.hardware.Camera for live preview in a SurfaceView that it creates
 * inside a caller-supplied container, and refocuses the camera when the accelerometer reports
 * motion. A caller sets the DeviceCameraInfo, opens the camera, then starts preview. openCamera
 * arms initCameraParams, which the next startPreview runs once to push the stored CameraCapability
 * settings (frame rate, string modes, exposure, zoom) to the newly opened device. Public setters
 * check values against the camera's supported lists, commit them through setParameters and record
 * accepted values in the CameraCapability, so a later reopen or switchCamera restores them. The
 * surface callbacks register the accelerometer, and motion after a finished focus cycle makes
 * MsgHandler restart autofocus.
 */
package com.ZENDAVEL.NVR.Vcam.Camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.ZENDAVEL.common.Function.ScreenFunc;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;
import java.util.List;

/**
 * Acts as the surface callback, the autofocus callback and the accelerometer listener, so one
 * object holds all the state that the three event sources share.
 */
public class CameraController implements SurfaceHolder.Callback,
		Camera.AutoFocusCallback, SensorEventListener {
	private Context mContext = null;
	/**
	 * Rebuilt by resetSurfaceHolder, and its holder is what openCamera binds as the preview
	 * display.
	 */
	private SurfaceView mSurfaceView = null;
	private int mSurfaceType = SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS;
	private ViewGroup mSurfaceViewContainer = null;
	private SurfaceHolder mSurfaceHolder = null;
	private DeviceCameraInfo mDeviceCameraInfo = null;
	private OnCameraSurfaceListener mListener = null;
	private CameraCapability mCameraCapability = null;
	private Camera mCamera = null;
	private boolean mInitCameraParams = false;
	private Camera.PreviewCallback mPreviewCallback = null;
	/**
	 * Requested preview rate in frames per second. Zero or less means no request, so
	 * setPreviewFpsRate leaves the camera's range alone.
	 */
	private int mFrameRate = -1;
	/**
	 * True only between a startPreview and the next stopPreview. switchCamera, setPreviewSize and
	 * setDisplayOrientation use it to decide whether to restart preview.
	 */
	private boolean mPreviewStarted = false;
	/**
	 * Starts true because no surface exists until surfaceCreated has run.
	 */
	private boolean mSurfaceDestroyed = true;
	/**
	 * Holds a Surface.ROTATION_* constant returned by setCameraDisplayOrientation, not a degree
	 * value.
	 */
	private int mRotation = 0;
	/**
	 * Stays null when the device has no accelerometer. That is safe because onSensorChanged is
	 * only reached after the sensor has been registered, and registration needs the sensor.
	 */
	private MsgHandler mMsgHandler = null;
	private SensorManager mSensorManager = null;
	private Sensor mAccelSensor = null;
	private float mLastX = 0;
	private float mLastY = 0;
	private float mLastZ = 0;
	/**
	 * Set by onAutoFocus when a focus cycle finishes. It is cleared whenever a new cycle starts or
	 * the focus mode changes, so motion only triggers a refocus after a completed cycle.
	 */
	private boolean mAutoFocus = false;
	/**
	 * False until the first accelerometer reading seeds mLastX, mLastY and mLastZ.
	 */
	private boolean mInitialized = false;

	/**
	 * The message code MsgHandler uses to restart autofocus.
	 */
	private static final int MSG_RESET_AUTO_FOCUS = 256;
	/**
	 * Delay in milliseconds after the latest motion event before autofocus restarts.
	 */
	private static final int REST_AUTO_FOCUS_TIMEOUT = 250;
	private static final boolean localLOGD = false;

	/**
	 * Forwards the three SurfaceHolder events to the owner, which can use them to decide when to
	 * open or close the camera.
	 */
	public interface OnCameraSurfaceListener {
		public void onCameraSurfaceCreated();

		public void onCameraSurfaceChanged(int format, int width, int height);

		public void onCameraSurfaceDestroyed();
	}

	/**
	 * surfaceType is passed straight to SurfaceHolder.setType. The surface is built here, so the
	 * container gets a fresh SurfaceView as soon as the object exists.
	 */
	public CameraController(Context context, ViewGroup parentView,
			int surfaceType) {
		MyLog.d(localLOGD, this, "CameraController");
		mContext = context;
		mSurfaceViewContainer = parentView;
		mSurfaceType = surfaceType;
		resetSurfaceHolder();

		// init G-sensor
		mSensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager != null) {
			mAccelSensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// The handler uses the no-argument Handler constructor, which binds it to the Looper
			// of the constructing thread. That thread therefore needs a Looper when an
			// accelerometer is present.
			if (mAccelSensor != null)
				mMsgHandler = new MsgHandler(this);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		MyLog.d(localLOGD, this, "surfaceCreated");
		// The accelerometer is registered only while a surface exists, and unregistered in
		// surfaceDestroyed, or in closeCamera() when it removes this callback.
		mSurfaceDestroyed = false;
		// The listener hears about the surface before the accelerometer starts delivering events.
		if (mListener != null)
			mListener.onCameraSurfaceCreated();
		if (mSensorManager != null && mAccelSensor != null) {
			MyLog.d(localLOGD, this, "mSensorManager.registerListener");
			mSensorManager.registerListener(this, mAccelSensor,
					SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		MyLog.d(localLOGD, this, "surfaceDestroyed");
		if (mSensorManager != null && mAccelSensor != null) {
			MyLog.d(localLOGD, this, "mSensorManager.unregisterListener");
			mSensorManager.unregisterListener(this);
		}
		// Set after unregistering, so no sensor event can arrive while the flag already reports a
		// destroyed surface.
		mSurfaceDestroyed = true;
		if (mListener != null)
			mListener.onCameraSurfaceDestroyed();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		MyLog.d(localLOGD, this, "surfaceChanged: format=" + format + ", with="
				+ w + ", height=" + h);
		if (mListener != null)
			mListener.onCameraSurfaceChanged(format, w, h);
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// Runs on each finished focus cycle started by setStringParamValue or MsgHandler. success
		// is only logged, so a failed cycle still re-enables motion-triggered refocusing.
		MyLog.d(localLOGD, this,
				"onAutoFocus: FocMode=" + mCamera.getParameters().getFocusMode()
						+ ", success=" + success);
		mAutoFocus = true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		MyLog.d(localLOGD, this, "onSensorChanged");
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Seeding the last values from the first reading makes the first deltas zero, so the first
		// event after registration never triggers a refocus.
		if (mInitialized == false) {
			mLastX = x;
			mLastY = y;
			mLastZ = z;
			mInitialized = true;
		}
		float deltaX = Math.abs(mLastX - x);
		float deltaY = Math.abs(mLastY - y);
		float deltaZ = Math.abs(mLastZ - z);
		// Any single axis moving by 0.25 or more counts as motion. For example, x going from 0.10
		// to 0.40 gives deltaX 0.30 and qualifies. Removing the pending message before sending a
		// new one restarts the 250 ms wait, so the refocus runs 250 ms after the last qualifying
		// event, not once per event.
		if (mCamera != null && mAutoFocus == true
				&& (deltaX >= 0.25 || deltaY >= 0.25 || deltaZ >= 0.25)) {
			MyLog.d(localLOGD, this, "onSensorChanged");
			mMsgHandler.removeMessages(MSG_RESET_AUTO_FOCUS);
			mMsgHandler.sendEmptyMessageDelayed(MSG_RESET_AUTO_FOCUS,
					REST_AUTO_FOCUS_TIMEOUT);
		}
		// The reference values are updated on every event, so the deltas compare neighbouring
		// readings rather than movement since the last refocus.
		mLastX = x;
		mLastY = y;
		mLastZ = z;
	}

	public void setDeviceCameraInfo(DeviceCameraInfo deviceCameraInfo) {
		MyLog.d(localLOGD, this, "setDeviceCameraInfo");
		mDeviceCameraInfo = deviceCameraInfo;
	}

	public void setOnCameraSurfaceListener(OnCameraSurfaceListener listener) {
		MyLog.d(localLOGD, this, "setOnCameraSurfaceListener");
		mListener = listener;
	}

	public void setPreviewFrameRate(int frameRate) {
		MyLog.d(localLOGD, this, "setPreviewFrameRate: frameRate=" + frameRate);
		mFrameRate = frameRate;
	}

	public boolean isSurfaceDestroyed() {
		MyLog.d(localLOGD, this, "isSurfaceDestroyed");
		return mSurfaceDestroyed;
	}

	/**
	 * Removes the first SurfaceView child of the container and adds a new full-size one. The loop
	 * stops at the first match, both because only one is expected and because removing a child
	 * shifts the indexes of the rest. When there is no container, the existing mSurfaceView is
	 * reused.
	 */
	public void resetSurfaceHolder() {
		MyLog.d(localLOGD, this, "resetSurfaceHolder");
		if (mSurfaceViewContainer != null) {
			// remove old SurfaceView
			int count = mSurfaceViewContainer.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = mSurfaceViewContainer.getChildAt(i);
				if (view instanceof SurfaceView) {
					mSurfaceViewContainer.removeView(view);
					break;
				}
			}
			// create a new SurfaceView
			mSurfaceView = new SurfaceView(mContext);
			mSurfaceViewContainer.addView(mSurfaceView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.setType(mSurfaceType);
		// Registering this object is what makes surfaceCreated, surfaceChanged and
		// surfaceDestroyed arrive. closeCamera(true) is the only place that removes the
		// registration.
		mSurfaceHolder.addCallback(this);
	}

	/**
	 * Returns null while the camera is closed, even though mCameraCapability stays cached across
	 * closeCamera.
	 */
	public CameraCapability getCurrentCameraCapability() {
		MyLog.d(localLOGD, this, "getCurrentCameraCapability");
		if (mCamera == null)
			return null;
		return mCameraCapability;
	}

	public int getCurrentCameraId() {
		MyLog.d(localLOGD, this, "getCurrentCameraId");
		if (mCamera == null)
			return -1;
		return mCameraCapability.getCameraId();
	}

	public int getCurrentCameraFacing() {
		MyLog.d(localLOGD, this, "getCurrentCameraId");
		if (mCamera == null)
			return -1;
		return mCameraCapability.getCameraFacing();
	}

	/**
	 * Takes the capability from DeviceCameraInfo only on the first call, so later calls reopen the
	 * same camera until switchCamera replaces it. With no stored preview size it asks for 0x0,
	 * which matches no supported size, so the camera keeps its default size.
	 */
	public boolean openCamera() {
		MyLog.d(localLOGD, this, "openCamera");
		if (mCameraCapability == null) {
			mCameraCapability = mDeviceCameraInfo
					.getCurrentCameraCapability();
			if (mCameraCapability == null)
				return false;
		}
		MySize previewSize = mCameraCapability.getCurrentPreviewSize();
		if (previewSize == null)
			return openCamera(0, 0);
		else
			return openCamera(previewSize.mWidth, previewSize.mHeight);
	}

	/**
	 * Needs mCameraCapability to have been set by openCamera() or switchCamera. An already open
	 * camera returns true unchanged, so the requested size is ignored in that case. The result of
	 * setPreviewSize is not checked, so an unsupported size still gives a successful open at the
	 * camera's default size.
	 */
	public boolean openCamera(int width, int height) {
		MyLog.d(localLOGD, this, "openCamera: previewWidth=" + width
				+ ", previewHeight=" + height);
		if (mCamera != null)
			return true;
		try {
			mCamera = Camera.open(mCameraCapability.getCameraId());
			// init camera parameters
			mInitCameraParams = true;
			setPreviewSize(width, height);
			mCamera.setPreviewDisplay(mSurfaceHolder);
			return true;
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Releases a camera that opened but failed later. The surface callback is kept so the
		// surface stays usable for a retry.
		closeCamera(false);
		return false;
	}

	public void closeCamera() {
		MyLog.d(localLOGD, this, "closeCamera");
		closeCamera(true);
	}

	/**
	 * Passing true also detaches the surface callback and the accelerometer, which ends the
	 * controller's use of the surface. Passing false, as switchCamera and a failed open do, only
	 * releases the camera. mCameraCapability is not cleared, so a later openCamera() reuses it.
	 */
	public void closeCamera(boolean removeCallback) {
		MyLog.d(localLOGD, this, "closeCamera: removeCallback="
				+ removeCallback);
		if (removeCallback == true && mSurfaceHolder != null) {
			mSurfaceHolder.removeCallback(this);
			// surfaceDestroyed no longer comes, so the accelerometer is unregistered here.
			if (mSensorManager != null && mAccelSensor != null)
				mSensorManager.unregisterListener(this);
		}
		if (mCamera != null) {
			// Preview is stopped and its callbacks are cleared before release, so no frame
			// callback runs against a released camera.
			stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	public boolean switchCamera() {
		MyLog.d(localLOGD, this, "switchCamera");
		return switchCamera(0, 0);
	}

	/**
	 * Cycles through cameras in index order. For example, with 2 cameras and current index 1, (1 +
	 * 1) % 2 selects index 0. With one camera or none it returns false and leaves the current
	 * camera open. If the new camera fails to open, the old one is already released and no camera
	 * stays open. Preview restarts only if it was running before the switch.
	 */
	public boolean switchCamera(int width, int height) {
		MyLog.d(localLOGD, this, "switchCamera: " + width + "," + height);
		int cameraCount = mDeviceCameraInfo.getCameraCount();
		if (cameraCount <= 1)
			return false;
		boolean previewStarted = mPreviewStarted;
		closeCamera(false);
		int newCameraIndex = (mDeviceCameraInfo.getCurrentCameraIndex() + 1)
				% cameraCount;
		mDeviceCameraInfo.setCurrentCameraIndex(newCameraIndex);
		mCameraCapability = mDeviceCameraInfo.getCurrentCameraCapability();
		if (width > 0 && height > 0) {
			if (openCamera(width, height) == false)
				return false;
		} else {
			if (openCamera() == false)
				return false;
		}
		if (previewStarted == true)
			startPreview();
		return true;
	}

	public void stopPreview() {
		MyLog.d(localLOGD, this, "stopPreview");
		if (mCamera == null || mPreviewStarted == false)
			return;
		// Camera callbacks are cleared before stopping, but the stored callback is kept so that
		// startPreview attaches it again.
		Camera.PreviewCallback cb = mPreviewCallback;
		mCamera.setPreviewCallback(null);
		mCamera.setPreviewCallbackWithBuffer(null);
		mCamera.stopPreview();
		mPreviewStarted = false;
		mPreviewCallback = cb;
	}

	/**
	 * Runs stopPreview first, which does nothing if preview isn't running, so calling this twice
	 * restarts preview. Orientation is set before starting and stored settings are applied right
	 * after, and the frame callback is attached last.
	 */
	public void startPreview() {
		MyLog.d(localLOGD, this, "startPreview");
		if (mCamera == null)
			return;
		stopPreview();
		mRotation = setCameraDisplayOrientation(mContext,
				mCameraCapability.getCameraId(), mCamera);
		mCamera.startPreview();
		initCameraParams();
		if (mPreviewCallback != null)
			setPreviewCallback(mPreviewCallback);
		mPreviewStarted = true;
	}

	/**
	 * The callback is stored only when the camera accepts it. A callback set while the camera is
	 * closed is therefore not remembered.
	 */
	public boolean setPreviewCallback(Camera.PreviewCallback cb) {
		MyLog.d(localLOGD, this, "setPreviewCallback");
		if (mCamera == null)
			return false;
		try {
			mCamera.setPreviewCallback(cb);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
		mPreviewCallback = cb;
		return true;
	}

	public List<Integer> getSupportedPreviewFormats() {
		MyLog.d(localLOGD, this, "getSupportedPreviewFormats");
		if (mCamera == null)
			return null;
		Camera.Parameters params = mCamera.getParameters();
		return params.getSupportedPreviewFormats();
	}

	public int getPreviewFormat() {
		MyLog.d(localLOGD, this, "getPreviewFormat");
		if (mCamera == null)
			return -1;
		Camera.Parameters params = mCamera.getParameters();
		return params.getPreviewFormat();
	}

	/**
	 * Returns true at once if the format is already current. Otherwise it commits the format only
	 * if it appears in the supported list, and returns the result of setParameters.
	 */
	public boolean setPreviewFormat(int format) {
		MyLog.d(localLOGD, this, "setPreviewFormat: " + format);
		if (getPreviewFormat() == format)
			return true;
		List<Integer> formatList = getSupportedPreviewFormats();
		if (formatList == null)
			return false;

		for (Integer element : formatList) {
			if ((element).intValue() != format)
				continue;
			Camera.Parameters params = mCamera.getParameters();
			params.setPreviewFormat(format);
			return setParameters(params);
		}
		return false;
	}

	public List<Camera.Size> getSupportedPreviewSizes() {
		MyLog.d(localLOGD, this, "getSupportedPreviewSize");
		if (mCamera == null)
			return null;
		Camera.Parameters params = mCamera.getParameters();
		return params.getSupportedPreviewSizes();
	}

	public MySize getPreviewSize() {
		MyLog.d(localLOGD, this, "getPreviewSize");
		if (mCamera == null)
			return null;

		Camera.Parameters params = mCamera.getParameters();
		Camera.Size size = params.getPreviewSize();
		return new MySize(size.width, size.height);
	}

	/**
	 * Returns true without touching the camera or the capability when the size is already current.
	 * A size missing from the supported list, such as 0x0, returns false. A matching size is
	 * committed with preview paused if it was running, and then recorded in the capability.
	 */
	public boolean setPreviewSize(int width, int height) {
		MyLog.d(localLOGD, this, "setPreviewSize: " + width + "," + height);
		MySize currentSize = getPreviewSize();
		if (currentSize != null && currentSize.mWidth == width
				&& currentSize.mHeight == height)
			return true;

		List<Camera.Size> sizeList = getSupportedPreviewSizes();
		if (sizeList == null)
			return false;

		for (Camera.Size element : sizeList) {
			if (element.width != width || element.height != height)
				continue;
			boolean previewStarted = mPreviewStarted;
			if (previewStarted == true)
				stopPreview();
			Camera.Parameters params = mCamera.getParameters();
			params.setPreviewSize(width, height);
			// The result is not checked, so the size is recorded and true is returned even if the
			// camera rejects the commit.
			setParameters(params);
			if (previewStarted == true)
				startPreview();
			mCameraCapability.setCurrentPreviewSize(width, height);
			MyLog.d(localLOGD, this, "Succ to setPreviewSize: " + width + ","
					+ height);
			return true;
		}
		return false;
	}

	/**
	 * The getters and setters for the six string settings below all delegate to the id-based
	 * helpers, which return null or false while the camera is closed.
	 */
	public List<String> getSupportedAntibandings() {
		MyLog.d(localLOGD, this, "getSupportedAntibandings");
		return getSupportedStringParamsList(DeviceCameraInfo.ID_STRING_PARAM_ANTIBANDING);
	}

	public String getAntibanding() {
		MyLog.d(localLOGD, this, "getAntibanding");
		return getStringParamValue(DeviceCameraInfo.ID_STRING_PARAM_ANTIBANDING);
	}

	public boolean setAntibanding(String antibanding) {
		MyLog.d(localLOGD, this, "setAntibanding: antibanding=" + antibanding);
		return setStringParamValue(DeviceCameraInfo.ID_STRING_PARAM_ANTIBANDING, antibanding);
	}

	public List<String> getSupportedColorEffects() {
		MyLog.d(localLOGD, this, "getSupportedColorEffects");
		return getSupportedStringParamsList(DeviceCameraInfo.ID_STRING_PARAM_COLOR_EFFECT);
	}

	public String getColorEffect() {
		MyLog.d(localLOGD, this, "getColorEffect");
		return getStringParamValue(DeviceCameraInfo.ID_STRING_PARAM_COLOR_EFFECT);
	}

	public boolean setColorEffect(String effect) {
		MyLog.d(localLOGD, this, "setColorEffect: colorEffect=" + effect);
		return setStringParamValue(DeviceCameraInfo.ID_STRING_PARAM_COLOR_EFFECT, effect);
	}

	public List<String> getSupportedFlashModes() {
		MyLog.d(localLOGD, this, "getSupportedFlashModes");
		return getSupportedStringParamsList(DeviceCameraInfo.ID_STRING_PARAM_FLASH_MODE);
	}

	public String getFlashMode() {
		MyLog.d(localLOGD, this, "getFlashMode");
		return getStringParamValue(DeviceCameraInfo.ID_STRING_PARAM_FLASH_MODE);
	}

	public boolean setFlashMode(String flashMode) {
		MyLog.d(localLOGD, this, "setFlashMode: flashMode=" + flashMode);
		return setStringParamValue(DeviceCameraInfo.ID_STRING_PARAM_FLASH_MODE, flashMode);
	}

	public List<String> getSupportedFocusModes() {
		MyLog.d(localLOGD, this, "getSupportedFocusModes");
		return getSupportedStringParamsList(DeviceCameraInfo.ID_STRING_PARAM_FOCUS_MODE);
	}

	public String getFocusMode() {
		MyLog.d(localLOGD, this, "getFocusMode");
		return getStringParamValue(DeviceCameraInfo.ID_STRING_PARAM_FOCUS_MODE);
	}

	public boolean setFocusMode(String focusMode) {
		MyLog.d(localLOGD, this, "setFocusMode: focusMode=" + focusMode);
		return setStringParamValue(DeviceCameraInfo.ID_STRING_PARAM_FOCUS_MODE, focusMode);
	}

	public List<String> getSupportedSceneModes() {
		MyLog.d(localLOGD, this, "getSupportedSceneModes");
		return getSupportedStringParamsList(DeviceCameraInfo.ID_STRING_PARAM_SCENE_MODE);
	}

	public String getSceneMode() {
		MyLog.d(localLOGD, this, "getSceneMode");
		return getStringParamValue(DeviceCameraInfo.ID_STRING_PARAM_SCENE_MODE);
	}

	public boolean setSceneMode(String sceneMode) {
		MyLog.d(localLOGD, this, "setSceneMode: sceneMode=" + sceneMode);
		return setStringParamValue(DeviceCameraInfo.ID_STRING_PARAM_SCENE_MODE, sceneMode);
	}

	public List<String> getSupportedWhiteBalances() {
		MyLog.d(localLOGD, this, "getSupportedWhiteBalances");
		return getSupportedStringParamsList(DeviceCameraInfo.ID_STRING_PARAM_WHITE_BALANCE);
	}

	public String getWhiteBalance() {
		MyLog.d(localLOGD, this, "getWhiteBalance");
		return getStringParamValue(DeviceCameraInfo.ID_STRING_PARAM_WHITE_BALANCE);
	}

	public boolean setWhiteBalance(String whiteBalance) {
		MyLog.d(localLOGD, this, "setWhiteBalance: whiteBalance=" + whiteBalance);
		return setStringParamValue(DeviceCameraInfo.ID_STRING_PARAM_WHITE_BALANCE, whiteBalance);
	}

	/**
	 * The camera reports min and max as both 0 when exposure compensation is unsupported, so
	 * either bound being non-zero means it is supported. The getters below return 0 in the
	 * unsupported or closed case.
	 */
	public boolean isExposureCompensationSupported() {
		MyLog.d(localLOGD, this, "isExposureCompensationSupported");
		if (mCamera == null)
			return false;
		Camera.Parameters params = mCamera.getParameters();
		int max = params.getMaxExposureCompensation();
		int min = params.getMinExposureCompensation();
		return ((max != 0) || (min != 0)) ? true : false;
	}

	public int getMaxExposureCompensation() {
		MyLog.d(localLOGD, this, "getMaxExposureCompensation");
		if (isExposureCompensationSupported() == false)
			return 0;
		Camera.Parameters params = mCamera.getParameters();
		return params.getMaxExposureCompensation();
	}

	public int getMinExposureCompensation() {
		MyLog.d(localLOGD, this, "getMinExposureCompensation");
		if (isExposureCompensationSupported() == false)
			return 0;
		Camera.Parameters params = mCamera.getParameters();
		return params.getMinExposureCompensation();
	}

	public float getExposureCompensationStep() {
		MyLog.d(localLOGD, this, "getExposureCompensationStep");
		if (isExposureCompensationSupported() == false)
			return 0;
		Camera.Parameters params = mCamera.getParameters();
		return params.getExposureCompensationStep();
	}

	public int getExposureCompensation() {
		MyLog.d(localLOGD, this, "getExposureCompensation");
		if (isExposureCompensationSupported() == false)
			return 0;
		Camera.Parameters params = mCamera.getParameters();
		return params.getExposureCompensation();
	}

	/**
	 * Commits at once and records the value in the capability, unlike the deferred form used by
	 * initCameraParams.
	 */
	public boolean setExposureCompensation(int value) {
		MyLog.d(localLOGD, this, "getExposureCompensation");
		if (mCamera == null)
			return false;
		Camera.Parameters params = mCamera.getParameters();
		return setExposureCompensation(params, value, true, true);
	}

	public boolean isZoomSupported() {
		MyLog.d(localLOGD, this, "isZoomSupported");
		if (mCamera == null)
			return false;
		Camera.Parameters params = mCamera.getParameters();
		return params.isZoomSupported();
	}

	public int getMaxZoom() {
		MyLog.d(localLOGD, this, "getMaxZoom");
		if (isZoomSupported() == false)
			return 0;
		Camera.Parameters params = mCamera.getParameters();
		return params.getMaxZoom();
	}

	/**
	 * Returns null when zoom is unsupported or the camera is closed, so callers cannot tell those
	 * two cases apart here.
	 */
	public List<Integer> getZoomRatios() {
		MyLog.d(localLOGD, this, "getZoomRatios");
		if (isZoomSupported() == false)
			return null;
		Camera.Parameters params = mCamera.getParameters();
		return params.getZoomRatios();
	}

	public int getZoom() {
		MyLog.d(localLOGD, this, "getZoom");
		if (isZoomSupported() == false)
			return 0;
		Camera.Parameters params = mCamera.getParameters();
		return params.getZoom();
	}

	public boolean setZoom(int value) {
		MyLog.d(localLOGD, this, "setZoom");
		if (mCamera == null)
			return false;
		Camera.Parameters params = mCamera.getParameters();
		return setZoom(params, value, true, true);
	}

	/**
	 * Routes a DeviceCameraInfo string-parameter id to its setter. An unknown id returns false
	 * without touching the camera.
	 */
	public boolean setCameraStringParams(int paramId, final String paramValue) {
		MyLog.d(localLOGD, this, "setCameraStringParams: id=" + paramId + ", value=" + paramValue);
		boolean bret = false;
		switch (paramId) {
		case DeviceCameraInfo.ID_STRING_PARAM_ANTIBANDING: // antibanding
			bret = setAntibanding(paramValue);
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_COLOR_EFFECT: // color effect
			bret = setColorEffect(paramValue);
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_FLASH_MODE: // flash mode
			bret = setFlashMode(paramValue);
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_FOCUS_MODE: // focus mode
			bret = setFocusMode(paramValue);
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_SCENE_MODE: // scene mode
			bret = setSceneMode(paramValue);
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_WHITE_BALANCE: // white balance
			bret = setWhiteBalance(paramValue);
			break;
		}
		return bret;
	}

	/**
	 * The stopped case applies orientation with the given context. The running case restarts
	 * preview, and startPreview then recomputes orientation with the constructor's context rather
	 * than the argument.
	 */
	public void setDisplayOrientation(Context context) {
		MyLog.d(localLOGD, this, "setDisplayOrientation");
		if (context == null)
			return;
		if (mCamera == null)
			return;
		if (mPreviewStarted == false) {
			mRotation = setCameraDisplayOrientation(context,
					mCameraCapability.getCameraId(), mCamera);
		} else {
			stopPreview();
			startPreview();
		}
	}

	public int getRotation() {
		MyLog.d(localLOGD, this, "getRotation");
		return mRotation;
	}

	/**
	 * Runs only on the first startPreview after an open, because it clears the flag set in
	 * openCamera. Each stored value is written into one parameters object with commit and record
	 * both off, then committed by a single setParameters at the end. Values already stored in the
	 * capability are not written back again.
	 */
	private void initCameraParams() {
		MyLog.d(localLOGD, this, "initCameraParams");
		if (mCamera == null)
			return;

		if (mInitCameraParams == false)
			return;
		mInitCameraParams = false;

		Camera.Parameters params = mCamera.getParameters();

		// set frame rate
		setPreviewFpsRate(params);

		if (mCameraCapability.isAntibandingSupported() &&
				mCameraCapability.getCurrentAntibanding() != null)
			setStringParamValue(params, DeviceCameraInfo.ID_STRING_PARAM_ANTIBANDING,
					mCameraCapability.getCurrentAntibanding(), false, false);

		if (mCameraCapability.isColorEffectSupported() &&
				mCameraCapability.getCurrentColorEffect() != null)
			setStringParamValue(params, DeviceCameraInfo.ID_STRING_PARAM_COLOR_EFFECT,
					mCameraCapability.getCurrentColorEffect(), false, false);

		if (mCameraCapability.isFlashModeSupported() &&
				mCameraCapability.getCurrentFlashMode() != null)
			setStringParamValue(params, DeviceCameraInfo.ID_STRING_PARAM_FLASH_MODE,
					mCameraCapability.getCurrentFlashMode(), false, false);

		if (mCameraCapability.isFocusModeSupported() &&
				mCameraCapability.getCurrentFocusMode() != null)
			setStringParamValue(params, DeviceCameraInfo.ID_STRING_PARAM_FOCUS_MODE,
					mCameraCapability.getCurrentFocusMode(), false, false);

		if (mCameraCapability.isSceneModeSupported() &&
				mCameraCapability.getCurrentSceneMode() != null)
			setStringParamValue(params, DeviceCameraInfo.ID_STRING_PARAM_SCENE_MODE,
					mCameraCapability.getCurrentSceneMode(), false, false);

		if (mCameraCapability.isWhiteBalanceSupported() &&
				mCameraCapability.getCurrentWhiteBalance() != null)
			setStringParamValue(params, DeviceCameraInfo.ID_STRING_PARAM_WHITE_BALANCE,
					mCameraCapability.getCurrentWhiteBalance(), false, false);

		// Integer.MIN_VALUE means nothing is stored, so the camera keeps its default.
		if (mCameraCapability.isExposureCompensationSupported() &&
				mCameraCapability.getCurrentExposureCompensation() != Integer.MIN_VALUE)
			setExposureCompensation(params,
					mCameraCapability.getCurrentExposureCompensation(),
					false, false);

		// A negative stored zoom means none has been chosen.
		if (mCameraCapability.isZoomSupported() &&
				mCameraCapability.getCurrentZoom() >= 0)
			setZoom(params, mCameraCapability.getCurrentZoom(),
					false, false);

		setParameters(params);
	}

	/**
	 * Choose a supported fps range for mFrameRate, whose values are in thousandths of a frame per
	 * second. Pass 0 takes ranges that contain the target, preferring the highest upper bound and
	 * then the highest lower bound. Pass 1 takes ranges starting at or above the target,
	 * preferring the lowest lower bound. Pass 2 takes ranges ending at or below it, preferring the
	 * highest upper bound. A later pass runs only if the earlier ones found nothing. Example: 15
	 * fps gives 15000, and with [7500,15000], [15000,30000] and [30000,30000], pass 0 picks
	 * [15000,30000].
	 */
	private void setPreviewFpsRate(Camera.Parameters params) {
		MyLog.d(localLOGD, this, "setPreviewFpsRate");
		if (mFrameRate <= 0)
			return;
		List<int[]> fpsRangeList = params.getSupportedPreviewFpsRange();
		if (fpsRangeList == null)
			return;
		int frameRate = mFrameRate * 1000;
		int[] fpsBestFit = null;
		int tag = 0;
		do {
			for (int i = 0; i < fpsRangeList.size(); i++) {
				int[] fpsRange = fpsRangeList.get(i);
				MyLog.d(localLOGD, this, "fpsRange: " + fpsRange[0] + ", "
						+ fpsRange[1]);
				switch (tag) {
				case 0: // fpsRange[0] <= frame rate <= fpsRange[1]
					if (fpsRange[0] > frameRate
							|| fpsRange[1] < frameRate
							|| (fpsBestFit != null
							&& (fpsBestFit[1] >= fpsRange[1] && (fpsBestFit[1] != fpsRange[1] || fpsBestFit[0] >= fpsRange[0])))
							)
						break;
					fpsBestFit = fpsRange;
					break;

				case 1: // fpsRange[0] >= frame rate
					// Example: a target of 5000 with [7500,15000] and [15000,30000] finds nothing
					// in pass 0, and here picks [7500,15000] because its lower bound is the
					// smallest one above the target.
					if (frameRate <= fpsRange[0]
							&& (fpsBestFit == null
							|| (fpsBestFit[0] > fpsRange[0]) || (fpsBestFit[0] == fpsRange[0] && fpsBestFit[1] > fpsRange[1]))
							)
						fpsBestFit = fpsRange;
					break;

				case 2: // fpsRange[1] <= frame rate
					if (frameRate >= fpsRange[1]
							&& (fpsBestFit == null
							|| (fpsBestFit[1] < fpsRange[1]) || (fpsBestFit[1] == fpsRange[1] && fpsBestFit[0] < fpsRange[0]))
							)
						fpsBestFit = fpsRange;
					break;
				}
			}
			tag++;
		} while (fpsBestFit == null && tag <= 2);

		if (fpsBestFit == null)
			return;
		MyLog.d(localLOGD, this, "Set fpsRange: " + fpsBestFit[0] + ", "
				+ fpsBestFit[1]);
		params.setPreviewFpsRange(fpsBestFit[0], fpsBestFit[1]);
	}

	/**
	 * The camera throws RuntimeException on parameters it rejects. That exception becomes false
	 * here, so callers can report failure without crashing.
	 */
	private boolean setParameters(Camera.Parameters params) {
		MyLog.d(localLOGD, this, "setParameters");
		if (params == null || mCamera == null)
			return false;
		try {
			mCamera.setParameters(params);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Reads the current value and the limits from the camera's committed parameters, not from
	 * params. Returns true at once when the value is already current, without recording it. The
	 * limits are inclusive: with min -3 and max 3, a value of 4 returns false.
	 */
	private boolean setExposureCompensation(Camera.Parameters params, int value,
			boolean setParams, boolean setCapability) {
		MyLog.d(localLOGD, this, "setExposureCompensation: value=" + value +
				", updateToCamera=" + setParams + ", updateToCameraCapability=" +
				setCapability);
		if (params == null || isExposureCompensationSupported() == false)
			return false;

		int currentValue = getExposureCompensation();
		if (value == currentValue)
			return true;

		int max = getMaxExposureCompensation();
		int min = getMinExposureCompensation();
		if (value < min || value > max)
			return false;
		params.setExposureCompensation(value);
		if (setCapability == true)
			mCameraCapability.setCurrentExposureCompensation(value);
		if (setParams == true)
			return setParameters(params);
		return true;
	}

	/**
	 * Accepts 0 through getMaxZoom inclusive. For example, with a maximum of 30 a zoom of 31
	 * returns false. Unlike exposure, a zoom equal to the current one is still written and
	 * recorded.
	 */
	private boolean setZoom(Camera.Parameters params, int zoom,
			boolean setParams, boolean setCapability) {
		MyLog.d(localLOGD, this, "setZoom: zoom=" + zoom + ", updateToCamera="
				+ setParams + ", updateToCameraCapability=" + setCapability);
		if (params == null || isZoomSupported() == false)
			return false;

		int max = getMaxZoom();
		if (zoom < 0 || zoom > max)
			return false;
		params.setZoom(zoom);
		if (setCapability == true)
			mCameraCapability.setCurrentZoom(zoom);
		if (setParams == true)
			return setParameters(params);
		return true;
	}

	/**
	 * Returns null for an unknown id, and also when the camera reports no list for that setting,
	 * such as a camera without a flash.
	 */
	private List<String> getSupportedStringParamsList(int paramId) {
		MyLog.d(localLOGD, this, "getSupportedStringParamsList: id=" + paramId);
		if (mCamera == null)
			return null;
		Camera.Parameters params = mCamera.getParameters();
		List<String> retList = null;
		switch (paramId) {
		case DeviceCameraInfo.ID_STRING_PARAM_ANTIBANDING:
			retList = params.getSupportedAntibanding();
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_COLOR_EFFECT:
			retList = params.getSupportedColorEffects();
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_FLASH_MODE:
			retList = params.getSupportedFlashModes();
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_FOCUS_MODE:
			retList = params.getSupportedFocusModes();
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_SCENE_MODE:
			retList = params.getSupportedSceneModes();
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_WHITE_BALANCE:
			retList = params.getSupportedWhiteBalance();
			break;
		}

		return retList;
	}

	private String getStringParamValue(int paramId) {
		MyLog.d(localLOGD, this, "getStringParamValue: id=" + paramId);
		if (mCamera == null)
			return null;
		Camera.Parameters params = mCamera.getParameters();
		String value = null;

		switch (paramId) {
		case DeviceCameraInfo.ID_STRING_PARAM_ANTIBANDING:
			value = params.getAntibanding();
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_COLOR_EFFECT:
			value = params.getColorEffect();
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_FLASH_MODE:
			value = params.getFlashMode();
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_FOCUS_MODE:
			value = params.getFocusMode();
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_SCENE_MODE:
			value = params.getSceneMode();
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_WHITE_BALANCE:
			value = params.getWhiteBalance();
			break;
		}

		return value;
	}

	private boolean setStringParamValue(int paramId, final String paramValue) {
		MyLog.d(localLOGD, this, "setStringParamValue: id=" + paramId +
				", value=" + paramValue);
		if (mCamera == null)
			return false;
		Camera.Parameters params = mCamera.getParameters();
		return setStringParamValue(params, paramId, paramValue, true, true);
	}

	/**
	 * A value is applied only if it is non-empty and listed as supported for paramId. It is
	 * written into params, recorded in the capability when setCapability is true, and committed
	 * when setParams is true.
	 */
	private boolean setStringParamValue(Camera.Parameters params, int paramId,
			final String paramValue, boolean setParams, boolean setCapability) {
		MyLog.d(localLOGD, this, "setStringParamValue: id=" + paramId +
				", value=" + paramValue + ", updateToCamera=" + setParams +
				", updateToCameraCapability=" + setCapability);
		if (mCamera == null || params == null)
			return false;
		if (paramValue == null || paramValue.length() <= 0)
			return false;

		List<String> paramList = getSupportedStringParamsList(paramId);
		if (paramList == null || paramList.contains(paramValue) == false)
			return false;

		boolean bret = true;
		switch (paramId) {
		case DeviceCameraInfo.ID_STRING_PARAM_ANTIBANDING:
			params.setAntibanding(paramValue);
			if (setCapability == true)
				mCameraCapability.setCurrentAntibanding(paramValue);
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_COLOR_EFFECT:
			params.setColorEffect(paramValue);
			if (setCapability == true)
				mCameraCapability.setCurrentColorEffect(paramValue);
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_FLASH_MODE:
			params.setFlashMode(paramValue);
			if (setCapability == true)
				mCameraCapability.setCurrentFlashMode(paramValue);
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_FOCUS_MODE:
			// Any focus mode change cancels the running cycle and clears mAutoFocus. Motion
			// refocusing therefore stops unless the new mode is auto or macro, in which case a new
			// cycle starts and onAutoFocus re-enables it.
			mAutoFocus = false;
			mCamera.cancelAutoFocus();
			params.setFocusMode(paramValue);
			if (Camera.Parameters.FOCUS_MODE_AUTO.contentEquals(paramValue) == true
					|| Camera.Parameters.FOCUS_MODE_MACRO.contentEquals(paramValue) == true) {
				// The mode is committed before the cycle starts, so committing it cannot cancel
				// the cycle.
				setParameters(params);
				mCamera.autoFocus(this);
			}
			if (setCapability == true)
				mCameraCapability.setCurrentFocusMode(paramValue);
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_SCENE_MODE:
			params.setSceneMode(paramValue);
			if (setCapability == true)
				mCameraCapability.setCurrentSceneMode(paramValue);
			break;

		case DeviceCameraInfo.ID_STRING_PARAM_WHITE_BALANCE:
			params.setWhiteBalance(paramValue);
			if (setCapability == true)
				mCameraCapability.setCurrentWhiteBalance(paramValue);
			break;

		default:
			bret = false;
			break;
		}

		// When setParams is false the caller owns params and is expected to commit it later, as
		// initCameraParams does.
		if (bret && setParams == true)
			bret = setParameters(params);
		return bret;
	}

	/**
	 * Sets the preview orientation from the screen rotation and the sensor mounting angle. Example
	 * for a back camera mounted at 90 on a screen at ROTATION_90: (90 - 90 + 360) % 360 = 0. For a
	 * front camera mounted at 270 on a screen at 0, (270 + 0) % 360 = 270 is subtracted from 360
	 * to give 90, which undoes the mirroring. Invalid arguments return 0 without touching the
	 * camera.
	 */
	public static int setCameraDisplayOrientation(Context context, int cameraId, Camera camera) {
		if (context == null
				|| cameraId < 0 || cameraId > Camera.getNumberOfCameras()
				|| camera == null)
			return 0;

		int degrees = 0;
		switch (ScreenFunc.getScreenRotation(context)) {
		case Surface.ROTATION_0: degrees = 0; break;
		case Surface.ROTATION_90: degrees = 90;break;
		case Surface.ROTATION_180: degrees = 180;break;
	    case Surface.ROTATION_270: degrees = 270;break;
		}

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);

		int result = 0;
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			result = (cameraInfo.orientation - degrees + 360) % 360;
		}
		else {
			result = ((cameraInfo.orientation + degrees) % 360);
			result = (360 - result) % 360;
		}

		camera.setDisplayOrientation(result);

		// The returned rotation uses the back-camera formula for both facings and is mapped to a
		// Surface.ROTATION_* constant. For the front-camera example above, (270 - 0 + 360) % 360 =
		// 270 gives ROTATION_270.
		degrees = (cameraInfo.orientation - degrees + 360) % 360;
		switch (degrees) {
		case 0: return Surface.ROTATION_0;
		case 90: return Surface.ROTATION_90;
		case 180: return Surface.ROTATION_180;
		case 270: return Surface.ROTATION_270;
		}
		return 0;
	}

	/**
	 * Static, with an explicit reference to the controller, so that queued messages act on the
	 * controller's camera and focus state from the handler's thread.
	 */
	private static class MsgHandler extends Handler {
		private CameraController mCameraController = null;

		public MsgHandler(CameraController cameraController) {
			super();
			mCameraController = cameraController;
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Clears mAutoFocus before restarting the cycle, so motion events during the new cycle
			// do not queue another reset until onAutoFocus sets it again. Exceptions from the
			// camera are caught so a busy or released camera does not crash the handler thread.
			case MSG_RESET_AUTO_FOCUS:
				try {
					if (mCameraController != null
							&& mCameraController.mCamera != null) {
						mCameraController.mAutoFocus = false;
						mCameraController.mCamera.cancelAutoFocus();
						mCameraController.mCamera
								.autoFocus(mCameraController);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
}
