/*
 * Holds one camera's options and the value chosen for each, as filled in by DeviceCameraInfo. For
 * each list-based option (preview size, antibanding, color effect, flash, focus, scene, white
 * balance) a setter stores the offered list, an is...Supported check treats a null or single-entry
 * list as unsupported, and the getter and setter of the current value refuse to work until that
 * check passes. Exposure compensation is judged by its min and max, and zoom by a flag that
 * setSupportedZoomRatios recomputes. Offered lists and ranges must therefore be set before a
 * current value can be chosen.
 */
package com.ZENDAVEL.NVR.Vcam.Camera;

import java.util.List;

/**
 * Provide the ability to support the feature for Camera.
 */
public class CameraCapability {

    public static final boolean localLOGD = false;

    /**
     * Hardware camera id as passed to Camera.open; it can differ from this object's position in
     * DeviceCameraInfo's list when an earlier camera failed to open.
     */
    private int mCameraId;

    /**
     * Facing value copied from Camera.CameraInfo.facing.
     */
    private int mCameraFacing;

    /**
     * Kept as the exact list given to setSupportedPreviewSizes; DeviceCameraInfo supplies it
     * ordered largest first.
     */
    private List<MySize> mSupportedPreviewSizes = null;
    /**
     * Set only to an entry taken from mSupportedPreviewSizes at the time of setCurrentPreviewSize.
     */
    private MySize mCurPreviewSize = null;

    private List<String> mSupportedAntibandings = null;
    private String mCurAntibanding = null;

    private List<String> mSupportedColorEffects = null;
    private String mCurColorEffect = null;

    private List<String> mSupportedFlashModes = null;
    private String mCurFlashMode = null;

    private List<String> mSupportedFocusModes = null;
    private String mCurFocusMode = null;

    private List<String> mSupportedSceneModes = null;
    private String mCurSceneMode = null;

    private List<String> mSupportedWhiteBalances = null;
    private String mCurWhiteBalance = null;

    /**
     * Min and max both zero means the camera offers no exposure compensation; see
     * isExposureCompensationSupported.
     */
    private int mMaxExposureCompensation = 0;
    private int mMinExposureCompensation = 0;
    /**
     * Size of one compensation unit, stored as reported; nothing in this class multiplies by it.
     */
    private float mStepExposureCompensation = 0;
    /**
     * Integer.MIN_VALUE means not yet chosen, since negative values are valid.
     * getCurrentExposureCompensation also returns it when the feature is off.
     */
    private int mCurExposureCompensation = Integer.MIN_VALUE;

    /**
     * Set directly by enableZoomSupported and overwritten by each setSupportedZoomRatios call.
     */
    private boolean mIsZoomSupported = false;
    /**
     * Read only through getMaxZoom and as the upper bound in setCurrentZoom; it stays 0 until
     * setMaxZoom is called, and then only zoom 0 is accepted.
     */
    private int mMaxZoom = 0;
    private List<Integer> mZoomRatios = null;
    /**
     * -1 means no zoom has been chosen yet. setCurrentZoom only accepts values from 0 up to
     * maxZoom.
     */
    private int mCurZoom = -1;

    public int getCameraId() {
        return mCameraId;
    }

    public void setCameraId(int cameraId) {
        mCameraId = cameraId;

        return;
    }

    public int getCameraFacing() {
        return mCameraFacing;
    }

    public void setCameraFacing(int cameraFacing) {
        mCameraFacing = cameraFacing;

        return;
    }

    /**
     * A single offered size leaves nothing to choose, so one entry counts as unsupported just like
     * null; a list of 2 sizes passes, a list of 1 fails.
     */
    public boolean isPreviewSizeSupported() {
        if (mSupportedPreviewSizes == null
                || mSupportedPreviewSizes.size() <= 1) {
            return false;
        } else {
            return true;
        }
    }

    public List<MySize> getSupportedPreviewSizes() {
        List<MySize> mySizes = null;

        // Returns null, not an empty list, when unsupported, so callers must null-check.
        if (!isPreviewSizeSupported()) {
            return mySizes;
        } else {
            mySizes = mSupportedPreviewSizes;
        }

        return mySizes;
    }

    public void setSupportedPreviewSizes(List<MySize> mySizes) {
        mSupportedPreviewSizes = mySizes;

        return;
    }

    public MySize getCurrentPreviewSize() {
        // Null here means either unsupported or not chosen yet.
        if (!isPreviewSizeSupported()) {
            return null;
        }

        return mCurPreviewSize;
    }

    public boolean setCurrentPreviewSize(int width, int height) {
        if (!isPreviewSizeSupported()) {
            return false;
        }

        // Matches by exact width and height; the stored entry is the list's own object, so
        // getCurrentPreviewSize returns that same instance.
        for (MySize mySize : mSupportedPreviewSizes) {
            if ((mySize.mWidth == width)
                    && (mySize.mHeight == height)) {
                mCurPreviewSize = mySize;
                return true;
            }
        }

        // No exact match leaves the previous choice untouched.
        return false;
    }

