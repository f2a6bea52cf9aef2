/*
 * Keeps the app's settings in one private SharedPreferences file and is the only place in this
 * document that builds their storage keys. Every getter reads the shared store with a default, so
 * an unset value never fails. Every setter only stages a change in this instance's editor, and
 * nothing is stored until commit() runs. Per-mode keys get a suffix from modeKey, and per-camera
 * keys get a further camera-id suffix from cameraKey. The index settings store a list position,
 * and the matching value getter maps that position through a fixed table, falling back to a
 * default when the stored index is out of range.
 */
package com.ZENDAVEL.NVR.Vcam.Data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ZENDAVEL.NVR.Vcam.Camera.MySize;
import com.ZENDAVEL.common.Function.CommonFunc;
import com.ZENDAVEL.common.Log.MyLog;

/**
 * The app's settings, kept in SharedPreferences. Getters read the shared store, so every instance
 * sees what any instance has committed; setters are held in this instance's editor until commit.
 * Per-mode values (fixMode true = IP camera, false = action camera) are stored apart, and camera
 * values also per camera id.
 */
public class VcamProfile {
	/**
	 * Passed as the first argument of every MyLog.d call in this class.
	 */
	private static final boolean localLOGD = false;

	/**
	 * Name of the preferences file: changing it starts every user from defaults, because values
	 * already stored are no longer found.
	 */
	private static final String PREFS_NAME = "VcamProfile";

	/**
	 * The key strings are the stored names, so renaming one orphans its stored value. Most are
	 * used only with the suffixes from modeKey or cameraKey, never bare.
	 */
	private static final String KEY_FIRST_RUN = "FirstRun";
	private static final String KEY_SETUP_WIZARD_FINISHED = "SetupWizardFinished";
	private static final String KEY_WEB_SERVER_PORT_NUM = "WebServerPortNum";
	private static final String KEY_WEB_SERVER_USER_NAME = "WebServerUserName";
	private static final String KEY_WEB_SERVER_PASSWORD = "WebServerPassword";
	private static final String KEY_NVR_SERVER_NAME = "NVRServerName";
	private static final String KEY_NVR_SERVER_IP_ADDR = "NVRServerIPAddr";
	private static final String KEY_NVR_SERVER_PORT_NUM = "NVRServerPortNum";
	private static final String KEY_NVR_SERVER_USER_NAME = "NVRServerUserName";
	private static final String KEY_NVR_SERVER_PASSWORD = "NVRServerPassword";
	private static final String KEY_NVR_SERVER_CHANNEL_NAME = "NVRServerChannelName";
	private static final String KEY_WIFI_ONLY = "WiFiOnly";
	private static final String KEY_GPS = "GPS";
	private static final String KEY_EDGE_RECORDING = "EdgeRecording";
	private static final String KEY_AUDIO = "Audio";
	private static final String KEY_DIRECTORY = "Directory";
	private static final String KEY_VIDEO_FRAME_RATE_INDEX = "VideoFrameRateIndex";
	private static final String KEY_VIDEO_BIT_RATE_INDEX = "VideoBitRateIndex";
	private static final String KEY_VIDEO_STREAMING_TYPE_INDEX = "VideoStreamingTypeIndex";
	private static final String KEY_OVERWRITE_FREE_SPACE_PERCENTAGE_INDEX = "OverwriteFreeSpacePercentageIndex";
	private static final String KEY_SCREEN_ROTATION_INDEX = "ScreenRotationIndex";
	private static final String KEY_PREVIEW_SIZE = "PreviewSize";
	private static final String KEY_ANTIBANDING = "Antibanding";
	private static final String KEY_COLOR_EFFECT = "ColorEffect";
	private static final String KEY_FLASH_MODE = "FlashMode";
	private static final String KEY_FOCUS_MODE = "FocusMode";
	private static final String KEY_SCENE_MODE = "SceneMode";
	private static final String KEY_WHITE_BALANCE = "WhiteBalance";
	private static final String KEY_EXPOSURE_COMPENSATION = "ExposureCompensation";
	private static final String KEY_ZOOM = "Zoom";

