/*
 * Settings screen for the fixed-mode camera. It takes everything from BaseSettingsActivity except
 * isFixMode, which returns true, the same value that IPCameraActivity and both setup wizard pages
 * return.
 */
package com.ZENDAVEL.NVR.Vcam.Activity;

import com.ZENDAVEL.NVR.Vcam.Activity.Base.BaseSettingsActivity;
import com.ZENDAVEL.common.Log.MyLog;

public class IPCameraSettingsActivity extends BaseSettingsActivity {
    //===============================================================================
    //============================== Constants ======================================
    //===============================================================================
    private static final boolean localLOGD = false;

    //===============================================================================
    //============================== Methods ========================================
    //===============================================================================

    //-----------------------------------------------------------
    //---------------------- Override ---------------------------
    //-----------------------------------------------------------
    @Override
    protected boolean isFixMode() {
        MyLog.d(localLOGD, this, "isFixMode");
        return true;
    }
}
