/*
 * Tests IPCameraActivity against two cameras from CameraHost and a bound HttpServerService, all
 * prepared anew before each test. The helpers click views, pick rows from the list dialogs and
 * move seek bars. The tests then read the resulting state from the camera the app opened and from
 * the screen's labels. The second test closes the screen, seeds the cameras again with their
 * defaults and reopens it, so any settings that reappear must have been stored and applied by the
 * app.
 */
package com.ZENDAVEL.NVR.Vcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ZENDAVEL.NVR.Vcam.Activity.IPCameraActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.IPCameraDashboardActivity;
import com.ZENDAVEL.NVR.Vcam.Service.HttpServerService;
import com.ZENDAVEL.common.Function.NetworkFunc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The camera screen with the phone's two cameras: preview, controls, labels, saved settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraHost.HostCamera.class)
public class CameraScreenTest {
	private IPCameraActivity mActivity;

	@Before
	public void openScreen() {
		CameraHost.addCameras(2);
		// The service is bound before start so the binding the activity makes gets the service's
		// binder.
		CameraHost.bindable(HttpServerService.class);
		mActivity = start();
	}

	private static IPCameraActivity start() {
		return CameraHost.start(IPCameraActivity.class, new Intent(RuntimeEnvironment.getApplication(), IPCameraActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	/**
	 * sOpened is read on every call, so after a camera switch or a restart this returns the newly
	 * opened camera.
	 */
	private static Camera.Parameters camera() {
		return CameraHost.HostCamera.sOpened.getParameters();
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		mActivity.findViewById(id).performClick();
		// Lets work posted by the click run before the test looks at the result.
		CameraHost.idle(100);
	}

	/** Opens the dialog of button id and picks the row that reads label. */
	private void choose(int id, String label) {
		click(id);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = dialog.getListView();
		// Rows are compared with equals on the item objects, so a row matches only if its item is
		// the label string itself.
		for (int i = 0; i < rows.getCount(); i++)
			if (label.equals(rows.getItemAtPosition(i))) shadowOf(dialog).clickOnItem(i);
		CameraHost.idle(100);
		// If no row matched, nothing was clicked and the dialog is still up, so this fails with
		// the label named in the message.
		assertFalse(label + " not offered", dialog.isShowing());
	}

	/** Opens the exposure slider and slides it to progress. */
	private String slideExposure(int progress) {
		click(R.id.IDIV_EXPOSURE_COMPENSATATION);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.IDSB_LEVEL)).setProgress(progress);
		// Returns the value the dialog shows after the move.
		return ((TextView) dialog.findViewById(R.id.IDTV_VALUE)).getText().toString();
	}

	private void zoom(int progress) {
		((SeekBar) mActivity.findViewById(R.id.IDVSB_ZOOM_LEVEL)).setProgress(progress);
	}

	@Test
	public void previewRunsAndTheControlsSetTheCamera() {
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shadowOf(CameraHost.HostCamera.sOpened).isPreviewing());
		assertTrue(text(R.id.IDTV_SYSTEM_TIME).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The screen must show the same address that NetworkFunc.getIPAddress reports.
		assertEquals(NetworkFunc.getIPAddress(mActivity, false), text(R.id.IDTV_IP_ADDRESS));
		// 640x480 is the preview-size default that addCameras seeds.
		assertEquals("640 x 480", text(R.id.IDTV_RESOLUTION));

		choose(R.id.IDIV_RESOLUTION, "720p (1280x720)");
		assertEquals("1280x720", camera().get("preview-size"));
		assertEquals("1280 x 720", text(R.id.IDTV_RESOLUTION));

		click(R.id.IDIV_SETTINGS);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.IDLINEARLAYOUT_SETTINGS_BAR).getVisibility());
		choose(R.id.IDIV_ANTIBANDING, "50hz");
		choose(R.id.IDIV_COLOR_EFFECT, "sepia");
		choose(R.id.IDIV_FLASH_MODE, "torch");
		choose(R.id.IDIV_FOCUS_MODE, "macro");
		choose(R.id.IDIV_SCENE_MODE, "night");
		choose(R.id.IDIV_WHITE_BALANCE, "daylight");
		assertEquals("50hz sepia torch macro night daylight", camera().getAntibanding() + " " + camera().getColorEffect() + " "
				+ camera().getFlashMode() + " " + camera().getFocusMode() + " " + camera().getSceneMode() + " " + camera().getWhiteBalance());
		// Choosing a focus mode must also have led to an autofocus request.
		assertTrue(shadowOf(CameraHost.HostCamera.sOpened).hasRequestedAutoFocus());
		// The slider runs from -6 to +6 steps of 0.5 EV.
		assertEquals("3.0", slideExposure(12));
		// Progress 12 minus 6 is 6 steps, shown as 6 * 0.5 = "3.0".
		assertEquals(6, camera().getExposureCompensation());
		zoom(2);
		// The zoom index follows the seek bar directly.
		assertEquals(2, camera().getZoom());
		// Index 2 of the seeded zoom-ratios 100,150,200,300 is 200, shown as "2.0x".
		assertEquals("2.0x", text(R.id.IDTV_ZOOM_VALUE));

