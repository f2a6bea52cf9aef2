/*
 * Second setup wizard page: shows the settings layout with a standard header and a text footer,
 * titled with the wizard prefix plus this page's index over the page count. The back button closes
 * the page without setting a result. The OK button or the footer text sets RESULT_OK, saves the
 * edited settings to the profile and closes, returning to the web server page that opened it for a
 * result.
 */
package com.ZENDAVEL.NVR.Vcam.Activity;

import com.ZENDAVEL.NVR.Vcam.Activity.Base.BaseSettingsActivity;
import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Log.MyLog;

public class IPCameraSetupWizardSettingsActivity extends BaseSettingsActivity {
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
    public int getContentLayoutId() {
        MyLog.d(localLOGD, this, "getContentLayoutId");
        return R.layout.content_ip_camera_setup_wizard_settings;
    }

    @Override
    public int getHeaderLayoutId() {
        MyLog.d(localLOGD, this, "getHeaderLayoutId");
        return R.layout.header_standard;
    }

    @Override
    public int getFooterLayoutId() {
        MyLog.d(localLOGD, this, "getFooterLayoutId");
        return R.layout.footer_text;
    }

    @Override
    public int getHeaderTitleStrId() {
        MyLog.d(localLOGD, this, "getHeaderTitleStrId");
        // Returns 0, so no title resource is given; getHeaderTitleString builds the text instead.
        return 0;
    }

    @Override
    public String getHeaderTitleString() {
        MyLog.d(localLOGD, this, "getHeaderTitleString");
        // Example: with a page index of 2 and a page count of 2, the title reads the prefix
        // followed by "2/2".
        return getString(R.string.SetupWizardPrefix) + String.valueOf(VcamPredefine.IP_CAMERA_SETUP_WIZARD_PAGE_INDEX_SETTINGS) + "/" + String.valueOf(VcamPredefine.IP_CAMERA_SETUP_WIZARD_PAGE_COUNT);
    }

    @Override
    public int getHeaderLeftButtonImageResId() {
        MyLog.d(localLOGD, this, "getHeaderLeftButtonImageResId");
        return R.drawable.header_btn_backward;
    }

    @Override
    public int getHeaderRightButtonImageResId() {
        MyLog.d(localLOGD, this, "getHeaderRightButtonImageResId");

        return R.drawable.header_btn_ok;
    }

    @Override
    public void doHeaderLeftButtonClick() {
        MyLog.d(localLOGD, this, "doHeaderLeftButtonClick");
        // Finishing without setResult leaves the result as RESULT_CANCELED for the calling page.
        finish();
    }

    @Override
    public void doHeaderRightButtonClick() {
        MyLog.d(localLOGD, this, "doHeaderRightButtonClick");

        // The result is set before finish so that the calling page receives RESULT_OK once the
        // settings are saved.
        setResult(RESULT_OK);
        saveSettingsToProfile();
        finish();
    }

    @Override
    protected void onClickFooterText() {
        MyLog.d(localLOGD, this, "onClickFooterText");

        // The footer text acts exactly like the OK button.
        doHeaderRightButtonClick();
    }

    @Override
    protected boolean isFixMode() {
        MyLog.d(localLOGD, this, "isFixMode");
        return true;
    }
}
