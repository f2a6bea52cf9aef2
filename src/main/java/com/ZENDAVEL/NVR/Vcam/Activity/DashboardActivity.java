/*
 * Start screen where the user picks fixed (IP camera) mode or action-camera mode from a two-item
 * grid. A tap asks for all four listed permissions, passing the item id as the request code.
 * EasyPermissions routes the system answer to onPermissionsGranted or onPermissionsDenied. When
 * all are granted, the id picks the mode; the camera opens if that mode's setup wizard has
 * finished, otherwise its wizard starts. Header buttons open the quick guide and the info screen.
 */
package com.ZENDAVEL.NVR.Vcam.Activity;

import android.Manifest;
import android.content.Intent;
import android.widget.Toast;

import com.ZENDAVEL.NVR.Vcam.Activity.Base.BaseDashboardActivity;
import com.ZENDAVEL.NVR.Vcam.Adapter.ImageTextGridAdapter;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.android.util.AndroidUtil;
import com.ZENDAVEL.common.Log.MyLog;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class DashboardActivity extends BaseDashboardActivity
		implements EasyPermissions.PermissionCallbacks
{
	private static final boolean localLOGD = false;

	/**
	 * These ids are both grid item ids and permission request codes, so they must stay distinct
	 * from each other.
	 */
	private static final int ID_IP_CAMERA = 0;
	private static final int ID_ACTION_CAMERA = 1;

	/**
	 * Every mode needs all four of these; the length of this array is the count
	 * onPermissionsGranted compares against.
	 */
	protected String[] mPermission =
			{
					Manifest.permission.CAMERA,
					Manifest.permission.RECORD_AUDIO,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			};

	@Override
	public int getHeaderTitleStrId()
	{
		MyLog.d(localLOGD, this, "getHeaderTitleStrId");
		return R.string.SelectMode;
	}

	@Override
	public String getHeaderTitleString()
	{
		MyLog.d(localLOGD, this, "getHeaderTitleString");
		// Returns null so the header uses the SelectMode string resource instead.
		return null;
	}

	@Override
	public int getHeaderLeftButtonImageResId()
	{
		MyLog.d(localLOGD, this, "getHeaderLeftButtonImageResId");
		return R.drawable.header_btn_quick_guide;
	}

	@Override
	public int getHeaderRightButtonImageResId()
	{
		MyLog.d(localLOGD, this, "getHeaderRightButtonImageResId");
		return R.drawable.header_btn_info;
	}

	@Override
	public void initBefore()
	{
		super.initBefore();
	}

	@Override
	public void initAfter()
	{
		super.initAfter();
		MyLog.d(localLOGD, this, "initAfter");
	}

	@Override
	public void fillImageTextGridItem(List<ImageTextGridAdapter.ImageTextGridItem> imageTextGridItems)
	{
		MyLog.d(localLOGD, this, "fillImageTextGridItem");
		imageTextGridItems.add(new ImageTextGridAdapter.ImageTextGridItem(ID_IP_CAMERA, R.drawable.camera_fix, R.string.FixMode));
		imageTextGridItems.add(new ImageTextGridAdapter.ImageTextGridItem(ID_ACTION_CAMERA, R.drawable.camera_action, R.string.ActionMode));
	}

	@Override
	public void doHeaderLeftButtonClick()
	{
		MyLog.d(localLOGD, this, "doHeaderLeftButtonClick");
		startActivity(new Intent(this, QuickGuideActivity.class));
	}

	@Override
	public void doHeaderRightButtonClick()
	{
		MyLog.d(localLOGD, this, "doHeaderRightButtonClick");
		startActivity(new Intent(this, InfoActivity.class));
	}

	@Override
	public void doItemClick(ImageTextGridAdapter.ImageTextGridItem imageTextGridItem)
	{
		MyLog.d(localLOGD, this, "imageTextGridItem");
		// The item id travels as the request code and comes back in onPermissionsGranted; if all
		// permissions are already held, the library reports them granted straight away.
		EasyPermissions.requestPermissions(this,
				AndroidUtil.getUserRejectDescription(this, mPermission),
				imageTextGridItem.mId, mPermission);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Hands the system result to EasyPermissions, which calls back onPermissionsGranted or
		// onPermissionsDenied on this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms)
	{
		MyLog.d(localLOGD, this, "onPermissionsGranted");
		// Acts only when every permission arrived in this callback; with 3 of 4 granted, 3 differs
		// from 4 and no mode starts.
		if (perms.size() == mPermission.length)
		{
			switch (requestCode)
			{
				case ID_IP_CAMERA:
					// The argument true asks about the fixed-mode wizard, false about the
					// action-camera one.
					if (mProfile.isSetupWizardFinished(true))
					{
						launchCameraActivity(true);
					}
					else
					{
						IPCameraSetupWizardWebServerActivity.launch(this, true);
					}
					break;
				case ID_ACTION_CAMERA:
					if (mProfile.isSetupWizardFinished(false))
					{
						launchCameraActivity(false);
					}
					else
					{
						// An unfinished action-camera setup begins with the server search screen
						// rather than the wizard's server page.
						FindServersActivity.launch(this, true, true);
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms)
	{
		// Android will no longer show the system prompt for a permanently denied permission, so
		// the user is sent to the app settings dialog to grant it there.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
		{
			new AppSettingsDialog.Builder(this).build().show();
		}
		else
		{
			// Otherwise a short toast explains only the permissions that were just refused, so
			// another tap can ask again.
			Toast.makeText(this,
					AndroidUtil.getUserRejectDescription(this, perms.toArray(new String[perms.size()])),
					Toast.LENGTH_SHORT).show();
		}
	}
}