    /**
     * Same rule as the other list options: more than one entry is needed.
     */
    public boolean isAntibandingSupported() {
        if (mSupportedAntibandings == null
                || mSupportedAntibandings.size() <= 1) {
            return false;
        } else {
            return true;
        }
    }

    public List<String> getSupportedAntibandings() {
        List<String> antibandings = null;

        if (!isAntibandingSupported()) {
            return antibandings;
        } else {
            antibandings = mSupportedAntibandings;
        }

        return antibandings;
    }

    public void setSupportedAntibandings(List<String> antibandings) {
        mSupportedAntibandings = antibandings;

        return;
    }

    public String getCurrentAntibanding() {
        if (!isAntibandingSupported()) {
            return null;
        }

        return mCurAntibanding;
    }

    public boolean setCurrentAntibanding(String antibanding) {
        if (!isAntibandingSupported()) {
            return false;
        }

        // Membership uses String.equals, so the value must match an offered string exactly,
        // including case.
        if (!mSupportedAntibandings.contains(antibanding)) {
            return false;
        }

        // Reached only after both checks, so the stored value is one the list offered at the time
        // of the call.
        mCurAntibanding = antibanding;

        return true;
    }

    public boolean isColorEffectSupported() {
        if (mSupportedColorEffects == null
                || mSupportedColorEffects.size() <= 1) {
            return false;
        } else {
            return true;
        }
    }

    public List<String> getSupportedColorEffects() {
        List<String> colorEffects = null;

        if (!isColorEffectSupported()) {
            return colorEffects;
        } else {
            colorEffects = mSupportedColorEffects;
        }

        return colorEffects;
    }

    public void setSupportedColorEffects(List<String> colorEffects) {
        mSupportedColorEffects = colorEffects;

        return;
    }

    public String getCurrentColorEffect() {
        if (!isColorEffectSupported()) {
            return null;
        }

        return mCurColorEffect;
    }

    public boolean setCurrentColorEffect(String colorEffect) {
        if (!isColorEffectSupported()) {
            return false;
        }

        if (!mSupportedColorEffects.contains(colorEffect)) {
            return false;
        }

        mCurColorEffect = colorEffect;

        return true;
    }

    public boolean isFlashModeSupported() {
        if (mSupportedFlashModes == null
                || mSupportedFlashModes.size() <= 1) {
            return false;
        } else {
            return true;
        }
    }

    public List<String> getSupportedFlashModes() {
        List<String> flashModes = null;

        if (!isFlashModeSupported()) {
            return flashModes;
        } else {
            flashModes = mSupportedFlashModes;
        }

        return flashModes;
    }

    public void setSupportedFlashModes(List<String> flashModes) {
        mSupportedFlashModes = flashModes;

        return;
    }

    public String getCurrentFlashMode() {
        if (!isFlashModeSupported()) {
            return null;
        }

        return mCurFlashMode;
    }

    public boolean setCurrentFlashMode(String flashMode) {
        if (!isFlashModeSupported()) {
            return false;
        }

        if (!mSupportedFlashModes.contains(flashMode)) {
            return false;
        }

        mCurFlashMode = flashMode;

        return true;
    }

    public boolean isFocusModeSupported() {
        if (mSupportedFocusModes == null
                || mSupportedFocusModes.size() <= 1) {
            return false;
        } else {
            return true;
        }
    }

    public List<String> getSupportedFocusModes() {
        List<String> focusModes = null;

        if (!isFocusModeSupported()) {
            return focusModes;
        } else {
            focusModes = mSupportedFocusModes;
        }

        return focusModes;
    }

    public void setSupportedFocusModes(List<String> focusModes) {
        mSupportedFocusModes = focusModes;

        return;
    }

    public String getCurrentFocusMode() {
        if (!isFocusModeSupported()) {
            return null;
        }

        return mCurFocusMode;
    }

    public boolean setCurrentFocusMode(String focusMode) {
        if (!isFocusModeSupported()) {
            return false;
        }

        if (!mSupportedFocusModes.contains(focusMode)) {
            return false;
        }

        mCurFocusMode = focusMode;

        return true;
    }

    public boolean isSceneModeSupported() {
        if (mSupportedSceneModes == null
                || mSupportedSceneModes.size() <= 1) {
            return false;
        } else {
            return true;
        }
    }

    public List<String> getSupportedSceneModes() {
        List<String> sceneModes = null;

        if (!isSceneModeSupported()) {
            return sceneModes;
        } else {
            sceneModes = mSupportedSceneModes;
        }

        return sceneModes;
    }

    public void setSupportedSceneModes(List<String> sceneModes) {
        mSupportedSceneModes = sceneModes;

        return;
    }

