/*
 * First setup wizard page, for the web server settings, started through launch with an extra that
 * decides whether the back button shows. OK checks the port, saves the settings, marks the
 * fixed-mode wizard finished, commits the profile and opens the camera screen. The footer text,
 * relabelled Next, checks the port and opens the settings page for a result.
 */
package com.ZENDAVEL.NVR.Vcam.Activity;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ZENDAVEL.NVR.Vcam.Activity.Base.BaseSettingsActivity;
import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Log.MyLog;

public class IPCameraSetupWizardWebServerActivity extends BaseSettingsActivity {
    //===============================================================================
    //============================== Constants ======================================
    //===============================================================================
    private final static boolean localLOGD = false;

    /**
     * Intent extra key written by launch and read in initBefore; when the extra is missing it
     * reads as false and the back button is hidden.
     */
    private final static String ENABLE_BACKWARD_BUTTON = "EnableBackwardButton";

    //===============================================================================
    //============================== Variable =======================================
    //===============================================================================
    private boolean mEnableBackwardButton = false;

    //===============================================================================
    //============================== Methods ========================================
    //===============================================================================

    //-----------------------------------------------------------
    //---------------------- Override ---------------------------
    //-----------------------------------------------------------
    @Override
    public int getContentLayoutId() {
        MyLog.d(localLOGD, this, "getContentLayoutId");
        return R.layout.content_ip_camera_setup_wizard_web_server;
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
        return 0;
    }

    @Override
    public String getHeaderTitleString() {
        MyLog.d(localLOGD, this, "getHeaderTitleString");
        return getString(R.string.SetupWizardPrefix) + String.valueOf(VcamPredefine.IP_CAMERA_SETUP_WIZARD_PAGE_INDEX_WEB_SERVER) + "/" + String.valueOf(VcamPredefine.IP_CAMERA_SETUP_WIZARD_PAGE_COUNT);
    }

    @Override
    public int getHeaderLeftButtonImageResId() {
        MyLog.d(localLOGD, this, "getHeaderLeftButtonImageResId");

        // mEnableBackwardButton is set only in initBefore and is false until then; 0 is returned
        // instead of the backward image when it is false.
        return mEnableBackwardButton? R.drawable.header_btn_backward: 0;
    }

    @Override
    public int getHeaderRightButtonImageResId() {
        MyLog.d(localLOGD, this, "getHeaderRightButtonImageResId");

        return R.drawable.header_btn_ok;
    }

    @Override
    public void initBefore() {
        MyLog.d(localLOGD, this, "initAfter");
        // The base setup runs first, then the extra is copied into the field.
        super.initBefore();

        mEnableBackwardButton = getIntent().getBooleanExtra(ENABLE_BACKWARD_BUTTON, false);
    }

    @Override
    public void initAfter() {
        MyLog.d(localLOGD, this, "initAfter");
        super.initAfter();

        // findViewById returns null when the id is not in the current layout, so the footer text
        // becomes Next only when the footer has that view.
        TextView textView = (TextView)findViewById(R.id.IDTV_FOOTER_TEXT);
        if (textView != null) {
            textView.setText(R.string.Next);
        }
    }

    @Override
    public void doHeaderLeftButtonClick() {
        MyLog.d(localLOGD, this, "doHeaderLeftButtonClick");
        finish();
    }

    @Override
    public void doHeaderRightButtonClick() {
        MyLog.d(localLOGD, this, "doHeaderRightButtonClick");

        // An invalid port stops here, before anything is saved or the wizard is marked finished.
        if (!isPortNumValid()) {
            return;
        }

        saveSettingsToProfile();
        // Both the saved settings and the finished flag go into the profile before the single
        // commit, and the camera screen is launched only after that commit.
        mProfile.enableSetupWizardFinished(isFixMode(), true);
        mProfile.commit();
        launchCameraActivity(isFixMode());
    }

    @Override
    protected void onClickFooterText() {
        MyLog.d(localLOGD, this, "onClickFooterText");

        if (!isPortNumValid()) {
            return;
        }

        // The port is checked first so the wizard can't move on with an invalid one; the settings
        // page returns RESULT_OK only after it has saved.
        startActivityForResult(new Intent(this, IPCameraSetupWizardSettingsActivity.class), REQUEST_SETUP_WIZARD);
    }

    @Override
    protected boolean isFixMode() {
        MyLog.d(localLOGD, this, "isFixMode");
        return true;
    }

    //-----------------------------------------------------------
    //---------------------- Public Methods ---------------------
    //-----------------------------------------------------------
    public static void launch(Context context, boolean enableBackwardButton) {
        // Static, so it logs with a null owner. The boolean is stored as the extra that initBefore
        // later reads; the dashboard passes true.
        MyLog.d(localLOGD, null, "launch");
        Intent intent = new Intent(context, IPCameraSetupWizardWebServerActivity.class);
        intent.putExtra(ENABLE_BACKWARD_BUTTON, enableBackwardButton);
        context.startActivity(intent);
    }
}
