/*
 * Lets the user edit the action-camera NVR server connection and fill it from a server search. The
 * search button opens FindServersActivity for a result, and onActivityResult copies the chosen
 * server's name, address, port, user name and password into the form fields. onResume otherwise
 * reloads the server name from the shared profile, and a flag set in onActivityResult stops that
 * reload from overwriting the freshly filled fields.
 */
package com.ZENDAVEL.NVR.Vcam.Activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ZENDAVEL.NVR.Vcam.Activity.Base.BaseSettingsActivity;
import com.ZENDAVEL.NVR.Vcam.Data.NVRInfo;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Function.ActivityFunc;
import com.ZENDAVEL.common.Log.MyLog;

public class ActionCameraSettingsActivity extends BaseSettingsActivity
{
	private static final boolean localLOGD = false;

	private static final int REQUEST_NVR_INFO = 100;

	private static final int[] BtnIds = {
		R.id.IDBTN_SEARCH
	};

	/**
	 * Set when a search result has just filled the form; Android calls onActivityResult before
	 * onResume, so onResume reads and clears it to skip one profile reload.
	 */
	private boolean mResumeFromActivityResult = false;

	@Override
	protected void onResume()
	{
		super.onResume();
		MyLog.d(localLOGD, this, "onResume");
		if (mResumeFromActivityResult)
		{
			mResumeFromActivityResult = false;
		}
		else
		{
			EditText etServerName = (EditText)findViewById(R.id.IDET_SERVER_NAME);
			// A name not yet saved (null) shows as an empty field.
			if (etServerName != null) etServerName.setText(mProfile.getNVRServerName());
		}
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		MyLog.d(localLOGD, this, "onClick");

		switch (v.getId())
		{
			case R.id.IDBTN_SEARCH:
				onClickSearch();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.d(localLOGD, this, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
		switch (requestCode)
		{
			// Only a RESULT_OK answer fills the form; a cancelled search leaves the fields and the
			// flag untouched.
			case REQUEST_NVR_INFO:
				if (resultCode == RESULT_OK)
				{
					mResumeFromActivityResult = true;

					// The returned Intent is turned back into server data by the search screen's
					// own helper, so both sides share one Intent layout.
					NVRInfo nvrInfo = FindServersActivity.transferIntentToNVRInfo(data);

					EditText etServerName = (EditText)findViewById(R.id.IDET_SERVER_NAME);
					if (etServerName != null) etServerName.setText(nvrInfo.getServerName());

					EditText etIPAddr = (EditText)findViewById(R.id.IDET_IP_ADDR);
					if (etIPAddr != null) etIPAddr.setText(nvrInfo.getIPAddr());

					EditText etPortNum = (EditText)findViewById(R.id.IDET_PORT_NUM);
					// The port is converted to text because the field holds a string.
					if (etPortNum != null) etPortNum.setText(String.valueOf(nvrInfo.getPort()));

					EditText etUserName = (EditText)findViewById(R.id.IDET_USER_NAME);
					if (etUserName != null) etUserName.setText(nvrInfo.getUserName());

					EditText etPassword = (EditText)findViewById(R.id.IDET_PASSWORD);
					if (etPassword != null) etPassword.setText(nvrInfo.getPassword());
				}
			default:
				break;
		}
	}

	@Override
	protected boolean isFixMode()
	{
		MyLog.d(localLOGD, this, "isFixMode");
		// Always answers false, marking this screen as the action-camera variant to the base
		// class.
		return false;
	}

	@Override
	public void initAfter()
	{
		super.initAfter();
		MyLog.d(localLOGD, this, "initAfter");
		// Routes taps on the search button to onClick, which dispatches it to onClickSearch.
		ActivityFunc.setViewsClickListener(this, BtnIds);
	}

	private void onClickSearch()
	{
		MyLog.d(localLOGD, this, "onClickSearch");
		startActivityForResult(new Intent(this, FindServersActivity.class),
				REQUEST_NVR_INFO);
	}
}
