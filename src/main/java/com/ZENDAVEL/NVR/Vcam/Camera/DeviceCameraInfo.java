/*
 * Collects the capabilities of each camera on the device that can be opened, using the
 * android.hardware.Camera API. acquire schedules the work on a Handler, then for each camera id
 * opens the camera, reads its CameraInfo and Parameters, turns them into a CameraCapability
 * through parseCameraParams and its helpers, releases it and appends the result; after all ids the
 * listener receives the filled object. The helpers keep an option only if values survive filtering
 * and still leave more than one choice. Afterwards callers read capabilities by list index and
 * track one index as the current camera.
 */
package com.ZENDAVEL.NVR.Vcam.Camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;

import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Log.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide the ability to get all the feature for camera of phone device.
 */
public class DeviceCameraInfo {

    public static final boolean localLOGD = false;

    /**
     * Used only to read the preview-resolution string array from resources.
     */
    private Context mContext = null;

    /**
     * Filled in camera-id order by acquire, one entry per camera that opened; an id that fails to
     * open leaves no gap, so list index and camera id can differ.
     */
    private List<CameraCapability> mCameraCapabilityList = null;

    /**
     * Index into mCameraCapabilityList, not a camera id; it starts at 0 even when the list is
     * empty.
     */
    private int mCurCameraIndex = 0;

    /**
     * Selectors for parseCameraStringParams; one value picks the device getter, the accepted
     * constant set and the CameraCapability setter in its three switches.
     */
    public static final int ID_STRING_PARAM_ANTIBANDING = 0;
    public static final int ID_STRING_PARAM_COLOR_EFFECT = 1;
    public static final int ID_STRING_PARAM_FLASH_MODE = 2;
    public static final int ID_STRING_PARAM_FOCUS_MODE = 3;
    public static final int ID_STRING_PARAM_SCENE_MODE = 4;
    public static final int ID_STRING_PARAM_WHITE_BALANCE = 5;

    //////////////////////////////////////////////////////////////////////////////
    // public interface OnDeviceCameraInfoListener
    //////////////////////////////////////////////////////////////////////////////
    public interface OnDeviceCameraInfoListener {
        /**
         * Called once, on the thread of the Handler created in acquire, after every camera id has
         * been tried.
         */
        public void onFinishToAcquireDeviceCameraInfo(DeviceCameraInfo deviceCameraInfo);
    }

    //////////////////////////////////////////////////////////////////////////////
    public DeviceCameraInfo(Context context) {
        MyLog.d(localLOGD, this, "DeviceCameraInfo");

        mContext = context;
        // The list starts empty, so getCameraCount is 0 until acquire's task has run.
        mCameraCapabilityList = new ArrayList<CameraCapability>();
    }

