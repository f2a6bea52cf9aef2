/*
 * Supplies the dashboard's header title, the images for its two header buttons and its three grid
 * items, camera, settings and setup wizard, through the overrides of BaseDashboardActivity. Header
 * clicks open the quick guide or the info screen. Item clicks are matched by the id stored in each
 * item and open the matching screen.
 */
package com.ZENDAVEL.NVR.Vcam.Activity;

import android.content.Intent;

import com.ZENDAVEL.NVR.Vcam.Activity.Base.BaseDashboardActivity;
import com.ZENDAVEL.NVR.Vcam.Adapter.ImageTextGridAdapter.ImageTextGridItem;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Log.MyLog;

import java.util.List;

public class IPCameraDashboardActivity extends BaseDashboardActivity {
    //===============================================================================
    //============================== Constants ======================================
    //===============================================================================
    private static final boolean localLOGD = false;

    /**
     * Stored as each grid item's mId and matched in doItemClick, so the three values must stay
     * distinct.
     */
    private static final int ID_IP_CAMERA = 0;
    private static final int ID_SETTINGS  = 1;
    private static final int ID_SETUP_WIZARD  = 2;

    //===============================================================================
    //============================== Methods ========================================
    //===============================================================================
    //-----------------------------------------------------------
    //---------------------- Override ---------------------------
    //-----------------------------------------------------------
    @Override
    public int getHeaderTitleStrId() {
        MyLog.d(localLOGD, this, "getHeaderTitleStrId");
        return R.string.Dashboard;
    }

    @Override
    public String getHeaderTitleString() {
        MyLog.d(localLOGD, this, "getHeaderTitleString");
        // Returns null; the title comes only from the string resource id above.
        return null;
    }

    @Override
    public int getHeaderLeftButtonImageResId() {
        MyLog.d(localLOGD, this, "getHeaderLeftButtonImageResId");
        return R.drawable.header_btn_quick_guide;
    }

    @Override
    public int getHeaderRightButtonImageResId() {
        MyLog.d(localLOGD, this, "getHeaderRightButtonImageResId");
        return R.drawable.header_btn_info;
    }

    @Override
    public void fillImageTextGridItem(List<ImageTextGridItem> itemList) {
        MyLog.d(localLOGD, this, "fillImageTextGridItem");
        // The list order here is the order the items are added to the grid.
        itemList.add(new ImageTextGridItem(ID_IP_CAMERA , R.drawable.camera_fix          ,  R.string.IPCamera));
        itemList.add(new ImageTextGridItem(ID_SETTINGS ,  R.drawable.camera_settings     ,  R.string.Settings));
        itemList.add(new ImageTextGridItem(ID_SETUP_WIZARD,  R.drawable.camera_setup_wizard     ,  R.string.SetupWizard));
    }

    @Override
    public void doHeaderLeftButtonClick() {
        MyLog.d(localLOGD, this, "doHeaderLeftButtonClick");
        Intent intent = new Intent(this, QuickGuideActivity.class);
        startActivity(intent);
    }

    @Override
    public void doHeaderRightButtonClick() {
        MyLog.d(localLOGD, this, "doHeaderRightButtonClick");

        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

    @Override
    public void doItemClick(ImageTextGridItem item) {
        MyLog.d(localLOGD, this, "imageTextGridItem");

        // An id that matches no case is ignored.
        switch (item.mId) {
            case ID_IP_CAMERA:
                // Passes true, the same fixed-mode value that the IPCamera activities return from
                // isFixMode.
                launchCameraActivity(true);
                break;

            case ID_SETTINGS:
                {
                    Intent intent = new Intent(this, IPCameraSettingsActivity.class);
                    startActivity(intent);
                    break;
                }
            case ID_SETUP_WIZARD:
                // Passing true shows the wizard's back button, whose click finishes the wizard
                // page and returns here.
                IPCameraSetupWizardWebServerActivity.launch(this, true);
                break;
        }
    }
}