    public String getCurrentSceneMode() {
        if (!isSceneModeSupported()) {
            return null;
        }

        return mCurSceneMode;
    }

    public boolean setCurrentSceneMode(String sceneMode) {
        if (!isSceneModeSupported()) {
            return false;
        }

        if (!mSupportedSceneModes.contains(sceneMode)) {
            return false;
        }

        mCurSceneMode = sceneMode;

        return true;
    }

    public boolean isWhiteBalanceSupported() {
        if (mSupportedWhiteBalances == null
                || mSupportedWhiteBalances.size() <= 1) {
            return false;
        } else {
            return true;
        }
    }

    public List<String> getSupportedWhiteBalances() {
        List<String> whiteBalances = null;

        if (!isWhiteBalanceSupported()) {
            return whiteBalances;
        } else {
            whiteBalances = mSupportedWhiteBalances;
        }

        return whiteBalances;
    }

    public void setSupportedWhiteBalances(List<String> whiteBalances) {
        mSupportedWhiteBalances = whiteBalances;

        return;
    }

    public String getCurrentWhiteBalance() {
        if (!isWhiteBalanceSupported()) {
            return null;
        }

        return mCurWhiteBalance;
    }

    public boolean setCurrentWhiteBalance(String whiteBalance) {
        if (!isWhiteBalanceSupported()) {
            return false;
        }

        if (!mSupportedWhiteBalances.contains(whiteBalance)) {
            return false;
        }

        mCurWhiteBalance = whiteBalance;

        return true;
    }

    /**
     * Supported when either bound is non-zero; min -2 and max 2 passes, while min 0 and max 0
     * fails.
     */
    public boolean isExposureCompensationSupported() {
        if ((mMaxExposureCompensation != 0)
                || (mMinExposureCompensation != 0)) {
            return true;
        } else {
            return false;
        }
    }

    public int getMaxExposureCompensation() {
        return mMaxExposureCompensation;
    }

    public void setMaxExposureCompensation(int max) {
        mMaxExposureCompensation = max;
    }

    public int getMinExposureCompensation() {
        return mMinExposureCompensation;
    }

    public void setMinExposureCompensation(int min) {
        mMinExposureCompensation = min;
    }

    public float getStepExposureCompensation() {
        return mStepExposureCompensation;
    }

    public void setStepExposureCompensation(float step) {
        mStepExposureCompensation = step;
    }

    public int getCurrentExposureCompensation() {
        if (!isExposureCompensationSupported()) {
            // Integer.MIN_VALUE is also the not-yet-chosen marker, so the return value alone does
            // not tell the two cases apart.
            return Integer.MIN_VALUE;
        }

        return mCurExposureCompensation;
    }

    public boolean setCurrentExposureCompensation(int exposureCompensation) {
        if (!isExposureCompensationSupported()) {
            return false;
        }

        // Both bounds are inclusive: with min -3 and max 3, a request of 3 is stored, while 4 is
        // refused and the old value kept.
        if ((exposureCompensation >= getMinExposureCompensation())
                && (exposureCompensation <= getMaxExposureCompensation())) {
            mCurExposureCompensation = exposureCompensation;
            return true;
        } else {
            return false;
        }
    }

    public boolean isZoomSupported() {
        return mIsZoomSupported;
    }

    /**
     * A value set by hand here is replaced by any later setSupportedZoomRatios call, which
     * recomputes the flag from the list.
     */
    public void enableZoomSupported(boolean enable) {
        mIsZoomSupported = enable;
    }

    public int getMaxZoom() {
        if (!isZoomSupported()) {
            // -1 is returned instead of the stored maximum while zoom is off.
            return -1;
        }

        return mMaxZoom;
    }

    public void setMaxZoom(int max) {
        mMaxZoom = max;
    }

    public List<Integer> getSupportedZoomRatios() {
        if (!isZoomSupported()) {
            return null;
        }

        return mZoomRatios;
    }

    /**
     * Stores the ratios and recomputes zoom support from them: null or a single ratio turns zoom
     * off, two or more turn it on.
     */
    public void setSupportedZoomRatios(List<Integer> ratios) {
        mZoomRatios = ratios;

        boolean enabled = false;
        if ((mZoomRatios != null)
                && (mZoomRatios.size() > 1)) {
            enabled = true;
        }

        enableZoomSupported(enabled);

        return;
    }

    public int getCurrentZoom() {
        if (!isZoomSupported()) {
            // -1 means either unsupported or nothing chosen yet.
            return -1;
        }

        return mCurZoom;
    }

    public boolean setCurrentZoom(int zoom) {
        if (!isZoomSupported()) {
            return false;
        }

        // Zoom values run from 0 to getMaxZoom() inclusive, as Camera.Parameters has them.
        if ((zoom >= 0)
                && (zoom <= getMaxZoom())) {
            mCurZoom = zoom;
            return true;
        } else {
            return false;
        }
    }

}