    //////////////////////////////////////////////////////////////////////////////
    // our public method
    //////////////////////////////////////////////////////////////////////////////
    public static boolean acquire(Context context,
                                  final OnDeviceCameraInfoListener deviceCameraInfoListener) {
        // Without a listener the result could not be delivered, so nothing is scheduled; true
        // means only that the task was posted, not that any camera was read.
        if (deviceCameraInfoListener == null) {
            return false;
        }

        final DeviceCameraInfo deviceCameraInfo = new DeviceCameraInfo(context);

        // new Handler() binds to the calling thread's Looper, so acquire must be called from a
        // thread that has one; the camera work and the listener call run on that thread after a
        // 100 ms delay.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Camera.Parameters cameraParams = null;
                Camera.CameraInfo cameraInfo = null;
                CameraCapability cameraCapability = null;

                int cameraCount = Camera.getNumberOfCameras();

                // Ids run from 0 to getNumberOfCameras() - 1; each camera is opened, read and
                // released before the next, so only one is held at a time.
                for (int i = 0; i < cameraCount; i++) {
                    Camera camera = null;
                    try {
                        camera = Camera.open(i);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        camera = null;
                    }
                    if (camera == null) {
                        // skip a camera that failed to open
                        continue;
                    }

                    cameraInfo = new Camera.CameraInfo();
                    // Facing comes from CameraInfo, read while the camera is still open alongside
                    // its Parameters.
                    Camera.getCameraInfo(i, cameraInfo);

                    cameraParams = camera.getParameters();

                    cameraCapability = deviceCameraInfo.parseCameraParams(i, cameraInfo, cameraParams);

                    deviceCameraInfo.add(cameraCapability);

                    // Releasing here frees the camera before the next id is opened.
                    camera.release();
                    camera = null;
                }

                // Runs even if no camera opened, in which case the object holds zero capabilities.
                deviceCameraInfoListener.onFinishToAcquireDeviceCameraInfo(deviceCameraInfo);
            }
        }, 100);

        return true;
    }

    //////////////////////////////////////////////////////////////////////////////
    private CameraCapability parseCameraParams(int cameraId,
                                               Camera.CameraInfo cameraInfo,
                                               Camera.Parameters cameraParams) {
        // Starts with every option unsupported; each helper sets a list only when enough values
        // survive, so a skipped option stays unsupported.
        CameraCapability cameraCapability = new CameraCapability();

        cameraCapability.setCameraId(cameraId);
        cameraCapability.setCameraFacing(cameraInfo.facing);

        parseCameraPreviewSizeParams(cameraParams, cameraCapability);
        parseCameraAntibandingParams(cameraParams, cameraCapability);
        parseCameraColorEffectParams(cameraParams, cameraCapability);
        parseCameraFlashModeParams(cameraParams, cameraCapability);
        parseCameraFocusModeParams(cameraParams, cameraCapability);
        parseCameraSceneModeParams(cameraParams, cameraCapability);
        parseCameraWhiteBalanceParams(cameraParams, cameraCapability);

        // The compensation range is copied as reported; a 0..0 range makes CameraCapability report
        // the feature as unsupported.
        cameraCapability.setMaxExposureCompensation(cameraParams.getMaxExposureCompensation());
        cameraCapability.setMinExposureCompensation(cameraParams.getMinExposureCompensation());
        cameraCapability.setStepExposureCompensation(cameraParams.getExposureCompensationStep());

        // Zoom is recorded only when the parameters report zoom support and at least two ratios;
        // otherwise the capability keeps zoom off and its max at 0, and the max set here bounds
        // later setCurrentZoom calls.
        if (cameraParams.isZoomSupported()) {
            List<Integer> ratios = cameraParams.getZoomRatios();
            if (ratios != null
                    && ratios.size() > 1) {
                cameraCapability.setSupportedZoomRatios(ratios);
                cameraCapability.enableZoomSupported(true);
                cameraCapability.setMaxZoom(cameraParams.getMaxZoom());
            }
        }

        return cameraCapability;
    }

    //////////////////////////////////////////////////////////////////////////////
    private void parseCameraPreviewSizeParams(Camera.Parameters cameraParams,
                                              CameraCapability cameraCapability) {
        MyLog.d(localLOGD, this, "parseCameraPreviewSizeParams");

        List<Camera.Size> previewSizes = cameraParams.getSupportedPreviewSizes();
        // Zero or one device size leaves nothing to choose, so the capability keeps no preview
        // sizes.
        if (previewSizes == null
                || previewSizes.size() <= 1) {
            return;
        }

        // copy the supported preview sizes by descending order
        String[] videoResolutionArray = mContext.getResources().getStringArray(R.array.VideoResolutionSupportedValues);
        // Only sizes whose MySize.makeSize key appears in the VideoResolutionSupportedValues
        // resource array are kept.
        List<String> videoResolutionList = new ArrayList<String>();
        for (int i = 0; i < videoResolutionArray.length; i++) {
            videoResolutionList.add(videoResolutionArray[i]);
        }

        List<MySize> mySizeList = new ArrayList<MySize>();
        MySize mySize = null;
        int i = 0;
        for (Camera.Size previewSize : previewSizes) {
            if (!videoResolutionList.contains(MySize.makeSize(previewSize.width, previewSize.height))) {
                continue;
            }

            // Insertion into descending order: the scan stops at the first entry with a smaller
            // width, or the same width and a smaller height. With 1920x1080 and 1280x720 stored,
            // 1280x960 stops at index 1 and lands between them.
            for (i = 0; i < mySizeList.size(); i++) {
                mySize = mySizeList.get(i);

                if (mySize.mWidth < previewSize.width) {
                    break;
                } else if (mySize.mWidth == previewSize.width) {
                    if (mySize.mHeight < previewSize.height) {
                        break;
                    }
                }
            }
            if (i < mySizeList.size()) {
                mySizeList.add(i, new MySize(previewSize.width, previewSize.height));
            } else {
                // Reaching the end means every stored size is at least as large, so the new one
                // goes last; an equal size therefore lands after its twin and both are kept.
                mySizeList.add(new MySize(previewSize.width, previewSize.height));
            }
        }

        // The resource filter can drop sizes, so the more-than-one rule is checked again on the
        // result.
        if (mySizeList != null && mySizeList.size() > 1) {
            cameraCapability.setSupportedPreviewSizes(mySizeList);
        }

        return;
    }

    //////////////////////////////////////////////////////////////////////////////
    private boolean parseCameraStringParams(int paramId,
                                            Camera.Parameters cameraParams,
                                            CameraCapability cameraCapability) {
        MyLog.d(localLOGD, this, "parseCameraStringParams: id=" + paramId);

        // Returns false only for null arguments or an unknown paramId; an unsupported option still
        // returns true with the capability left untouched.
        if (cameraParams == null
                || cameraCapability == null) {
            return false;
        }

        List<String> allList = null;
        switch (paramId) {
            case ID_STRING_PARAM_ANTIBANDING:
                allList = cameraParams.getSupportedAntibanding();
                break;
            case ID_STRING_PARAM_COLOR_EFFECT:
                allList = cameraParams.getSupportedColorEffects();
                break;
            case ID_STRING_PARAM_FLASH_MODE:
                allList = cameraParams.getSupportedFlashModes();
                break;
            case ID_STRING_PARAM_FOCUS_MODE:
                allList = cameraParams.getSupportedFocusModes();
                break;
            case ID_STRING_PARAM_SCENE_MODE:
                allList = cameraParams.getSupportedSceneModes();
                break;
            case ID_STRING_PARAM_WHITE_BALANCE:
                allList = cameraParams.getSupportedWhiteBalance();
                break;
            default:
                return false;
        }
        // A device list of zero or one value leaves nothing to choose, so the capability field
        // stays null.
        if (allList == null
                || allList.size() <= 1) {
            // this feature is not supported
            return true;
        }

        // The accepted set differs per option; device values outside it are dropped.
        List<String> subList = new ArrayList<String>();
        switch (paramId) {
            case ID_STRING_PARAM_ANTIBANDING:
                subList.add(Camera.Parameters.ANTIBANDING_50HZ);
                subList.add(Camera.Parameters.ANTIBANDING_60HZ);
                subList.add(Camera.Parameters.ANTIBANDING_AUTO);
                subList.add(Camera.Parameters.ANTIBANDING_OFF);
                break;
            case ID_STRING_PARAM_COLOR_EFFECT:
                subList.add(Camera.Parameters.EFFECT_AQUA);
                subList.add(Camera.Parameters.EFFECT_BLACKBOARD);
                subList.add(Camera.Parameters.EFFECT_MONO);
                subList.add(Camera.Parameters.EFFECT_NEGATIVE);
                subList.add(Camera.Parameters.EFFECT_NONE);
                subList.add(Camera.Parameters.EFFECT_POSTERIZE);
                subList.add(Camera.Parameters.EFFECT_SEPIA);
                subList.add(Camera.Parameters.EFFECT_SOLARIZE);
                break;
            case ID_STRING_PARAM_FLASH_MODE:
                subList.add(Camera.Parameters.FLASH_MODE_OFF);
                subList.add(Camera.Parameters.FLASH_MODE_TORCH);
                break;
            case ID_STRING_PARAM_FOCUS_MODE:
                subList.add(Camera.Parameters.FOCUS_MODE_AUTO);
                subList.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                subList.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                subList.add(Camera.Parameters.FOCUS_MODE_EDOF);
                subList.add(Camera.Parameters.FOCUS_MODE_FIXED);
                subList.add(Camera.Parameters.FOCUS_MODE_INFINITY);
                subList.add(Camera.Parameters.FOCUS_MODE_MACRO);
                break;
            case ID_STRING_PARAM_SCENE_MODE:
                subList.add(Camera.Parameters.SCENE_MODE_ACTION);
                subList.add(Camera.Parameters.SCENE_MODE_AUTO);
                subList.add(Camera.Parameters.SCENE_MODE_BARCODE);
                subList.add(Camera.Parameters.SCENE_MODE_BEACH);
                subList.add(Camera.Parameters.SCENE_MODE_CANDLELIGHT);
                subList.add(Camera.Parameters.SCENE_MODE_FIREWORKS);
                subList.add(Camera.Parameters.SCENE_MODE_HDR);
                subList.add(Camera.Parameters.SCENE_MODE_LANDSCAPE);
                subList.add(Camera.Parameters.SCENE_MODE_NIGHT);
                subList.add(Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT);
                subList.add(Camera.Parameters.SCENE_MODE_PARTY);
                subList.add(Camera.Parameters.SCENE_MODE_PORTRAIT);
                subList.add(Camera.Parameters.SCENE_MODE_SNOW);
                subList.add(Camera.Parameters.SCENE_MODE_SPORTS);
                subList.add(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
                subList.add(Camera.Parameters.SCENE_MODE_SUNSET);
                subList.add(Camera.Parameters.SCENE_MODE_THEATRE);
                break;
            case ID_STRING_PARAM_WHITE_BALANCE:
                subList.add(Camera.Parameters.WHITE_BALANCE_AUTO);
                subList.add(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                subList.add(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                subList.add(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                subList.add(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                subList.add(Camera.Parameters.WHITE_BALANCE_SHADE);
                subList.add(Camera.Parameters.WHITE_BALANCE_TWILIGHT);
                subList.add(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT);
                break;
        }

        List<String> otherList = new ArrayList<String>();
        // Kept values follow the device's order, not subList's. For flash, a device offering off,
        // auto, on, torch yields [off, torch], since only off and torch are accepted.
        for (String string : allList) {
            if (subList.contains(string)) {
                otherList.add(string);
            }
        }
        // One value or none after filtering counts as unsupported; for flash, a device list of
        // off, on, auto leaves only off and nothing is stored.
        if (otherList.size() <= 1) {
            // this feature is not supported
            return true;
        }

        // The filtered list, not the device's, is what CameraCapability stores and later checks
        // choices against.
        switch (paramId) {
            case ID_STRING_PARAM_ANTIBANDING:
                cameraCapability.setSupportedAntibandings(otherList);
                break;
            case ID_STRING_PARAM_COLOR_EFFECT:
                cameraCapability.setSupportedColorEffects(otherList);
                break;
            case ID_STRING_PARAM_FLASH_MODE:
                cameraCapability.setSupportedFlashModes(otherList);
                break;
            case ID_STRING_PARAM_FOCUS_MODE:
                cameraCapability.setSupportedFocusModes(otherList);
                break;
            case ID_STRING_PARAM_SCENE_MODE:
                cameraCapability.setSupportedSceneModes(otherList);
                break;
            case ID_STRING_PARAM_WHITE_BALANCE:
                cameraCapability.setSupportedWhiteBalances(otherList);
                break;
            default:
                return false;
        }

        return true;
    }

    //////////////////////////////////////////////////////////////////////////////
    private void parseCameraAntibandingParams(Camera.Parameters cameraParams,
                                              CameraCapability cameraCapability) {
        MyLog.d(localLOGD, this, "parseCameraAntibandingParams");

        // The boolean result is discarded; the only effect is whether the capability's antibanding
        // list gets set.
        parseCameraStringParams(ID_STRING_PARAM_ANTIBANDING, cameraParams, cameraCapability);
    }

    //////////////////////////////////////////////////////////////////////////////
    private void parseCameraColorEffectParams(Camera.Parameters cameraParams,
                                              CameraCapability cameraCapability) {
        MyLog.d(localLOGD, this, "parseCameraColorEffectParams");

        parseCameraStringParams(ID_STRING_PARAM_COLOR_EFFECT, cameraParams, cameraCapability);
    }

    //////////////////////////////////////////////////////////////////////////////
    private void parseCameraFlashModeParams(Camera.Parameters cameraParams,
                                            CameraCapability cameraCapability) {
        MyLog.d(localLOGD, this, "parseCameraFlashModeParams");

        parseCameraStringParams(ID_STRING_PARAM_FLASH_MODE, cameraParams, cameraCapability);
    }

    //////////////////////////////////////////////////////////////////////////////
    private void parseCameraFocusModeParams(Camera.Parameters cameraParams,
                                            CameraCapability cameraCapability) {
        MyLog.d(localLOGD, this, "parseCameraFocusModeParams");

        parseCameraStringParams(ID_STRING_PARAM_FOCUS_MODE, cameraParams, cameraCapability);
    }

    //////////////////////////////////////////////////////////////////////////////
    private void parseCameraSceneModeParams(Camera.Parameters cameraParams,
                                            CameraCapability cameraCapability) {
        MyLog.d(localLOGD, this, "parseCameraSceneModeParams");

        parseCameraStringParams(ID_STRING_PARAM_SCENE_MODE, cameraParams, cameraCapability);
    }

    //////////////////////////////////////////////////////////////////////////////
    private void parseCameraWhiteBalanceParams(Camera.Parameters cameraParams,
                                               CameraCapability cameraCapability) {
        MyLog.d(localLOGD, this, "parseCameraWhiteBalanceParams");

        parseCameraStringParams(ID_STRING_PARAM_WHITE_BALANCE, cameraParams, cameraCapability);
    }

    //////////////////////////////////////////////////////////////////////////////
    private boolean add(CameraCapability cameraCapability) {
        MyLog.d(localLOGD, this, "add");

        // Appends in call order, so indices follow the order in which acquire opened the cameras.
        return mCameraCapabilityList.add(cameraCapability);
    }

    //////////////////////////////////////////////////////////////////////////////
    private boolean delete(CameraCapability cameraCapability) {
        MyLog.d(localLOGD, this, "delete");

        // Removes the first occurrence; CameraCapability does not override equals, so only the
        // same instance matches.
        return mCameraCapabilityList.remove(cameraCapability);
    }

    //////////////////////////////////////////////////////////////////////////////
    public int getCameraCount() {
        return mCameraCapabilityList.size();
    }

    //////////////////////////////////////////////////////////////////////////////
    public int getCurrentCameraIndex() {
        return mCurCameraIndex;
    }

    //////////////////////////////////////////////////////////////////////////////
    public void setCurrentCameraIndex(int index) {
        // Out-of-range indices are ignored and the previous index kept; with an empty list no
        // index is accepted.
        if ((index >= 0)
                && (index < getCameraCount())) {
            mCurCameraIndex = index;
        }

        return;
    }

    //////////////////////////////////////////////////////////////////////////////
    public CameraCapability getCameraCapability(int index) {
        CameraCapability cameraCapability = null;

        // Null for any index outside the list.
        if ((index >= 0)
                && (index < getCameraCount())) {
            cameraCapability = mCameraCapabilityList.get(index);
        }

        return cameraCapability;
    }

    //////////////////////////////////////////////////////////////////////////////
    public CameraCapability getCurrentCameraCapability() {
        // Null when no camera was collected, since index 0 is then out of range.
        return getCameraCapability(getCurrentCameraIndex());
    }

}
