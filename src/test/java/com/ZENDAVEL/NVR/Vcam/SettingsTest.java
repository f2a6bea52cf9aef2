/*
 * Runs the settings screens of both modes, the two-step IP setup wizard and the directory chooser
 * through their views. It then reads a fresh VcamProfile, so each test covers both what the screen
 * shows and what was committed. settings reaches a screen as a user does, by opening a dashboard
 * and tapping its second cell. footer presses Start or Next and returns null when validation
 * refused with a toast. choose, pick and press operate the dialogs. SUPPORT_EDGE_RECORDING is a
 * static switch that some tests enable, and resetSwitches clears it after every test.
 */
package com.ZENDAVEL.NVR.Vcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ZENDAVEL.NVR.Vcam.Activity.ActionCameraActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.ActionCameraDashboardActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.IPCameraActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.IPCameraDashboardActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.IPCameraSetupWizardSettingsActivity;
import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.Data.VcamProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screens, the IP setup wizard and the folder chooser, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void resetSwitches() {
		VcamPredefine.SUPPORT_EDGE_RECORDING = false;
	}

	/** The settings screen that a dashboard's Settings item opens. */
	static Activity settings(Class<?> dashboard) throws Exception {
		// Index 1 is the Settings cell on both dashboards.
		return ScreensTest.open(ScreensTest.tap(ScreensTest.open(new Intent(RuntimeEnvironment.getApplication(), dashboard)), 1));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the row, checks its dialog marks the row's choice, and picks the given one. */
	static void choose(Activity activity, int rowId, int marked, int pick) {
		activity.findViewById(rowId).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The checked position must be the saved index, which ties the dialog to the profile. The
		// pick must then apply and dismiss the dialog.
		assertEquals(marked, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(pick);
		assertFalse(dialog.isShowing());
	}

	/** Presses the footer text (Start or Next) and returns the screen it opens, or null. */
	static Intent footer(Activity activity) {
		activity.findViewById(R.id.IDTV_FOOTER_TEXT).performClick();
		// Null when the press started nothing, which is how a refused validation shows here.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void ipCameraSettingsShowSaveAndOpenTheCamera() throws Exception {
		// Enables the edge-recording switch, so the screen's edge-recording checkbox can be
		// toggled below.
		VcamPredefine.SUPPORT_EDGE_RECORDING = true;
		VcamProfile saved = new VcamProfile(RuntimeEnvironment.getApplication());
		saved.setWebServerPortNum(9090);
		saved.setWebServerUserName("admin");
		saved.setWebServerPassword("secret");
		saved.enableWiFiOnly(true, true);
		// Frame-rate index 1 and bit-rate index 3 show as 10 fps and 2 Mbps in the assertions
		// below.
		saved.setVideoFrameRateIndex(true, 1);
		saved.setVideoBitRateIndex(true, 3);
		saved.commit();

		Activity screen = settings(IPCameraDashboardActivity.class);
		assertEquals("Settings", text(screen, R.id.IDTV_HEADER_TITLE));
		assertEquals("9090", text(screen, R.id.IDET_PORT_NUM));
		assertEquals("admin", text(screen, R.id.IDET_USER_NAME));
		assertEquals("secret", text(screen, R.id.IDET_PASSWORD));
		assertTrue(((CheckBox) screen.findViewById(R.id.IDCHKBTN_WIFI_ONLY)).isChecked());
		assertEquals("10 fps", text(screen, R.id.IDTV_VIDEO_FRAME_RATE));
		assertEquals("2 Mbps", text(screen, R.id.IDTV_VIDEO_BIT_RATE));

		screen.findViewById(R.id.IDCHKBTN_EDGE_RECORDING).performClick();
		// Each call checks the saved index, then picks a new one: frame rate 1 to 5 (30 fps), bit
		// rate 3 to 0 (256 Kbps), streaming type 0 to 1 (H.264), overwrite 1 to 3 (20%).
		choose(screen, R.id.IDTV_VIDEO_FRAME_RATE, 1, 5);
		choose(screen, R.id.IDTV_VIDEO_BIT_RATE, 3, 0);
		choose(screen, R.id.IDTV_VIDEO_STREAMING_TYPE, 0, 1);
		choose(screen, R.id.IDTV_OVERWRITE_FREE_SPACE_PERCENTAGE, 1, 3);
		assertEquals("30 fps", text(screen, R.id.IDTV_VIDEO_FRAME_RATE));
		assertEquals("256 Kbps", text(screen, R.id.IDTV_VIDEO_BIT_RATE));
		assertEquals("H.264", text(screen, R.id.IDTV_VIDEO_STREAMING_TYPE));
		assertEquals("20%", text(screen, R.id.IDTV_OVERWRITE_FREE_SPACE_PERCENTAGE));
		// The typed name is saved with the choices when Start is pressed.
		type(screen, R.id.IDET_USER_NAME, "viewer");

		Intent camera = footer(screen);
		assertEquals(IPCameraActivity.class.getName(), camera.getComponent().getClassName());
		VcamProfile restarted = new VcamProfile(RuntimeEnvironment.getApplication());
		assertEquals(9090, restarted.getWebServerPortNum());
		assertEquals("viewer", restarted.getWebServerUserName());
		assertEquals("secret", restarted.getWebServerPassword());
		assertTrue(restarted.isWiFiOnlyEnabled(true));
		assertEquals(30, restarted.getVideoFrameRate(true));
		// 262144 = 256 * 1024, the same scaling valueNamed applies to a Kbps name.
		assertEquals(262144, restarted.getVideoBitRate(true));
		assertEquals(VcamPredefine.VIDEO_STREAMING_TYPE_H264, restarted.getVideoStreamingType(true));
		assertEquals(20, restarted.getOverwriteFreeSpacePercentage(true));
		assertTrue(restarted.isEdgeRecordingEnabled(true));
		// The action mode's frame rate is untouched by the IP screen and still reads 15.
		assertEquals(15, restarted.getVideoFrameRate(false));
	}

	@Test
	public void startChecksThePortRange() throws Exception {
		Activity ip = settings(IPCameraDashboardActivity.class);
		// 1024 is below the range and 65536 above it, while the empty and non-numeric texts cannot
		// be parsed. Each must block Start with the same toast.
		for (String port : new String[] {"1024", "65536", "", "80a"}) {
			type(ip, R.id.IDET_PORT_NUM, port);
			assertNull(port, footer(ip));
			assertEquals("Port number must be between 1025 and 65535.", ShadowToast.getTextOfLatestToast());
		}
		// No rejected value reached the profile, which still holds 8080.
		assertEquals(8080, new VcamProfile(ip).getWebServerPortNum());
		// Both ends of the range are accepted and saved.
		for (String port : new String[] {"1025", "65535"}) {
			type(ip, R.id.IDET_PORT_NUM, port);
			assertEquals(IPCameraActivity.class.getName(), footer(ip).getComponent().getClassName());
			assertEquals(Integer.parseInt(port), new VcamProfile(ip).getWebServerPortNum());
		}

		Activity action = settings(ActionCameraDashboardActivity.class);
		// The other server fields are filled, so only the port can fail. Action mode accepts ports
		// down to 1, unlike IP mode's 1025.
		for (int id : new int[] {R.id.IDET_IP_ADDR, R.id.IDET_USER_NAME, R.id.IDET_PASSWORD, R.id.IDET_CHANNEL_NAME})
			type(action, id, "x");
		type(action, R.id.IDET_PORT_NUM, "0");
		assertNull(footer(action));
		assertEquals("Port number must be between 1 and 65535.", ShadowToast.getTextOfLatestToast());
		type(action, R.id.IDET_PORT_NUM, "1");
		assertEquals(ActionCameraActivity.class.getName(), footer(action).getComponent().getClassName());
		assertEquals(1, new VcamProfile(action).getNVRServerPortNum());
	}

	@Test
	public void startNamesTheFirstEmptyServerField() throws Exception {
		Activity action = settings(ActionCameraDashboardActivity.class);
		int[] fields = {R.id.IDET_IP_ADDR, R.id.IDET_PORT_NUM, R.id.IDET_USER_NAME, R.id.IDET_PASSWORD, R.id.IDET_CHANNEL_NAME};
		String[] toasts = {"Please enter the server IP address.", "Please enter the port number.",
				"Please enter the user name.", "Please enter the password.", "Please enter the channel name."};
		// Each round empties one field and fills the rest with 80. The toast must name the emptied
		// field, so each field has its own message.
		for (int empty = 0; empty < fields.length; empty++) {
			for (int id : fields)
				type(action, id, id == fields[empty] ? "" : "80");
			assertNull(footer(action));
			assertEquals(toasts[empty], ShadowToast.getTextOfLatestToast());
		}
		// No round saved anything, so the server address is still unset.
		assertNull(new VcamProfile(action).getNVRServerIPAddr());
	}

	/** The number a row name starts with, scaled by its unit. */
	static int valueNamed(String name) {
		// Drops everything from the first non-digit on, so "20%" gives 20. Then Mbps scales by
		// 1048576 and Kbps by 1024, so "2 Mbps" gives 2097152. A name that does not start with a
		// digit throws NumberFormatException.
		int number = Integer.parseInt(name.replaceAll("[^0-9].*", ""));
		return name.endsWith("Mbps") ? number * 1048576 : name.endsWith("Kbps") ? number * 1024 : number;
	}

	@Test
	public void indexGettersGiveTheValuesTheRowsName() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		VcamProfile profile = new VcamProfile(RuntimeEnvironment.getApplication());
		String[] rates = res.getStringArray(R.array.VideoFrameRateNames);
		String[] bitRates = res.getStringArray(R.array.VideoBitRateNames);
		String[] percents = res.getStringArray(R.array.OverwriteFreeSpacePercentageNames);
		String[] types = res.getStringArray(R.array.VideoStreamingTypeNames);
		// Each mode keeps its own indexes, so every name array is checked for fixMode true and
		// false.
		for (boolean fixMode : new boolean[] {true, false}) {
			for (int i = 0; i < rates.length; i++) {
				profile.setVideoFrameRateIndex(fixMode, i);
				profile.commit();
				// The row name is the assertion message, so a failure names the row.
				assertEquals(rates[i], valueNamed(rates[i]), profile.getVideoFrameRate(fixMode));
			}
			for (int i = 0; i < bitRates.length; i++) {
				profile.setVideoBitRateIndex(fixMode, i);
				profile.commit();
				assertEquals(bitRates[i], valueNamed(bitRates[i]), profile.getVideoBitRate(fixMode));
			}
			for (int i = 0; i < percents.length; i++) {
				profile.setOverwriteFreeSpacePercentageIndex(fixMode, i);
				profile.commit();
				assertEquals(percents[i], valueNamed(percents[i]), profile.getOverwriteFreeSpacePercentage(fixMode));
			}
			for (int i = 0; i < types.length; i++) {
				profile.setVideoStreamingTypeIndex(fixMode, i);
				profile.commit();
				// Streaming-type names are not numbers, so "MJPEG" maps to the MJPEG constant and
				// any other name to H.264.
				assertEquals(types[i], types[i].equals("MJPEG") ? VcamPredefine.VIDEO_STREAMING_TYPE_MJPEG
						: VcamPredefine.VIDEO_STREAMING_TYPE_H264, profile.getVideoStreamingType(fixMode));
			}
		}
		// The camera screen stores the ScreenRotationValues entry of the picked name.
		String[] rotations = res.getStringArray(R.array.ScreenRotationNames);
		int[] rotationValues = res.getIntArray(R.array.ScreenRotationValues);
		for (int i = 0; i < rotations.length; i++) {
			profile.setScreenRotationIndex(true, rotationValues[i]);
			profile.commit();
			// Any name other than "Clockwise" is expected to read back as counterclockwise.
			assertEquals(rotations[i], rotations[i].equals("Clockwise") ? VcamPredefine.SCREEN_ROTATION_CLOCKWISE
					: VcamPredefine.SCREEN_ROTATION_COUNTERCLOCKWISE, profile.getScreenRotation(true));
		}
	}

	@Test
	public void setupWizardSavesBothStepsAndOpensTheCamera() throws Exception {
		VcamProfile profile = new VcamProfile(RuntimeEnvironment.getApplication());
		profile.enableFirstRun(false);
		profile.commit();
		// With first run cleared, the launcher start goes straight to wizard step 1, which hides
		// Back.
		Activity step1 = ScreensTest.open(StartTest.startFromLauncher());
		assertEquals("Setup Wizard 1/2", text(step1, R.id.IDTV_HEADER_TITLE));
		assertEquals(View.INVISIBLE, step1.findViewById(R.id.IDIV_HEADER_LEFT).getVisibility());
		assertEquals(View.VISIBLE, step1.findViewById(R.id.IDIV_HEADER_RIGHT).getVisibility());
		assertEquals("Next", text(step1, R.id.IDTV_FOOTER_TEXT));
		// 8080 is the port a fresh profile holds.
		assertEquals("8080", text(step1, R.id.IDET_PORT_NUM));
		type(step1, R.id.IDET_PORT_NUM, "8090");
		type(step1, R.id.IDET_USER_NAME, "admin");
		type(step1, R.id.IDET_PASSWORD, "secret");

		Intent next = footer(step1);
		assertEquals(IPCameraSetupWizardSettingsActivity.class.getName(), next.getComponent().getClassName());
		Activity step2 = ScreensTest.open(next);
		assertEquals("Setup Wizard 2/2", text(step2, R.id.IDTV_HEADER_TITLE));
		// Frame-rate index 2 starts marked. Index 3 is saved as 20 fps, as checked at the end.
		choose(step2, R.id.IDTV_VIDEO_FRAME_RATE, 2, 3);
		// The right header button finishes step 2 with RESULT_OK.
		step2.findViewById(R.id.IDIV_HEADER_RIGHT).performClick();
		assertTrue(step2.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(step2).getResultCode());

		// Step 2's result is handed back to step 1 here. Only then does step 1 open the camera and
		// mark the IP wizard, and only that one, finished.
		shadowOf(step1).receiveResult(next, Activity.RESULT_OK, null);
		assertEquals(IPCameraActivity.class.getName(), shadowOf(step1).getNextStartedActivity().getComponent().getClassName());
		VcamProfile restarted = new VcamProfile(RuntimeEnvironment.getApplication());
		assertTrue(restarted.isSetupWizardFinished(true));
		assertFalse(restarted.isSetupWizardFinished(false));
		assertEquals(8090, restarted.getWebServerPortNum());
		assertEquals("admin", restarted.getWebServerUserName());
		assertEquals("secret", restarted.getWebServerPassword());
		assertEquals(20, restarted.getVideoFrameRate(true));
	}

	/** The names the open folder dialog lists. */
	static List<String> folders(ListView list) {
		List<String> names = new ArrayList<>();
		// The adapter's items are folder names as strings, with ".." for the parent folder.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add((String) list.getAdapter().getItem(i));
		return names;
	}

	static void pick(ListView list, String name) {
		int position = folders(list).indexOf(name);
		assertTrue(name, position >= 0);
		// A row view is built from the adapter, because the list may have no laid-out children to
		// pass.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Presses a dialog button; the dialog hands the press on through the main looper. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void folderChooserBrowsesAndFillsTheDirectoryRow() throws Exception {
		VcamPredefine.SUPPORT_EDGE_RECORDING = true;
		String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
		String base = storage + "/Chooser";
		// Under Chooser, DCIM is empty and Movies holds Vcam, so browsing meets a parent, siblings
		// and a folder with no subfolders.
		new File(base, "Movies/Vcam").mkdirs();
		assertTrue(new File(base, "DCIM").mkdirs());
		VcamProfile saved = new VcamProfile(RuntimeEnvironment.getApplication());
		saved.setDirectory(true, base + "/DCIM");
		saved.commit();

		Activity screen = settings(IPCameraDashboardActivity.class);
		// Checking edge recording reveals the directory row.
		screen.findViewById(R.id.IDCHKBTN_EDGE_RECORDING).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.IDLINEARLAYOUT_DIRECTORY_CONTAINER).getVisibility());
		assertEquals(base + "/DCIM", text(screen, R.id.IDTV_DIRECTORY));
		screen.findViewById(R.id.IDTV_DIRECTORY).performClick();
		// The neutral button sets the external storage root without browsing.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(storage, text(screen, R.id.IDTV_DIRECTORY));

		screen.findViewById(R.id.IDTV_DIRECTORY).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.findViewById(R.id.IDLV_FOLDERS);
		TextView shown = dialog.findViewById(R.id.IDTV_CURRENT_FOLDER);
		assertEquals(storage, shown.getText().toString());
		pick(list, "Chooser");
		// ".." comes first, then the subfolders, DCIM before Movies.
		assertEquals(Arrays.asList("..", "DCIM", "Movies"), folders(list));
		pick(list, "Movies");
		pick(list, "Vcam");
		assertEquals(base + "/Movies/Vcam", shown.getText().toString());
		// A folder with no subfolders lists only "..".
		assertEquals(Arrays.asList(".."), folders(list));
		pick(list, "..");
		assertEquals(base + "/Movies", shown.getText().toString());
		// Positive keeps the folder currently shown, which is one level up after "..".
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(base + "/Movies", text(screen, R.id.IDTV_DIRECTORY));

		// Start saves the chosen directory. The intent it returns is not needed here.
		footer(screen);
		assertEquals(base + "/Movies", new VcamProfile(RuntimeEnvironment.getApplication()).getDirectory(true));
	}
}