	/** Values in the order of R.array.VideoFrameRateNames, in fps. */
	private static final int[] VIDEO_FRAME_RATES = {5, 10, 15, 20, 25, 30};
	/**
	 * Index 2 selects 15 fps when nothing is stored or the stored index is out of range.
	 */
	private static final int DEFAULT_VIDEO_FRAME_RATE_INDEX = 2;
	/** Values in the order of R.array.VideoBitRateNames, in bit/s. */
	private static final int[] VIDEO_BIT_RATES = {262144, 524288, 1048576, 2097152, 4194304};
	/**
	 * Index 2 selects 1048576 bit/s by default.
	 */
	private static final int DEFAULT_VIDEO_BIT_RATE_INDEX = 2;
	/** Values in the order of R.array.VideoStreamingTypeNames: the index is the type. */
	private static final int[] VIDEO_STREAMING_TYPES = {VcamPredefine.VIDEO_STREAMING_TYPE_MJPEG, VcamPredefine.VIDEO_STREAMING_TYPE_H264};
	/**
	 * Index 0 selects MJPEG by default.
	 */
	private static final int DEFAULT_VIDEO_STREAMING_TYPE_INDEX = 0;
	/** Values in the order of R.array.OverwriteFreeSpacePercentageNames, in percent. */
	private static final int[] OVERWRITE_FREE_SPACE_PERCENTAGES = {5, 10, 15, 20, 25, 30};
	/**
	 * Index 1 selects 10 percent by default.
	 */
	private static final int DEFAULT_OVERWRITE_FREE_SPACE_PERCENTAGE_INDEX = 1;
	/** The values of R.array.ScreenRotationValues, which the caller stores as the "index". */
	private static final int[] SCREEN_ROTATIONS = {VcamPredefine.SCREEN_ROTATION_CLOCKWISE, VcamPredefine.SCREEN_ROTATION_COUNTERCLOCKWISE};
	/**
	 * Index 0 selects clockwise rotation by default.
	 */
	private static final int DEFAULT_SCREEN_ROTATION_INDEX = 0;

	/**
	 * The default is kept in the stored string form, so getPreviewSize can use it both as the
	 * getString default and as its fallback when parsing fails.
	 */
	private static final String DEFAULT_PREVIEW_SIZE = MySize.makeSize(640, 480);

	/**
	 * Shared by every instance using the same file name, so reads see any instance's committed
	 * writes.
	 */
	private final SharedPreferences mPrefs;
	/**
	 * One editor per instance: changes staged here are invisible to the getters, even on this
	 * instance, until commit(), and another instance's commit does not write them.
	 */
	private final SharedPreferences.Editor mEditor;

	public VcamProfile(Context context) {
		MyLog.d(localLOGD, this, "VcamProfile");

		// MODE_PRIVATE limits the file to this app.
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mEditor = mPrefs.edit();
	}

	/**
	 * Writes every change made through this instance's setters.
	 */
	public boolean commit() {
		MyLog.d(localLOGD, this, "commit");
		// Writes the staged changes synchronously and returns false if the write to storage fails.
		return mEditor.commit();
	}

	private static String modeKey(String key, boolean fixMode) {
		// For example, modeKey("WiFiOnly", true) gives "WiFiOnly_IPCamera" and modeKey("WiFiOnly",
		// false) gives "WiFiOnly_ActionCamera", so the two modes never share a value.
		return key + (fixMode ? "_IPCamera" : "_ActionCamera");
	}

	private static String cameraKey(String key, boolean fixMode, int cameraId) {
		// For example, cameraKey("Zoom", false, 1) gives "Zoom_ActionCamera_1", so each camera id
		// in each mode has its own value.
		return modeKey(key, fixMode) + "_" + cameraId;
	}

	/**
	 * The value at index in table, or the one at defaultIndex when index is out of range.
	 */
	private static int valueOf(int[] table, int index, int defaultIndex) {
		// defaultIndex must itself be in range, or this throws. Example: VIDEO_FRAME_RATES with
		// index 7 (or -1) and default 2 returns table[2] = 15.
		return (index >= 0 && index < table.length) ? table[index] : table[defaultIndex];
	}

	// === Global ===

	public boolean isFirstRun() {
		// True until enableFirstRun(false) has been committed.
		return mPrefs.getBoolean(KEY_FIRST_RUN, true);
	}

	public void enableFirstRun(boolean enable) {
		mEditor.putBoolean(KEY_FIRST_RUN, enable);
	}

	public boolean isSetupWizardFinished(boolean fixMode) {
		// Tracked per mode, so finishing the wizard in one mode leaves the other mode unfinished
		// (false).
		return mPrefs.getBoolean(modeKey(KEY_SETUP_WIZARD_FINISHED, fixMode), false);
	}

	public void enableSetupWizardFinished(boolean fixMode, boolean enable) {
		mEditor.putBoolean(modeKey(KEY_SETUP_WIZARD_FINISHED, fixMode), enable);
	}

	// === Web server (IP camera) ===

	public int getWebServerPortNum() {
		// Falls back to VcamPredefine's default port until a port is committed.
		return mPrefs.getInt(KEY_WEB_SERVER_PORT_NUM, VcamPredefine.DEFAULT_WEB_SERVER_PORT_NUMBER);
	}

