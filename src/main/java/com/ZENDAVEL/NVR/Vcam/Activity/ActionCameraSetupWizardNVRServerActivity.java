/*
 * First page of the action-camera setup wizard, where the user enters the NVR server. It reuses
 * the shared settings form but hides its search section and gives the password section the
 * bottom-box background. The header OK button validates the server info and port, saves to the
 * profile and finishes with RESULT_OK. The footer "Next" runs the same checks, then opens the
 * wizard's settings page without saving first.
 */
package com.ZENDAVEL.NVR.Vcam.Activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ZENDAVEL.NVR.Vcam.Activity.Base.BaseSettingsActivity;
import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Log.MyLog;

public class ActionCameraSetupWizardNVRServerActivity extends BaseSettingsActivity
{
	private static final boolean localLOGD = false;

	@Override
	public int getContentLayoutId()
	{
		MyLog.d(localLOGD, this, "getContentLayoutId");
		return R.layout.content_action_camera_setup_wizard_nvr_server;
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
		// Returns 0 as the header title resource; the title text comes from getHeaderTitleString
		// instead.
		return 0;
	}

	@Override
	public String getHeaderTitleString()
	{
		MyLog.d(localLOGD, this, "getHeaderTitleString");
		// Builds the page counter from wizard constants; were the index 1 and the count 2, the
		// title would read the prefix followed by "1/2".
		return getString(R.string.SetupWizardPrefix) + String.valueOf(VcamPredefine.ACTION_CAMERA_SETUP_WIZARD_PAGE_INDEX_SERVER) + "/" + String.valueOf(VcamPredefine.ACTION_CAMERA_SETUP_WIZARD_PAGE_COUNT);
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
	public void initAfter()
	{
		MyLog.d(localLOGD, this, "initAfter");
		super.initAfter();
		TextView tvFooter = (TextView)findViewById(R.id.IDTV_FOOTER_TEXT);
		if (tvFooter != null)
		{
			// The footer is a text button labelled Next, handled by onClickFooterText.
			tvFooter.setText(R.string.Next);
		}
		View linearLayoutSearchContent = findViewById(R.id.IDLINEARLAYOUT_SEARCH_CONTENT);
		if (linearLayoutSearchContent != null)
		{
			// GONE removes the search section from the layout entirely, so it takes no space.
			linearLayoutSearchContent.setVisibility(View.GONE);
		}
		View linearLayoutPasswordContent = findViewById(R.id.IDLINEARLAYOUT_PASSWORD_CONTENT);
		if (linearLayoutPasswordContent != null)
		{
			linearLayoutPasswordContent.setBackgroundResource(R.drawable.background_box_bottom);
		}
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
		// Each check returns early on bad input, so nothing is saved and the page stays open.
		if (!isServerInfoValid()) return;
		if (!isPortNumValid()) return;

		// The result is set before finishing so the caller sees RESULT_OK.
		setResult(RESULT_OK);
		saveSettingsToProfile();
		finish();
	}

	@Override
	protected void onClickFooterText()
	{
		MyLog.d(localLOGD, this, "onClickFooterText");
		if (!isServerInfoValid()) return;
		if (!isPortNumValid()) return;

		// Moves to the next wizard page under the inherited REQUEST_SETUP_WIZARD code; the entered
		// values are not saved to the profile here.
		startActivityForResult(
				new Intent(this, ActionCameraSetupWizardSettingsActivity.class),
				REQUEST_SETUP_WIZARD);
	}
}
