/*
 * Second and last page of the action-camera setup wizard, built on the shared settings form. The
 * header OK button and the footer text both validate the server info, save the form to the profile
 * and finish with RESULT_OK. The back button finishes without saving.
 */
package com.ZENDAVEL.NVR.Vcam.Activity;

import com.ZENDAVEL.NVR.Vcam.Activity.Base.BaseSettingsActivity;
import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Log.MyLog;

public class ActionCameraSetupWizardSettingsActivity extends BaseSettingsActivity
{
	private static final boolean localLOGD = false;

	@Override
	public int getContentLayoutId()
	{
		MyLog.d(localLOGD, this, "getContentLayoutId");
		return R.layout.content_action_camera_setup_wizard_settings;
	}

	@Override
	public int getHeaderLayoutId()
	{
		MyLog.d(localLOGD, this, "getHeaderLayoutId");
		return R.layout.header_standard;
	}

	@Override
	public int getFooterLayoutId()
	{
		MyLog.d(localLOGD, this, "getFooterLayoutId");
		return R.layout.footer_text;
	}

	@Override
	public int getHeaderTitleStrId()
	{
		MyLog.d(localLOGD, this, "getHeaderTitleStrId");
		// Returns 0 as the header title resource; the title text comes from getHeaderTitleString.
		return 0;
	}

	@Override
	public String getHeaderTitleString()
	{
		MyLog.d(localLOGD, this, "getHeaderTitleString");
		// Shows this page's position out of the wizard's page count after the wizard prefix
		// string.
		return getString(R.string.SetupWizardPrefix) + String.valueOf(VcamPredefine.ACTION_CAMERA_SETUP_WIZARD_PAGE_INDEX_SETTINGS) + "/" + String.valueOf(VcamPredefine.ACTION_CAMERA_SETUP_WIZARD_PAGE_COUNT);
	}

	@Override
	public int getHeaderLeftButtonImageResId()
	{
		MyLog.d(localLOGD, this, "getHeaderLeftButtonImageResId");
		return R.drawable.header_btn_backward;
	}

	@Override
	public int getHeaderRightButtonImageResId()
	{
		MyLog.d(localLOGD, this, "getHeaderRightButtonImageResId");
		return R.drawable.header_btn_ok;
	}

	@Override
	protected boolean isFixMode()
	{
		MyLog.d(localLOGD, this, "isFixMode");
		return false;
	}

	@Override
	public void doHeaderLeftButtonClick()
	{
		MyLog.d(localLOGD, this, "doHeaderLeftButtonClick");
		finish();
	}

	@Override
	public void doHeaderRightButtonClick()
	{
		MyLog.d(localLOGD, this, "doHeaderRightButtonClick");
		// Unlike the server page, only the server info is checked here; the port is not validated
		// again.
		if (!isServerInfoValid()) return;

		setResult(RESULT_OK);
		// Saving happens only after validation passes, so an invalid form leaves the profile
		// unchanged.
		saveSettingsToProfile();
		finish();
	}

	@Override
	protected void onClickFooterText()
	{
		MyLog.d(localLOGD, this, "onClickFooterText");
		// The footer button behaves exactly like the header OK button.
		doHeaderRightButtonClick();
	}
}