	public void setWebServerPortNum(int portNum) {
		mEditor.putInt(KEY_WEB_SERVER_PORT_NUM, portNum);
	}

	public String getWebServerUserName() {
		// Null when never set; the same holds for the other string getters here that default to
		// null.
		return mPrefs.getString(KEY_WEB_SERVER_USER_NAME, null);
	}

	public void setWebServerUserName(String userName) {
		mEditor.putString(KEY_WEB_SERVER_USER_NAME, userName);
	}

	public String getWebServerPassword() {
		return mPrefs.getString(KEY_WEB_SERVER_PASSWORD, null);
	}

	public void setWebServerPassword(String password) {
		mEditor.putString(KEY_WEB_SERVER_PASSWORD, password);
	}

	// === NVR server (action camera) ===

	public String getNVRServerName() {
		return mPrefs.getString(KEY_NVR_SERVER_NAME, null);
	}

	public void setNVRServerName(String name) {
		mEditor.putString(KEY_NVR_SERVER_NAME, name);
	}

	public String getNVRServerIPAddr() {
		return mPrefs.getString(KEY_NVR_SERVER_IP_ADDR, null);
	}

	public void setNVRServerIPAddr(String ipAddr) {
		mEditor.putString(KEY_NVR_SERVER_IP_ADDR, ipAddr);
	}

	public int getNVRServerPortNum() {
		return mPrefs.getInt(KEY_NVR_SERVER_PORT_NUM, VcamPredefine.DEFAULT_NVR_SERVER_PORT_NUMBER);
	}

	public void setNVRServerPortNum(int portNum) {
		mEditor.putInt(KEY_NVR_SERVER_PORT_NUM, portNum);
	}

	public String getNVRServerUserName() {
		return mPrefs.getString(KEY_NVR_SERVER_USER_NAME, null);
	}

	public void setNVRServerUserName(String userName) {
		mEditor.putString(KEY_NVR_SERVER_USER_NAME, userName);
	}

	public String getNVRServerPassword() {
		return mPrefs.getString(KEY_NVR_SERVER_PASSWORD, null);
	}

	public void setNVRServerPassword(String password) {
		mEditor.putString(KEY_NVR_SERVER_PASSWORD, password);
	}

	public String getNVRServerChannelName() {
		return mPrefs.getString(KEY_NVR_SERVER_CHANNEL_NAME, null);
	}

	public void setNVRServerChannelName(String channelName) {
		mEditor.putString(KEY_NVR_SERVER_CHANNEL_NAME, channelName);
	}

	// === Per-mode switches (default: Wi-Fi only off, GPS off, edge recording off, audio on) ===

	public boolean isWiFiOnlyEnabled(boolean fixMode) {
		// False until enabled and committed for that mode.
		return mPrefs.getBoolean(modeKey(KEY_WIFI_ONLY, fixMode), false);
	}

	public void enableWiFiOnly(boolean fixMode, boolean enable) {
		mEditor.putBoolean(modeKey(KEY_WIFI_ONLY, fixMode), enable);
	}

	public boolean isGPSEnabled(boolean fixMode) {
		return mPrefs.getBoolean(modeKey(KEY_GPS, fixMode), false);
	}

	public void enableGPS(boolean fixMode, boolean enable) {
		mEditor.putBoolean(modeKey(KEY_GPS, fixMode), enable);
	}

	public boolean isEdgeRecordingEnabled(boolean fixMode) {
		return mPrefs.getBoolean(modeKey(KEY_EDGE_RECORDING, fixMode), false);
	}

	public void enableEdgeRecording(boolean fixMode, boolean enable) {
		mEditor.putBoolean(modeKey(KEY_EDGE_RECORDING, fixMode), enable);
	}

	public boolean isAudioEnabled(boolean fixMode) {
		// The only switch here that defaults to true.
		return mPrefs.getBoolean(modeKey(KEY_AUDIO, fixMode), true);
	}

	public void enableAudio(boolean fixMode, boolean enable) {
		mEditor.putBoolean(modeKey(KEY_AUDIO, fixMode), enable);
	}

	/**
	 * The folder under which recordings go; external storage until one is chosen.
	 */
	public String getDirectory(boolean fixMode) {
		// The external-storage default is worked out again on every call and is never written
		// back.
		return mPrefs.getString(modeKey(KEY_DIRECTORY, fixMode), CommonFunc.getExternalStorageDirectory());
	}

	public void setDirectory(boolean fixMode, String directory) {
		mEditor.putString(modeKey(KEY_DIRECTORY, fixMode), directory);
	}

