/*
 * Builds the shared settings screen for two camera modes, chosen by the subclass through
 * isFixMode. Fix mode shows the web-server port and credentials. The other mode shows NVR server
 * fields, filled from the launching intent or from the stored profile. initBefore stores the mode
 * in mFixMode, and initAfter copies profile values into the views. Each list-backed TextView keeps
 * its chosen index as an Integer tag, which the selection dialogs update. Pressing the footer
 * Start text validates the fields, writes every view back to mProfile through
 * saveSettingsToProfile, and launches the camera activity.
 */
package com.ZENDAVEL.NVR.Vcam.Activity.Base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ZENDAVEL.NVR.Vcam.Activity.FindServersActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.InfoActivity;
import com.ZENDAVEL.NVR.Vcam.Data.NVRInfo;
import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Dialog.ChooseFolderDialog;
import com.ZENDAVEL.common.Function.ActivityFunc;
import com.ZENDAVEL.common.Function.NetworkFunc;
import com.ZENDAVEL.common.Log.MyLog;

abstract public class BaseSettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	
	private static final boolean localLOGD = false;
			
	/**
	 * Views wired to this activity's onClick by ActivityFunc.setViewsClickListener in initAfter;
	 * each of these six ids has a matching case in onClick.
	 */
	private static final int[] ViewIds = new int[] {
		R.id.IDTV_FOOTER_TEXT,
		R.id.IDTV_VIDEO_FRAME_RATE,
		R.id.IDTV_VIDEO_BIT_RATE,
		R.id.IDTV_VIDEO_STREAMING_TYPE,
		R.id.IDTV_DIRECTORY,
		R.id.IDTV_OVERWRITE_FREE_SPACE_PERCENTAGE,
	};
	
	/**
	 * Request codes are compared in onActivityResult; 1 and 1000 are distinct, so the two cases
	 * never collide. REQUEST_SETUP_WIZARD is public, so code outside this class can use it.
	 */
	private static final int REQUEST_ENABLE_WIFI = 1;
	public static final int REQUEST_SETUP_WIZARD = 1000;
	
	/**
	 * Starts as true until initBefore copies isFixMode() into it. The layout choice, the set of
	 * fields shown, and every per-mode profile getter and setter in this class read it.
	 */
	private boolean mFixMode = true;
	
	/**
	 * Read once, in initBefore, so an answer that changes later does not affect a screen already
	 * built.
	 */
	abstract protected boolean isFixMode();
	
	@Override
	public void onClick(View v) {
		// The base handler sees every click first; the switch then acts only on the ids listed in
		// ViewIds and ignores all others.
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.IDTV_FOOTER_TEXT:
			onClickFooterText();
			break;
			
		case R.id.IDTV_VIDEO_FRAME_RATE:
			onClickVideoFrameRate();
			break;
			
		case R.id.IDTV_VIDEO_BIT_RATE:
			onClickVideoBitRate();
			break;
			
		case R.id.IDTV_VIDEO_STREAMING_TYPE:
			onClickVideoStreamingType();
			break;
			
		case R.id.IDTV_DIRECTORY:
			onClickDirectory();
			break;
			
		case R.id.IDTV_OVERWRITE_FREE_SPACE_PERCENTAGE:
			onClickOverwriteFreeSpacePercentage();
			break;
		}
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		switch (id) {
		case R.id.IDCHKBTN_EDGE_RECORDING:
			{
				// The first container is the edge-recording row itself; the rest are the sections
				// that depend on edge recording.
				int[] viewIds = new int[] {
					R.id.IDRELATIVE_EDGE_RECORDING_CONTAINER,
					R.id.IDLINEARLAYOUT_VIDEO_CONTAINER,
					R.id.IDLINEARLAYOUT_AUDIO_CONTAINER,
					R.id.IDLINEARLAYOUT_DIRECTORY_CONTAINER,
					R.id.IDLINEARLAYOUT_OVERWRITE_FREE_SPACE_PERCENTAGE_CONTAINER,
				};
				
				for (int i = 0; i < viewIds.length; i++) {
					View vw = findViewById(viewIds[i]);
					
					// The edge-recording row stays visible and only swaps its background: top-only
					// box when the sections below are shown, full box when they are hidden. The
					// other containers use GONE so they take no space, and any missing from the
					// current layout are skipped.
					if (viewIds[i] == R.id.IDRELATIVE_EDGE_RECORDING_CONTAINER) {						
						vw.setBackgroundResource(isChecked ? R.drawable.background_box_top : R.drawable.background_box);
					} else {
						if (vw != null) {
							vw.setVisibility(isChecked ? View.VISIBLE : View.GONE);
						}
					}
				}
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		MyLog.d(localLOGD, this, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
		
		// Each request code has its own case; other request codes are ignored after the super
		// call.
		switch (requestCode) {
		case REQUEST_ENABLE_WIFI:
			// Launches the camera only if the network check passes on return; otherwise nothing
			// happens.
			if (NetworkFunc.isInternetConnected(this)) {
				launchCameraActivity(mFixMode);
			}

			break;
			
		case REQUEST_SETUP_WIZARD:
			{
				if (resultCode == RESULT_OK) {
					// A successful wizard result opens the info screen, the same as pressing the
					// header right button.
					doHeaderRightButtonClick();
				}
			}
			break;
		}
	}
	
	@Override
	public int getContentLayoutId() {
		MyLog.d(localLOGD, this, "getContentLayoutId");
		// Because mFixMode starts true, a call made before initBefore sets the mode returns the IP
		// camera layout.
		if (mFixMode) {
			return R.layout.content_ip_camera_settings;
		} else {
			return R.layout.content_action_camera_settings;
		}
	}

	@Override
	public int getHeaderLayoutId() {
		MyLog.d(localLOGD, this, "getHeaderLayoutId");
		return R.layout.header_standard;
	}
	
	@Override
	public String getHeaderTitleString() {
		MyLog.d(localLOGD, this, "getHeaderTitleString");
		
		return null;
	}
	
	@Override
	public int getFooterLayoutId() {
		MyLog.d(localLOGD, this, "getFooterLayoutId");
		return R.layout.footer_text;
	}

	@Override
	public int getHeaderTitleStrId() {
		MyLog.d(localLOGD, this, "getHeaderTitleStrId");
		return R.string.Settings;
	}

	@Override
	public int getHeaderLeftButtonImageResId() {
		MyLog.d(localLOGD, this, "getHeaderLeftButtonImageResId");
		return R.drawable.header_btn_backward;
	}

	@Override
	public int getHeaderRightButtonImageResId() {
		MyLog.d(localLOGD, this, "getHeaderRightButtonImageResId");
		return R.drawable.header_btn_info;
	}
	
	@Override
	public void initBefore() {
		MyLog.d(localLOGD, this, "initBefore");

		mFixMode = isFixMode();
		
		// The caller receives RESULT_CANCELED unless a later setResult changes it; no code in this
		// class sets another result.
		setResult(RESULT_CANCELED);
	}
	
	@Override
	public void initAfter() {
		MyLog.d(localLOGD, this, "initAfter");
		
		TextView tv;
		CheckBox chkBtn;
		
		tv = (TextView) findViewById(R.id.IDTV_FOOTER_TEXT);
		if (tv != null) {
			// The footer text serves as the Start button; its clicks go to onClickFooterText.
			tv.setText(R.string.Start);
		}

		
		if (mFixMode) {
			EditText portNumEt = (EditText) findViewById(R.id.IDET_PORT_NUM);
			if (portNumEt != null) {
				portNumEt.setText(String.valueOf(mProfile.getWebServerPortNum()));
			}
			
			EditText userNameEt = (EditText) findViewById(R.id.IDET_USER_NAME);
			if (userNameEt != null) {
				userNameEt.setText(mProfile.getWebServerUserName());
			}
			
			EditText passwordEt = (EditText) findViewById(R.id.IDET_PASSWORD);
			if (passwordEt != null) {
				passwordEt.setText(mProfile.getWebServerPassword());
			}
		} else {
			// Server details passed in the launching intent take priority over the stored profile.
			// When the intent yields no NVRInfo (null), each field falls back to its profile
			// value.
			NVRInfo nvrInfo = FindServersActivity.transferIntentToNVRInfo(getIntent());
			
			EditText nvrServerNameEt = (EditText) findViewById(R.id.IDET_SERVER_NAME);
			if (nvrServerNameEt != null) {
				nvrServerNameEt.setText(nvrInfo != null ? nvrInfo.getServerName() : mProfile.getNVRServerName());
			}
			
			EditText ipAddrMt = (EditText) findViewById(R.id.IDET_IP_ADDR);
			if (ipAddrMt != null) {
				ipAddrMt.setText(nvrInfo != null ? nvrInfo.getIPAddr() : mProfile.getNVRServerIPAddr());
			}
			
			EditText portNumEt = (EditText) findViewById(R.id.IDET_PORT_NUM);
			if (portNumEt != null) {
				portNumEt.setText(String.valueOf(nvrInfo != null ? nvrInfo.getPort() : mProfile.getNVRServerPortNum()));
			}
			
			EditText userNameEt = (EditText) findViewById(R.id.IDET_USER_NAME);
			if (userNameEt != null) {
				userNameEt.setText(nvrInfo != null ? nvrInfo.getUserName() : mProfile.getNVRServerUserName());
			}
			
			EditText passwordEt = (EditText) findViewById(R.id.IDET_PASSWORD);
			if (passwordEt != null) {
				passwordEt.setText(nvrInfo != null ? nvrInfo.getPassword() : mProfile.getNVRServerPassword());
			}
			
			// The channel name always comes from the profile, even when the intent supplies the
			// other server details.
			EditText channelNameEt = (EditText) findViewById(R.id.IDET_CHANNEL_NAME);
			if (channelNameEt != null) {
				channelNameEt.setText(mProfile.getNVRServerChannelName());
			}
		}

		
		chkBtn = (CheckBox) findViewById(R.id.IDCHKBTN_WIFI_ONLY);
		if (chkBtn != null) {
			chkBtn.setChecked(mProfile.isWiFiOnlyEnabled(mFixMode));
		}
		
		// These calls set both the shown name and the index tag. selectValueDialog and
		// saveSettingsToProfile cast that tag to Integer, so the tag must be set here first.
		initTextViewValue(R.id.IDTV_VIDEO_FRAME_RATE);
		initTextViewValue(R.id.IDTV_VIDEO_BIT_RATE);
		
		chkBtn = (CheckBox) findViewById(R.id.IDCHKBTN_GPS);
		if (chkBtn != null) {
			chkBtn.setChecked(mProfile.isGPSEnabled(mFixMode));
		}
		
		boolean isEdgeRecordingEnabled = mProfile.isEdgeRecordingEnabled(mFixMode);
		chkBtn = (CheckBox) findViewById(R.id.IDCHKBTN_EDGE_RECORDING);
		if (chkBtn != null) {
			// The listener is attached before setChecked so later user toggles update the
			// containers. setChecked notifies only when the state actually changes, so no callback
			// fires if the box already matches the profile. The explicit onCheckedChanged call
			// syncs container visibility in both cases.
			chkBtn.setOnCheckedChangeListener(this);
			chkBtn.setChecked(isEdgeRecordingEnabled);
			onCheckedChanged(chkBtn, isEdgeRecordingEnabled);
		}
		
		initTextViewValue(R.id.IDTV_VIDEO_STREAMING_TYPE);
		
		chkBtn = (CheckBox) findViewById(R.id.IDCHKBTN_AUDIO);
		if (chkBtn != null) {
			chkBtn.setChecked(mProfile.isAudioEnabled(mFixMode));
		}
		
		tv = (TextView) findViewById(R.id.IDTV_DIRECTORY);
		if (tv != null) {
			tv.setText(mProfile.getDirectory(mFixMode));
		}

		initTextViewValue(R.id.IDTV_OVERWRITE_FREE_SPACE_PERCENTAGE);

		// The click listeners are attached only after every value is in place.
		ActivityFunc.setViewsClickListener(this, ViewIds);
		
		// Compile-time feature switches in VcamPredefine hide whole frames. Their checkboxes are
		// still filled here and still saved by saveSettingsToProfile.
		if (VcamPredefine.SUPPORT_LOCATION == false) {
			View locVw = findViewById(R.id.IDLINEAR_LOCATION_FRAME);
			if (locVw != null) {
				locVw.setVisibility(View.GONE);
			}
		}

		if (VcamPredefine.SUPPORT_EDGE_RECORDING == false) {
			View edRecordingVw = findViewById(R.id.IDLINEAR_EDGE_RECORDING_FRAME);
			if (edRecordingVw != null) {
				edRecordingVw.setVisibility(View.GONE);
			}
		}
	}
		
	@Override
	public void deinitAfter() {
		MyLog.d(localLOGD, this, "deinitAfter");
	}

	@Override
	public void doHeaderLeftButtonClick() {
		MyLog.d(localLOGD, this, "doHeaderLeftButtonClick");
		// Leaves without saving; the result stays RESULT_CANCELED as set in initBefore.
		finish();
	}

	@Override
	public void doHeaderRightButtonClick() {
		MyLog.d(localLOGD, this, "doHeaderRightButtonClick");
		Intent intent = new Intent(this, InfoActivity.class);
		startActivity(intent);	
	}
	
	/**
	 * Looks up the names array and the stored index for one list-backed view, shows that name, and
	 * keeps the index as the view's tag. Unknown ids and missing views return without changes.
	 */
	private void initTextViewValue(int idOfTextView) {
		MyLog.d(localLOGD, this, "initTextViewValue");
		TextView textView = null;
	
		textView = (TextView) findViewById(idOfTextView);
		if (textView == null) {
			return;
		}
		
		String[] strArray = null;
		int index = 0;
		
		switch (idOfTextView) {	
		case R.id.IDTV_VIDEO_FRAME_RATE:
			strArray = getResources().getStringArray(R.array.VideoFrameRateNames);
			index = mProfile.getVideoFrameRateIndex(mFixMode);
			break;
			
		case R.id.IDTV_VIDEO_BIT_RATE:
			strArray = getResources().getStringArray(R.array.VideoBitRateNames);
			index = mProfile.getVideoBitRateIndex(mFixMode);
			break;
			
		case R.id.IDTV_VIDEO_STREAMING_TYPE:
			strArray = getResources().getStringArray(R.array.VideoStreamingTypeNames);
			index = mProfile.getVideoStreamingTypeIndex(mFixMode);
			break;
			
		case R.id.IDTV_OVERWRITE_FREE_SPACE_PERCENTAGE:
			strArray = getResources().getStringArray(R.array.OverwriteFreeSpacePercentageNames);
			index = mProfile.getOverwriteFreeSpacePercentageIndex(mFixMode);
			break;
			
		default:
			return;
		}
		
		// An out-of-range stored index is clamped to 0. For example, a stored index of 7 with a
		// four-entry array shows the first name and tags 0.
		if (strArray == null || index < 0 || index >= strArray.length) {
			index = 0;
		}
		textView.setText(strArray[index]);
		// The tag holds the array position, not the text. It is read back by selectValueDialog and
		// saveSettingsToProfile.
		textView.setTag(index);		// save index.
	}

	/**
	 * Copies each view present in the current layout into mProfile for the active mode, then
	 * commits. Fields whose view is absent keep their previous profile values.
	 */
	protected void saveSettingsToProfile() {
		MyLog.d(localLOGD, this, "saveSettingsToProfile");
		
		CheckBox chkBtn;

		if (mFixMode) {
			EditText portNumEt = (EditText) findViewById(R.id.IDET_PORT_NUM);
			if (portNumEt != null) {
				String portNumStr = portNumEt.getText().toString();
				int portNum = 0;
				try {
					// Empty or non-numeric text makes parseInt throw, so the default web-server
					// port is used instead.
					portNum = Integer.parseInt(portNumStr);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					portNum = VcamPredefine.DEFAULT_WEB_SERVER_PORT_NUMBER;
				}
				// A parsed number outside the min to max range is also replaced by the default, so
				// the stored port always lies within the range.
				if (portNum < VcamPredefine.MIN_WEB_SERVER_PORT_NUMBER || portNum > VcamPredefine.MAX_WEB_SERVER_PORT_NUMBER) {
					portNum = VcamPredefine.DEFAULT_WEB_SERVER_PORT_NUMBER;
				}
				mProfile.setWebServerPortNum(portNum);
			}
			
			EditText userNameEt = (EditText) findViewById(R.id.IDET_USER_NAME);
			if (userNameEt != null) {
				mProfile.setWebServerUserName(userNameEt.getText().toString());
			}
			
			EditText passwordEt = (EditText) findViewById(R.id.IDET_PASSWORD);
			if (passwordEt != null) {
				mProfile.setWebServerPassword(passwordEt.getText().toString());
			}
		} else {
			EditText nvrServerNameEt = (EditText) findViewById(R.id.IDET_SERVER_NAME);
			if (nvrServerNameEt != null) {
				mProfile.setNVRServerName(nvrServerNameEt.getText().toString());
			}
			
			EditText ipAddrMt = (EditText) findViewById(R.id.IDET_IP_ADDR);
			if (ipAddrMt != null) {
				mProfile.setNVRServerIPAddr(ipAddrMt.getText().toString());
			}
			
			// Same parse-and-clamp rule as fix mode, but using the NVR port default and range.
			EditText portNumEt = (EditText) findViewById(R.id.IDET_PORT_NUM);
			if (portNumEt != null) {
				String portNumStr = portNumEt.getText().toString();
				int portNum = 0;
				try {
					portNum = Integer.parseInt(portNumStr);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					portNum = VcamPredefine.DEFAULT_NVR_SERVER_PORT_NUMBER;
				}
				if (portNum < VcamPredefine.MIN_NVR_SERVER_PORT_NUMBER || portNum > VcamPredefine.MAX_NVR_SERVER_PORT_NUMBER) {
					portNum = VcamPredefine.DEFAULT_NVR_SERVER_PORT_NUMBER;
				}
				mProfile.setNVRServerPortNum(portNum);
			}
			
			EditText userNameEt = (EditText) findViewById(R.id.IDET_USER_NAME);
			if (userNameEt != null) {
				mProfile.setNVRServerUserName(userNameEt.getText().toString());
			}
			
			EditText passwordEt = (EditText) findViewById(R.id.IDET_PASSWORD);
			if (passwordEt != null) {
				mProfile.setNVRServerPassword(passwordEt.getText().toString());
			}
			
			EditText channelNameEt	 = (EditText) findViewById(R.id.IDET_CHANNEL_NAME);
			if (channelNameEt != null) {
				mProfile.setNVRServerChannelName(channelNameEt.getText().toString());
			}
		}

		chkBtn = (CheckBox) findViewById(R.id.IDCHKBTN_WIFI_ONLY);
		if (chkBtn != null) {
			mProfile.enableWiFiOnly(mFixMode, chkBtn.isChecked());
		}
		
		TextView textView;
		
		textView = (TextView) findViewById(R.id.IDTV_VIDEO_FRAME_RATE);
		if (textView != null) {
			// The saved value is the tag index set by initTextViewValue or by the selection
			// dialog, not the displayed name.
			mProfile.setVideoFrameRateIndex(mFixMode, (Integer) textView.getTag());
		}
		
		textView = (TextView) findViewById(R.id.IDTV_VIDEO_BIT_RATE);
		if (textView != null) {
			mProfile.setVideoBitRateIndex(mFixMode, (Integer) textView.getTag());
		}
		
		chkBtn = (CheckBox) findViewById(R.id.IDCHKBTN_GPS);
		if (chkBtn != null) {
			mProfile.enableGPS(mFixMode, chkBtn.isChecked());
		}
		
		chkBtn = (CheckBox) findViewById(R.id.IDCHKBTN_EDGE_RECORDING);
		if (chkBtn != null) {
			mProfile.enableEdgeRecording(mFixMode, chkBtn.isChecked());
		}
		
		textView = (TextView) findViewById(R.id.IDTV_VIDEO_STREAMING_TYPE);
		if (textView != null) {
			mProfile.setVideoStreamingTypeIndex(mFixMode, (Integer) textView.getTag());
		}
		
		chkBtn = (CheckBox) findViewById(R.id.IDCHKBTN_AUDIO);
		if (chkBtn != null) {
			mProfile.enableAudio(mFixMode, chkBtn.isChecked());
		}
		
		textView = (TextView) findViewById(R.id.IDTV_DIRECTORY);
		if (textView != null) {
			// The directory is saved as the text shown, which ChooseFolderDialog may have
			// replaced.
			mProfile.setDirectory(mFixMode, textView.getText().toString());
		}
		
		textView = (TextView) findViewById(R.id.IDTV_OVERWRITE_FREE_SPACE_PERCENTAGE);
		if (textView != null) {
			mProfile.setOverwriteFreeSpacePercentageIndex(mFixMode, (Integer) textView.getTag());
		}
		
		mProfile.commit();
	}
	
	/**
	 * Empty server fields are reported before the port range, and each check returns early, so at
	 * most one toast appears. Nothing is saved or launched unless both checks pass.
	 */
	protected void onClickFooterText() {
		MyLog.d(localLOGD, this, "onClickFooterText");
		
		if (!isServerInfoValid()) {
			return;
		}
		
		if (!isPortNumValid()) {
			return;
		}
		
		saveSettingsToProfile();
		
		// just launch camera activity.
		launchCameraActivity(mFixMode);
		
	}
	
	private void onClickVideoFrameRate() {
		MyLog.d(localLOGD, this, "onClickVideoFrameRate");
		selectValueDialog(R.id.IDTV_VIDEO_FRAME_RATE, R.array.VideoFrameRateNames, R.string.FrameRate);
	}
	
	private void onClickVideoBitRate() {
		MyLog.d(localLOGD, this, "onClickVideoBitRate");
		selectValueDialog(R.id.IDTV_VIDEO_BIT_RATE, R.array.VideoBitRateNames, R.string.BitRate);
	}

	private void onClickVideoStreamingType() {
		MyLog.d(localLOGD, this, "onClickVideoStreamingType");
		
		// Devices below Jelly Bean are offered the names in LowVideoStreamingTypeNames; the chosen
		// position is stored in the tag in the same way.
		int idOfArray = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? R.array.LowVideoStreamingTypeNames : R.array.VideoStreamingTypeNames;
		selectValueDialog(R.id.IDTV_VIDEO_STREAMING_TYPE, idOfArray, R.string.Video);
	}
	
	private void onClickDirectory() {
		MyLog.d(localLOGD, this, "onClickDirectory");
		
		final TextView tv = (TextView) findViewById(R.id.IDTV_DIRECTORY);
		if (tv == null) {
			return;
		}
		
		// The chooser opens at the directory shown. The chosen path only updates the TextView and
		// reaches the profile when saveSettingsToProfile runs on Start.
		ChooseFolderDialog.show(this, tv.getText().toString(), new ChooseFolderDialog.OnChooseFolderDialogListener() {			
			@Override
			public void onChooseFolder(String folderPath) {
				tv.setText(folderPath);
			}
		});		
	}
	
	private void onClickOverwriteFreeSpacePercentage() {
		MyLog.d(localLOGD, this, "onClickOverwriteFreeSpacePercentage");

		selectValueDialog(R.id.IDTV_OVERWRITE_FREE_SPACE_PERCENTAGE, R.array.OverwriteFreeSpacePercentageNames, R.string.OverwriteFreeSpacePercentage);
	}
	
	/**
	 * Shows a single-choice list built from a string array, preselecting the row given by the
	 * view's index tag. A tap writes the chosen name and position back to the view.
	 */
	private void selectValueDialog(int idOfTextView, int idOfArray, int idOfTitle) {
		MyLog.d(localLOGD, this, "selectValueDialog: textViewId=" + idOfTextView + ", arrayId=" + idOfArray);
			
		final TextView tv = (TextView) findViewById(idOfTextView);
		if (tv == null) {
			return;
		}
		
		final String[] nameArray = getResources().getStringArray(idOfArray);
		if (nameArray == null) {
			return;
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, nameArray);
		// The unboxing requires the tag to have been set by initTextViewValue beforehand.
		int selectedIndex = (Integer) tv.getTag();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(idOfTitle);
		// Back or an outside touch cancels the dialog and leaves the view's name and tag
		// unchanged.
		builder.setCancelable(true);
		
		builder.setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				// A tap dismisses the dialog at once; the new position becomes the tag that
				// saveSettingsToProfile later stores.
				dialog.dismiss();
				tv.setText(nameArray[position]);
				tv.setTag(position);
			}
		});
        final AlertDialog dialog = builder.create();
        dialog.show();
	}

	/**
	 * Fix mode needs no server fields and always passes. Otherwise it checks IP, port, user name,
	 * password and channel name in that order. The first empty field shows its message and fails;
	 * the server name field is not checked.
	 */
	protected boolean isServerInfoValid() {
		MyLog.d(localLOGD, null, "isServerInfoValid");

		if (mFixMode) {
			return true;
		} else {
			int[] checkList = new int[] {
				R.id.IDET_IP_ADDR,
				R.id.IDET_PORT_NUM,
				R.id.IDET_USER_NAME,
				R.id.IDET_PASSWORD,
				R.id.IDET_CHANNEL_NAME,
			};
			
			for (int i = 0; i < checkList.length; i++) {
				EditText et = (EditText) findViewById(checkList[i]);
				// A field missing from the layout counts as filled.
				if (et == null) {
					continue;
				}
				
				String text = et.getText().toString();
				if (text != null && text.length() > 0) {
					continue;
				}
				
				// The initial value serves the channel name, the only listed field without its own
				// case.
				int idOfStr = R.string.ServerChannelNameIsEmpty;
				switch (checkList[i]) {
				case R.id.IDET_IP_ADDR:
					idOfStr = R.string.ServerIPAddrIsEmpty;
					break;
					
				case R.id.IDET_PORT_NUM:
					idOfStr = R.string.ServerPortNumIsEmpty;
					break;
					
				case R.id.IDET_USER_NAME:
					idOfStr = R.string.ServerUserNameIsEmpty;
					break;
					
				case R.id.IDET_PASSWORD:
					idOfStr = R.string.ServerPasswordIsEmpty;
					break;					
				}

				Toast.makeText(this, idOfStr, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		return true;
	}
	
	protected boolean isPortNumValid() {
		MyLog.d(localLOGD, null, "isPortNumValid");
		
		EditText portNumEt = (EditText) findViewById(R.id.IDET_PORT_NUM);
		// If the layout has no port field, the check passes.
		if (portNumEt != null) {
			String portNumStr = portNumEt.getText().toString();
			// -1 remains when parsing fails and is then compared against the range like any parsed
			// value.
			int portNum = -1;
			try {
				portNum = Integer.parseInt(portNumStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			// The allowed range depends on the mode: web-server limits in fix mode, NVR limits
			// otherwise.
			int minPortNum = mFixMode ? VcamPredefine.MIN_WEB_SERVER_PORT_NUMBER : VcamPredefine.MIN_NVR_SERVER_PORT_NUMBER;
			int maxPortNum = mFixMode ? VcamPredefine.MAX_WEB_SERVER_PORT_NUMBER : VcamPredefine.MAX_NVR_SERVER_PORT_NUMBER;
			if (portNum < minPortNum || portNum > maxPortNum) {
				// The message shows the range limits for the current mode, for example the NVR
				// minimum and maximum when mFixMode is false.
				String errMsg = String.format(getString(R.string.PortNumRangeFormat), minPortNum, maxPortNum);
				Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		return true;
	}

}
