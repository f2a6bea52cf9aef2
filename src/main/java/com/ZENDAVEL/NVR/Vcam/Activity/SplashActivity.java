/*
 * Shows a splash image, then on timeout asks for camera, audio, fine location and storage
 * permissions through EasyPermissions. onRequestPermissionsResult forwards the system result to
 * EasyPermissions, which calls the granted and denied callbacks here. When all four are granted,
 * the app goes to the quick guide on first run. Otherwise it goes to the dashboard or the
 * IP-camera flow, and the splash then finishes. On a denial it shows the app settings dialog, or
 * shows a toast and closes.
 */
package com.ZENDAVEL.NVR.Vcam.Activity;

import android.Manifest;
import android.content.Intent;
import android.widget.Toast;

import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.Data.VcamProfile;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.NVR.Vcam.VcamApplication;
import com.ZENDAVEL.android.util.AndroidUtil;
import com.ZENDAVEL.common.Activity.BaseSplashActivity;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends BaseSplashActivity implements EasyPermissions.PermissionCallbacks
{
	/**
	 * Value returned by getSplashTimeout to the base splash class.
	 */
	private static final int SPLASH_TIMEOUT = 2000;
	private VcamProfile mProfile = null;
	protected String[] mPermission = new String[] {
			Manifest.permission.CAMERA,
		    Manifest.permission.RECORD_AUDIO,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,};

	@Override public void init() {
		super.init();

		// Mark the app as relaunched when the intent asks for it
		if (getIntent() != null && getIntent().getBooleanExtra(VcamApplication.IS_RELAUNCH, false))
			VcamApplication.setIsRelaunch(true);

		mProfile = new VcamProfile(this);
	}

	@Override
	public void splashTimeout() {
		// Request code 100; the rationale text is built from the same permission list.
		EasyPermissions.requestPermissions(
			this,
			AndroidUtil.getUserRejectDescription(this, mPermission),
			100, mPermission);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		try {
			// Routing happens only when every requested permission is in the granted list; with a
			// partial grant nothing happens here and the denied callback deals with the rest.
			if (perms.size() == mPermission.length) {
				// Start main activity
				if (mProfile.isFirstRun()) {
					startActivity(new Intent(this, QuickGuideActivity.class));
				} else {
					if (VcamPredefine.SUPPORT_ACTION_CAMERA) {
						startActivity(new Intent(this, DashboardActivity.class));
					} else {
						// Without action-camera support, the IP-camera screen opens only once the
						// setup wizard has finished; otherwise the wizard is launched.
						if (mProfile.isSetupWizardFinished(true)) {
							startActivity(new Intent(this, IPCameraActivity.class));
						} else {
							IPCameraSetupWizardWebServerActivity.launch(this, false);
						}
					}
				}
				finish();
			}

		} catch (Exception e) {
			// Any exception while routing is only printed, so the splash stays open.
			e.printStackTrace();
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// If a permission was permanently denied, asking again cannot show a prompt, so the user
		// is sent to the app settings instead.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).build().show();
		} else {
			Toast.makeText(this, AndroidUtil.getUserRejectDescription(this, perms.toArray(new String[perms.size()])), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override public int getSplashImageResId(boolean isPortrait) {
		return isPortrait?
				R.drawable.ic_portrait_splash:
				R.drawable.ic_landscape_splash;
	}

	@Override public int getSplashTimeout() {
		return SPLASH_TIMEOUT;
	}
}