	// === Index <-> value settings ===

	public int getVideoFrameRateIndex(boolean fixMode) {
		// Returns the raw stored index, which may be out of range; only getVideoFrameRate checks
		// it.
		return mPrefs.getInt(modeKey(KEY_VIDEO_FRAME_RATE_INDEX, fixMode), DEFAULT_VIDEO_FRAME_RATE_INDEX);
	}

	public void setVideoFrameRateIndex(boolean fixMode, int index) {
		mEditor.putInt(modeKey(KEY_VIDEO_FRAME_RATE_INDEX, fixMode), index);
	}

	/** Frames per second. */
	public int getVideoFrameRate(boolean fixMode) {
		// Example: a stored index of 4 gives 25 fps, and a stored index of 9 falls back to index
		// 2, giving 15 fps.
		return valueOf(VIDEO_FRAME_RATES, getVideoFrameRateIndex(fixMode), DEFAULT_VIDEO_FRAME_RATE_INDEX);
	}

	public int getVideoBitRateIndex(boolean fixMode) {
		return mPrefs.getInt(modeKey(KEY_VIDEO_BIT_RATE_INDEX, fixMode), DEFAULT_VIDEO_BIT_RATE_INDEX);
	}

	public void setVideoBitRateIndex(boolean fixMode, int index) {
		mEditor.putInt(modeKey(KEY_VIDEO_BIT_RATE_INDEX, fixMode), index);
	}

	/** Bits per second. */
	public int getVideoBitRate(boolean fixMode) {
		// Example: index 0 gives 262144 bit/s, and index 4 gives 4194304 bit/s.
		return valueOf(VIDEO_BIT_RATES, getVideoBitRateIndex(fixMode), DEFAULT_VIDEO_BIT_RATE_INDEX);
	}

	public int getVideoStreamingTypeIndex(boolean fixMode) {
		return mPrefs.getInt(modeKey(KEY_VIDEO_STREAMING_TYPE_INDEX, fixMode), DEFAULT_VIDEO_STREAMING_TYPE_INDEX);
	}

	public void setVideoStreamingTypeIndex(boolean fixMode, int index) {
		mEditor.putInt(modeKey(KEY_VIDEO_STREAMING_TYPE_INDEX, fixMode), index);
	}

	/** VcamPredefine.VIDEO_STREAMING_TYPE_MJPEG (0) or VIDEO_STREAMING_TYPE_H264 (1). */
	public int getVideoStreamingType(boolean fixMode) {
		// Example: a stored index of 1 gives VIDEO_STREAMING_TYPE_H264, and an out-of-range index
		// gives MJPEG.
		return valueOf(VIDEO_STREAMING_TYPES, getVideoStreamingTypeIndex(fixMode), DEFAULT_VIDEO_STREAMING_TYPE_INDEX);
	}

	public int getOverwriteFreeSpacePercentageIndex(boolean fixMode) {
		return mPrefs.getInt(modeKey(KEY_OVERWRITE_FREE_SPACE_PERCENTAGE_INDEX, fixMode), DEFAULT_OVERWRITE_FREE_SPACE_PERCENTAGE_INDEX);
	}

	public void setOverwriteFreeSpacePercentageIndex(boolean fixMode, int index) {
		mEditor.putInt(modeKey(KEY_OVERWRITE_FREE_SPACE_PERCENTAGE_INDEX, fixMode), index);
	}

	/** Percent of the volume to keep free. */
	public int getOverwriteFreeSpacePercentage(boolean fixMode) {
		// Example: index 3 gives 20 percent, and an out-of-range index gives 10 percent.
		return valueOf(OVERWRITE_FREE_SPACE_PERCENTAGES, getOverwriteFreeSpacePercentageIndex(fixMode), DEFAULT_OVERWRITE_FREE_SPACE_PERCENTAGE_INDEX);
	}

	/**
	 * The caller stores the R.array.ScreenRotationValues entry here and preselects its dialog row
	 * with it, which works because those values are {0, 1}.
	 */
	public int getScreenRotationIndex(boolean fixMode) {
		return mPrefs.getInt(modeKey(KEY_SCREEN_ROTATION_INDEX, fixMode), DEFAULT_SCREEN_ROTATION_INDEX);
	}

	public void setScreenRotationIndex(boolean fixMode, int index) {
		mEditor.putInt(modeKey(KEY_SCREEN_ROTATION_INDEX, fixMode), index);
	}

