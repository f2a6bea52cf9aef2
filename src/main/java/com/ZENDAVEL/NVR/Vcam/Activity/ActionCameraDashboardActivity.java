/*
 * Builds a dashboard grid of three items, action camera, settings and setup wizard, and routes
 * header and item clicks. The left header button opens the quick guide and the right one opens the
 * info screen. doItemClick switches on the id each item was given when fillImageTextGridItem
 * filled the grid.
 */
package com.ZENDAVEL.NVR.Vcam.Activity;

import android.content.Intent;

import com.ZENDAVEL.NVR.Vcam.Activity.Base.BaseDashboardActivity;
import com.ZENDAVEL.NVR.Vcam.Adapter.ImageTextGridAdapter.ImageTextGridItem;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Log.MyLog;

import java.util.List;

public class ActionCameraDashboardActivity extends BaseDashboardActivity{
	
    private final static boolean localLOGD = false;
	
	/**
	 * These ids are stored in each ImageTextGridItem and read back from mId in doItemClick, so
	 * they must stay distinct.
	 */
	private static final int ID_ACTION_CAMERA = 0;
	private static final int ID_SETTINGS = 1;
	private static final int ID_SETUP_WIZARD = 2;

    public int getHeaderTitleStrId(){
        MyLog.d(localLOGD, this, "getHeaderTitleStrId");
        return R.string.Dashboard;
	}

    public String getHeaderTitleString(){
        MyLog.d(localLOGD, this, "getHeaderTitleString");
        return null;
    }

	public int getHeaderLeftButtonImageResId(){
        MyLog.d(localLOGD, this, "getHeaderLeftButtonImageResId");
        return R.drawable.header_btn_quick_guide;
	}

	public int getHeaderRightButtonImageResId(){
        MyLog.d(localLOGD, this, "getHeaderRightButtonImageResId");
        return R.drawable.header_btn_info;
	}

    /**
     * Appends to the list passed in rather than replacing it.
     */
    public void fillImageTextGridItem(List<ImageTextGridItem> imageTextGridItems){
        MyLog.d(localLOGD, this, "fillImageTextGridItem");
        imageTextGridItems.add(new ImageTextGridItem(ID_ACTION_CAMERA, R.drawable.camera_action, R.string.ActionCamera));
        imageTextGridItems.add(new ImageTextGridItem(ID_SETTINGS, R.drawable.camera_settings, R.string.Settings));
        imageTextGridItems.add(new ImageTextGridItem(ID_SETUP_WIZARD, R.drawable.camera_setup_wizard, R.string.SetupWizard));
	}

    public void doHeaderLeftButtonClick(){
        MyLog.d(localLOGD, this, "doHeaderLeftButtonClick");
        startActivity(new Intent(this, QuickGuideActivity.class));
    }

    public void doHeaderRightButtonClick(){
        MyLog.d(localLOGD, this, "doHeaderRightButtonClick");
        startActivity(new Intent(this, InfoActivity.class));
    }

    public void doItemClick(ImageTextGridItem imageTextGridItem){
        MyLog.d(localLOGD, this, "imageTextGridItem");
    	// An id outside the three constants does nothing.
    	switch(imageTextGridItem.mId){
        case ID_ACTION_CAMERA:
            // false opens the action camera, as the mode picker does.
            launchCameraActivity(false);
            break;
        case ID_SETTINGS:
        	startActivity(new Intent(this, ActionCameraSettingsActivity.class));
            break;
        case ID_SETUP_WIZARD:
            FindServersActivity.launch(this, true, true);
            break;
    	}
    }
}
