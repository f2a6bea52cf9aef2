/*
 * Runs the app's start under Robolectric. splash() finds the MAIN/LAUNCHER activity in the
 * manifest, builds it and moves the main looper 2 s ahead. startFromLauncher() grants PERMISSIONS
 * first, so that start carries straight on to its next screen. Each routing test commits a
 * VcamProfile, and one also sets VcamPredefine.SUPPORT_ACTION_CAMERA, before starting; the test
 * then checks which activity the next intent names. refuseLastTwo skips the grant and answers the
 * splash's permission request by hand. SUPPORT_ACTION_CAMERA is static and shared by all tests, so
 * resetSwitches sets it back after each.
 */
package com.ZENDAVEL.NVR.Vcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ZENDAVEL.NVR.Vcam.Activity.DashboardActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.IPCameraActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.IPCameraSetupWizardWebServerActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.QuickGuideActivity;
import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.Data.VcamProfile;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.appcompat.app.AlertDialog;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

/**
 * Starts the app as a launcher does: the manifest's MAIN/LAUNCHER activity with the four runtime
 * permissions granted, then follows the splash to the screen it opens and prints that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Order matters: refuseLastTwo compares this array in order with what the splash requested,
	 * and treats entries 0 and 1 as granted and 2 and 3 as refused.
	 */
	static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/** Starts the launcher activity and returns the intent of the screen the splash leads to. */
	static Intent startFromLauncher() throws Exception {
		// Must come before splash(), because the activity checks its permissions while it starts;
		// getNextStartedActivity then gives the first activity the splash started, or null if it
		// started none.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		return shadowOf(splash()).getNextStartedActivity();
	}

	/** Starts the launcher activity and lets its 2 s splash time pass. */
	static Activity splash() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// setPackage keeps the query to this app; found.get(0) throws if no activity declares
		// MAIN/LAUNCHER, and if several do, only the first is used.
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
		launch.setClassName(app, found.get(0).activityInfo.name);
		// setup() runs create, start and resume and makes the window visible, so any delayed work
		// the splash posts is queued during this call.
		Activity splash = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
		// Only main-looper tasks due within these 2000 ms of fake time run; if the splash waited
		// longer, getNextStartedActivity would give null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		return splash;
	}

	/** The texts a person sees on the screen, one per line. */
	static String screen(View view) {
		// Both INVISIBLE and GONE views are skipped along with their whole subtree, even where the
		// children themselves are visible.
		if (view.getVisibility() != View.VISIBLE) return "";
		StringBuilder sb = new StringBuilder();
		// Depth first, each view's own text before its children's, with empty texts left out; the
		// dialog test's expected string depends on this order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(screen(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	static Class<? extends Activity> activityClass(Intent intent) throws Exception {
		// Throws NullPointerException for an intent without a component and ClassCastException if
		// the named class is not an Activity.
		return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	}

	static void show(Intent next) throws Exception {
		// Builds the target with the splash's own intent, so the extras the splash set reach it;
		// the screen is only printed, and nothing asserts on its text.
		Activity activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
		System.out.println("Vcam reached " + activity.getClass().getSimpleName() + ":\n"
				+ screen(activity.getWindow().getDecorView()));
	}

	@After
	public void resetSwitches() {
		// Without this reset, the mode-picker route set by one test would carry over into every
		// later test in the same JVM.
		VcamPredefine.SUPPORT_ACTION_CAMERA = false;
	}

	@Test
	public void firstRunLeadsToQuickGuide() throws Exception {
		Intent next = startFromLauncher();
		assertEquals(QuickGuideActivity.class.getName(), next.getComponent().getClassName());
		show(next);
	}

	@Test
	public void laterRunWithWizardFinishedLeadsToCamera() throws Exception {
		VcamProfile profile = new VcamProfile(RuntimeEnvironment.getApplication());
		profile.enableFirstRun(false);
		profile.enableSetupWizardFinished(true, true);
		// Committed before the launch so that the splash, which starts in a fresh activity, sees
		// these values.
		profile.commit();
		Intent next = startFromLauncher();
		assertEquals(IPCameraActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void laterRunWithWizardUnfinishedLeadsToWizard() throws Exception {
		VcamProfile profile = new VcamProfile(RuntimeEnvironment.getApplication());
		profile.enableFirstRun(false);
		profile.commit();
		Intent next = startFromLauncher();
		assertEquals(IPCameraSetupWizardWebServerActivity.class.getName(), next.getComponent().getClassName());
		// The default of true makes the check fail when the extra is missing, not only when the
		// splash sets it to true.
		assertFalse(next.getBooleanExtra("EnableBackwardButton", true));
	}

	@Test
	public void laterRunWithActionCameraLeadsToModePicker() throws Exception {
		// The profile matches the IPCameraActivity test; only this switch differs, so this switch
		// alone sends the start to DashboardActivity.
		VcamPredefine.SUPPORT_ACTION_CAMERA = true;
		VcamProfile profile = new VcamProfile(RuntimeEnvironment.getApplication());
		profile.enableFirstRun(false);
		profile.enableSetupWizardFinished(true, true);
		profile.commit();
		assertEquals(DashboardActivity.class.getName(), startFromLauncher().getComponent().getClassName());
	}

	/** The splash once the user has answered its request: the first two permissions granted, the others refused. */
	static Activity refuseLastTwo(boolean permanently) throws Exception {
		Activity splash = splash();
		PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
		assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(asked.requestedPermissions));
		// Without a grant, the request also shows up as a started ACTION_REQUEST_PERMISSIONS
		// intent; taking it here leaves later getNextStartedActivity calls with only what follows
		// the answer.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
		// EasyPermissions treats a denial with no rationale to show as permanent, so
		// permanently=true sets the rationale to false for the two refused permissions.
		for (int i = 2; i < 4; i++)
			shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[i], !permanently);
		int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
		// Delivered directly with the recorded request code, as the system would after the user
		// answers the dialog.
		splash.onRequestPermissionsResult(asked.requestCode, PERMISSIONS, results);
		return splash;
	}

	@Test
	public void refusedPermissionsAreNamedAndTheSplashCloses() throws Exception {
		Activity splash = refuseLastTwo(false);
		// The toast names only the two refused permissions, without the android.permission prefix,
		// in the order they were asked.
		assertEquals("Vcam needs these permissions: ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE", ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
		// null shows that no next screen was opened after the refusal.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	/** The splash stays, and EasyPermissions' dialog asks to open the app's own details in the system settings. */
	@Test
	public void permanentlyRefusedPermissionsOpenAppSettingsDialog() throws Exception {
		Activity splash = refuseLastTwo(true);
		// With the refusal permanent, the splash starts EasyPermissions' holder activity instead
		// of finishing.
		Intent holder = shadowOf(splash).getNextStartedActivity();
		assertEquals(AppSettingsDialogHolderActivity.class.getName(), holder.getComponent().getClassName());
		assertFalse(splash.isFinishing());

		// Robolectric does not run started activities by itself; building the holder from its
		// intent is what shows the dialog.
		Activity dialogHolder = Robolectric.buildActivity(AppSettingsDialogHolderActivity.class, holder).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Permissions Required\nThis app may not work correctly without the requested permissions. Open the app "
				+ "settings screen to modify app permissions.\nCancel\nOK\n", screen(dialog.getWindow().getDecorView()));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's effect is posted to the main looper; idle() runs it, so the settings intent
		// has been started before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(dialogHolder).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.fromParts("package", "com.ZENDAVEL.NVR.Vcam", null), settings.getData());
	}
}