	/** VcamPredefine.SCREEN_ROTATION_CLOCKWISE (0) or SCREEN_ROTATION_COUNTERCLOCKWISE (1). */
	public int getScreenRotation(boolean fixMode) {
		// A stored value outside 0..1 falls back to SCREEN_ROTATION_CLOCKWISE.
		return valueOf(SCREEN_ROTATIONS, getScreenRotationIndex(fixMode), DEFAULT_SCREEN_ROTATION_INDEX);
	}

	// === Per-camera settings ===

	/**
	 * Never null: 640x480 until a size is stored.
	 */
	public MySize getPreviewSize(boolean fixMode, int cameraId) {
		// The default string is used when no size is stored. If the stored string does not parse
		// (parseSize yields null), the default string is parsed instead.
		MySize size = MySize.parseSize(mPrefs.getString(cameraKey(KEY_PREVIEW_SIZE, fixMode, cameraId), DEFAULT_PREVIEW_SIZE));
		return (size != null) ? size : MySize.parseSize(DEFAULT_PREVIEW_SIZE);
	}

	/**
	 * A null size removes the stored one.
	 */
	public void setPreviewSize(boolean fixMode, int cameraId, MySize size) {
		// Stores the string form built by makeSize, the same form that getPreviewSize parses.
		mEditor.putString(cameraKey(KEY_PREVIEW_SIZE, fixMode, cameraId), (size != null) ? size.makeSize() : null);
	}

	public String getAntibanding(boolean fixMode, int cameraId) {
		// Null means nothing is stored for this camera and mode; the same holds for the other
		// per-camera string settings below.
		return mPrefs.getString(cameraKey(KEY_ANTIBANDING, fixMode, cameraId), null);
	}

	public void setAntibanding(boolean fixMode, int cameraId, String antibanding) {
		mEditor.putString(cameraKey(KEY_ANTIBANDING, fixMode, cameraId), antibanding);
	}

	public String getColorEffect(boolean fixMode, int cameraId) {
		return mPrefs.getString(cameraKey(KEY_COLOR_EFFECT, fixMode, cameraId), null);
	}

	public void setColorEffect(boolean fixMode, int cameraId, String colorEffect) {
		mEditor.putString(cameraKey(KEY_COLOR_EFFECT, fixMode, cameraId), colorEffect);
	}

	public String getFlashMode(boolean fixMode, int cameraId) {
		return mPrefs.getString(cameraKey(KEY_FLASH_MODE, fixMode, cameraId), null);
	}

	public void setFlashMode(boolean fixMode, int cameraId, String flashMode) {
		mEditor.putString(cameraKey(KEY_FLASH_MODE, fixMode, cameraId), flashMode);
	}

	public String getFocusMode(boolean fixMode, int cameraId) {
		return mPrefs.getString(cameraKey(KEY_FOCUS_MODE, fixMode, cameraId), null);
	}

	public void setFocusMode(boolean fixMode, int cameraId, String focusMode) {
		mEditor.putString(cameraKey(KEY_FOCUS_MODE, fixMode, cameraId), focusMode);
	}

	public String getSceneMode(boolean fixMode, int cameraId) {
		return mPrefs.getString(cameraKey(KEY_SCENE_MODE, fixMode, cameraId), null);
	}

	public void setSceneMode(boolean fixMode, int cameraId, String sceneMode) {
		mEditor.putString(cameraKey(KEY_SCENE_MODE, fixMode, cameraId), sceneMode);
	}

	public String getWhiteBalance(boolean fixMode, int cameraId) {
		return mPrefs.getString(cameraKey(KEY_WHITE_BALANCE, fixMode, cameraId), null);
	}

	public void setWhiteBalance(boolean fixMode, int cameraId, String whiteBalance) {
		mEditor.putString(cameraKey(KEY_WHITE_BALANCE, fixMode, cameraId), whiteBalance);
	}

	public int getExposureCompensation(boolean fixMode, int cameraId) {
		// Defaults to 0 when nothing is stored for this camera and mode.
		return mPrefs.getInt(cameraKey(KEY_EXPOSURE_COMPENSATION, fixMode, cameraId), 0);
	}

	public void setExposureCompensation(boolean fixMode, int cameraId, int exposureCompensation) {
		mEditor.putInt(cameraKey(KEY_EXPOSURE_COMPENSATION, fixMode, cameraId), exposureCompensation);
	}

	/** A zoom-ratio index, 0 = no zoom. */
	public int getZoom(boolean fixMode, int cameraId) {
		return mPrefs.getInt(cameraKey(KEY_ZOOM, fixMode, cameraId), 0);
	}

	public void setZoom(boolean fixMode, int cameraId, int zoom) {
		mEditor.putInt(cameraKey(KEY_ZOOM, fixMode, cameraId), zoom);
	}
}