		click(R.id.IDIV_BLACK_SCREEN);
		// The black screen hides the camera container but leaves the camera previewing.
		assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.IDRELATIVELAYOUT_CAMERA_CONTAINER).getVisibility());
		click(R.id.IDFRAMELAYOUT_BLACK_CAMERA_PREVIEW);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.IDRELATIVELAYOUT_CAMERA_CONTAINER).getVisibility());
		assertEquals(View.GONE, mActivity.findViewById(R.id.IDFRAMELAYOUT_BLACK_CAMERA_PREVIEW).getVisibility());

		// This keeps the back camera, since the switch makes sOpened point to the new one.
		Camera back = CameraHost.HostCamera.sOpened;
		click(R.id.IDIV_SWITCH_CAMERA);
		// Id 1 is the front camera in the order addCameras uses.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isReleased());
		assertTrue(shadowOf(CameraHost.HostCamera.sOpened).isPreviewing());

		mActivity.onBackPressed();
		assertEquals("Press Back again to exit.", ShadowToast.getTextOfLatestToast());
		// A single Back only warns with a toast; a second one is needed to finish the screen.
		assertFalse(mActivity.isFinishing());
		mActivity.onBackPressed();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void cameraSettingsAreSavedWhenTheScreenClosesAndAppliedWhenItOpens() {
		choose(R.id.IDIV_RESOLUTION, "QVGA (320x240)");
		choose(R.id.IDIV_COLOR_EFFECT, "sepia");
		choose(R.id.IDIV_WHITE_BALANCE, "daylight");
		// A negative exposure is a value like any other.
		slideExposure(4);
		zoom(3);
		click(R.id.IDIV_DASHBOARD);
		assertEquals(IPCameraDashboardActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(mActivity.isFinishing());
		// Pauses, stops and destroys the screen, and everything chosen above must survive this.
		CameraHost.close();

		// The phone's cameras start again with their drivers' defaults.
		CameraHost.addCameras(2);
		// sOpened is now the freshly seeded camera, with an effect of "none", so any values seen
		// after start can only come from the app.
		assertEquals("none", camera().getColorEffect());
		mActivity = start();
		// An exposure of -2 comes from progress 4 minus 6, and a zoom of 3 is the seeded max-zoom.
		assertEquals("320x240 sepia daylight -2 3", camera().get("preview-size") + " " + camera().getColorEffect() + " "
				+ camera().getWhiteBalance() + " " + camera().getExposureCompensation() + " " + camera().getZoom());
		assertEquals("320 x 240", text(R.id.IDTV_RESOLUTION));
	}
}
