/*
 * Drives the quick guide, the mode picker, both dashboards and the info page. Each screen is
 * opened from the intent the previous screen started, so the links between screens are tested, not
 * only the screens. The static helpers build an activity from an intent, or press a view or grid
 * cell and return the intent that the press started. A test can therefore walk from screen to
 * screen and assert each target and its extras. SettingsTest reuses open and tap to reach the
 * settings screens. SUPPORT_ACTION_CAMERA is a static switch that one test turns on, and
 * resetSwitches turns it off after every test so the others see the guide lead straight to the IP
 * wizard.
 */
package com.ZENDAVEL.NVR.Vcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZENDAVEL.NVR.Vcam.Activity.ActionCameraActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.ActionCameraDashboardActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.ActionCameraSettingsActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.DashboardActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.FindServersActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.IPCameraActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.IPCameraDashboardActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.IPCameraSettingsActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.IPCameraSetupWizardWebServerActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.InfoActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.QuickGuideActivity;
import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.Data.VcamProfile;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The quick guide, the dashboards and the info page, each opened by the intent the app sends. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@After
	public void resetSwitches() {
		VcamPredefine.SUPPORT_ACTION_CAMERA = false;
	}

	static Activity open(Intent intent) throws Exception {
		// setup runs the activity through create, start and resume, so its views exist and its
		// listeners are set before the test touches them.
		return Robolectric.buildActivity(StartTest.activityClass(intent), intent).setup().get();
	}

	/** Taps the grid cell at position and returns the intent the tap starts. */
	static Intent tap(Activity dashboard, int position) {
		GridView grid = dashboard.findViewById(R.id.IDGV_CONTAINER);
		// The cell's position doubles as its row id. The view passed is the grid's laid-out child
		// at that position.
		grid.performItemClick(grid.getChildAt(position), position, position);
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// intent is read once. It returns null when the tap started nothing.
		return shadowOf(dashboard).getNextStartedActivity();
	}

	static Intent click(Activity activity, int id) {
		// A hidden view still fires its listener when clicked, so visibility is asserted first to
		// match what a user can actually press.
		assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	static int imageOf(Activity activity, int id) {
		// The resource id the ImageView's drawable was created from, which tells the tests which
		// picture or page mark is shown.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The pictures of the pages the pager holds while each page button is pressed in turn. */
	static Set<Integer> pictures(Activity guide) {
		// The pager only holds some pages as children at a time. Each page button is therefore
		// pressed so that every page gets created before its picture is collected.
		ViewPager pager = guide.findViewById(R.id.IDVP_QUICK_GUIDE_CONTAINER);
		Set<Integer> seen = new HashSet<>();
		for (int page = 0; page < 3; page++) {
			// The tests use view ids 16, 17 and 18 as the buttons for pages 0, 1 and 2.
			guide.findViewById(16 + page).performClick();
			for (int i = 0; i < pager.getChildCount(); i++)
				seen.add(shadowOf(((ImageView) pager.getChildAt(i)).getDrawable()).getCreatedFromResId());
		}
		// Returns to the first page, so the caller's later assertions start from the page the
		// guide opened on.
		guide.findViewById(16).performClick();
		return seen;
	}

	static void finishWizards(boolean ipCamera, boolean actionCamera) {
		VcamProfile profile = new VcamProfile(RuntimeEnvironment.getApplication());
		// The first argument picks the mark: true for the IP-camera wizard, false for the
		// action-camera wizard. Both marks are saved in one commit.
		profile.enableSetupWizardFinished(true, ipCamera);
		profile.enableSetupWizardFinished(false, actionCamera);
		profile.commit();
	}

	@Test
	public void quickGuideShowsThreePagesAndLeadsToTheWizardOnFirstRun() throws Exception {
		Activity guide = open(StartTest.startFromLauncher());
		// Opening the guide from the launcher clears the first-run mark at once.
		assertFalse(new VcamProfile(guide).isFirstRun());
		ViewPager pager = guide.findViewById(R.id.IDVP_QUICK_GUIDE_CONTAINER);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(Set.of(R.drawable.quick_guide_img_01, R.drawable.quick_guide_img_02, R.drawable.quick_guide_img_03),
				pictures(guide));
		// Page one starts with the active mark. Pressing the third button moves the pager to index
		// 2 and swaps the marks, and the caption follows the page.
		assertEquals(R.drawable.page_active, imageOf(guide, 16));
		guide.findViewById(18).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(R.drawable.page_deactive, imageOf(guide, 16));
		assertEquals(R.drawable.page_active, imageOf(guide, 18));
		assertEquals("Watch its live video and recordings from your NVR or a browser.",
				((TextView) guide.findViewById(R.id.IDTV_QUICK_GUIDE)).getText().toString());
		guide.findViewById(17).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.page_active, imageOf(guide, 17));
		assertEquals(R.drawable.page_deactive, imageOf(guide, 18));

		// On first run the guide has no Back. Its right header button opens the IP wizard with its
		// back button disabled, and the guide finishes so that Back cannot return to it.
		assertEquals(View.INVISIBLE, guide.findViewById(R.id.IDIV_HEADER_LEFT).getVisibility());
		Intent next = click(guide, R.id.IDIV_HEADER_RIGHT);
		assertEquals(IPCameraSetupWizardWebServerActivity.class.getName(), target(next));
		assertFalse(next.getBooleanExtra("EnableBackwardButton", true));
		assertTrue(guide.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void quickGuideShowsLandscapePicturesOnALandscapeScreen() throws Exception {
		// The guide is opened directly, not from the launcher. The land qualifier makes the same
		// three pages load their _ls pictures.
		Activity guide = open(new Intent(RuntimeEnvironment.getApplication(), QuickGuideActivity.class));
		assertEquals(Set.of(R.drawable.quick_guide_img_01_ls, R.drawable.quick_guide_img_02_ls, R.drawable.quick_guide_img_03_ls),
				pictures(guide));
	}

	@Test
	public void modePickerOpensEachModeByItsWizardMark() throws Exception {
		// With action mode supported, the guide's right button leads to the mode picker instead of
		// straight to the IP wizard.
		VcamPredefine.SUPPORT_ACTION_CAMERA = true;
		Activity guide = open(StartTest.startFromLauncher());
		Intent picker = click(guide, R.id.IDIV_HEADER_RIGHT);
		assertEquals(DashboardActivity.class.getName(), target(picker));
		Activity dashboard = open(picker);
		assertEquals("Select Mode\nFixed Mode\nAction Mode\n", StartTest.screen(dashboard.getWindow().getDecorView()));

		// Before any wizard is finished, each cell opens its mode's wizard with back enabled,
		// because the picker lies behind it. The action wizard is FindServersActivity in wizard
		// mode.
		Intent fixed = tap(dashboard, 0);
		assertEquals(IPCameraSetupWizardWebServerActivity.class.getName(), target(fixed));
		assertTrue(fixed.getBooleanExtra("EnableBackwardButton", false));
		Intent action = tap(dashboard, 1);
		assertEquals(FindServersActivity.class.getName(), target(action));
		assertTrue(action.getBooleanExtra("SetupWizardMode", false));
		assertTrue(action.getBooleanExtra("BackwardButton", false));

		// Once both marks are set, the same dashboard instance opens the camera screens. So the
		// marks are read on each tap, not only when the dashboard was created.
		finishWizards(true, true);
		assertEquals(IPCameraActivity.class.getName(), target(tap(dashboard, 0)));
		assertEquals(ActionCameraActivity.class.getName(), target(tap(dashboard, 1)));

		// The quick guide opened from here has Back and no OK.
		Activity laterGuide = open(click(dashboard, R.id.IDIV_HEADER_LEFT));
		// A guide opened from the picker hides OK, and its Back only finishes it.
		assertEquals(View.INVISIBLE, laterGuide.findViewById(R.id.IDIV_HEADER_RIGHT).getVisibility());
		click(laterGuide, R.id.IDIV_HEADER_LEFT);
		assertTrue(laterGuide.isFinishing());
		// The picker's right header button opens the info page.
		assertEquals(InfoActivity.class.getName(), target(click(dashboard, R.id.IDIV_HEADER_RIGHT)));
	}

	@Test
	public void ipCameraDashboardOpensCameraSettingsAndWizard() throws Exception {
		Activity dashboard = open(new Intent(RuntimeEnvironment.getApplication(), IPCameraDashboardActivity.class));
		assertEquals("Dashboard\nIP Camera\nSettings\nSetup Wizard\n", StartTest.screen(dashboard.getWindow().getDecorView()));
		assertEquals(IPCameraActivity.class.getName(), target(tap(dashboard, 0)));
		// The cells are ordered camera, settings, wizard. SettingsTest.settings relies on Settings
		// being index 1.
		assertEquals(IPCameraSettingsActivity.class.getName(), target(tap(dashboard, 1)));
		Intent wizard = tap(dashboard, 2);
		assertEquals(IPCameraSetupWizardWebServerActivity.class.getName(), target(wizard));
		assertTrue(wizard.getBooleanExtra("EnableBackwardButton", false));
	}

	@Test
	public void actionCameraDashboardOpensCameraSettingsAndWizard() throws Exception {
		Activity dashboard = open(new Intent(RuntimeEnvironment.getApplication(), ActionCameraDashboardActivity.class));
		assertEquals("Dashboard\nAction Camera\nSettings\nSetup Wizard\n", StartTest.screen(dashboard.getWindow().getDecorView()));
		assertEquals(ActionCameraActivity.class.getName(), target(tap(dashboard, 0)));
		assertEquals(ActionCameraSettingsActivity.class.getName(), target(tap(dashboard, 1)));
		Intent wizard = tap(dashboard, 2);
		// The action dashboard's wizard cell opens FindServersActivity in wizard mode, like the
		// picker's action cell.
		assertEquals(FindServersActivity.class.getName(), target(wizard));
		assertTrue(wizard.getBooleanExtra("SetupWizardMode", false));
	}

	@Test
	public void infoPageShowsTheVersion() throws Exception {
		Activity dashboard = open(new Intent(RuntimeEnvironment.getApplication(), IPCameraDashboardActivity.class));
		Activity info = open(click(dashboard, R.id.IDIV_HEADER_RIGHT));
		// The page is loaded with loadDataWithBaseURL, so its HTML is read from the shadow's last
		// such call rather than fetched from a URL.
		String html = shadowOf((WebView) info.findViewById(R.id.IDWV_INFO)).getLastLoadDataWithBaseURL().data;
		// The version must appear right before a '<', so nothing follows it inside its element.
		// The "??Version??" text must not remain in the page.
		assertTrue(html, html.contains("Version 1.1.2.190417<"));
		assertFalse(html.contains("??Version??"));
		click(info, R.id.IDIV_HEADER_LEFT);
		// Back on the info page only finishes it.
		assertTrue(info.isFinishing());
	}
}
