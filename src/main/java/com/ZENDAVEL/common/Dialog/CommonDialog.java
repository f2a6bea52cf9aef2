/*
 * Builds two alert dialogs that send the user to a system settings screen. Each dialog is built on
 * context, but the settings screen is started from activity with startActivityForResult, so
 * activity receives the request code when the user returns. The two codes differ, so one
 * onActivityResult can tell the cases apart. Cancel buttons have no handler and only dismiss.
 */
package com.ZENDAVEL.common.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Log.MyLog;

/**
 * Alerts that send the user to a system settings screen; the activity gets the result in
 * onActivityResult with the request code named below.
 */
public class CommonDialog {

	/**
	 * Debug switch for MyLog.d; false silences this class's logging.
	 */
	private static final boolean localLOGD = false;

	// The activities handle these request codes in onActivityResult.
	public static final int REQUEST_CODE_NO_NETWORK = 1;
	public static final int REQUEST_CODE_GPS_DISABLED = 2;

	/**
	 * Callback for the Ignore button of the GPS alert; it runs on the UI thread that handles
	 * dialog clicks.
	 */
	public interface OnCommonDialogListener {
		public void onIgnoreClick();
	}

	/**
	 * Settings opens the wireless settings for result REQUEST_CODE_NO_NETWORK; Cancel only closes.
	 * The listener is not used by this alert and may be null.
	 */
	public static void showNoNetworkIsAvailableAlertToUser(Context context, final Activity activity, OnCommonDialogListener listener) {
		MyLog.d(localLOGD, context, "showNoNetworkIsAvailableAlertToUser");

		new AlertDialog.Builder(context)
			.setTitle(R.string.CommonDialogNoNetworkTitle)
			.setMessage(R.string.CommonDialogNoNetworkMessage)
			.setPositiveButton(R.string.CommonDialogSettings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The click handler captures activity, which must be non-null when Settings is
					// pressed, or this throws NullPointerException.
					activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), REQUEST_CODE_NO_NETWORK);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/**
	 * Settings opens the location settings for result REQUEST_CODE_GPS_DISABLED, Ignore calls
	 * listener.onIgnoreClick (when a listener is given), Cancel only closes.
	 */
	public static void showGPSDisabledAlertToUser(Context context, final Activity activity, final OnCommonDialogListener listener) {
		MyLog.d(localLOGD, context, "showGPSDisabledAlertToUser");

		new AlertDialog.Builder(context)
			.setTitle(R.string.CommonDialogGPSDisabledTitle)
			.setMessage(R.string.CommonDialogGPSDisabledMessage)
			.setPositiveButton(R.string.CommonDialogSettings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_GPS_DISABLED);
				}
			})
			.setNeutralButton(R.string.CommonDialogIgnore, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A null listener makes Ignore behave like Cancel.
					if(listener != null) {
						listener.onIgnoreClick();
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
