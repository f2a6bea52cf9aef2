package com.ZENDAVEL.NVR.Vcam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ZENDAVEL.NVR.Vcam.Activity.IPCameraActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.QuickGuideActivity;
import com.ZENDAVEL.NVR.Vcam.Data.VcamProfile;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher does: the manifest's MAIN/LAUNCHER activity with the four runtime
 * permissions granted, then follows the splash to the screen it opens and prints that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/** Starts the launcher activity and returns the intent of the screen the splash leads to. */
	static Intent startFromLauncher() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(PERMISSIONS);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
		launch.setClassName(app, found.get(0).activityInfo.name);
		Activity splash = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		return shadowOf(splash).getNextStartedActivity();
	}

	/** The texts a person sees on the screen, one per line. */
	static String screen(View view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(screen(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	static Class<? extends Activity> activityClass(Intent intent) throws Exception {
		return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	}

	static void show(Intent next) throws Exception {
		Activity activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
		System.out.println("Vcam reached " + activity.getClass().getSimpleName() + ":\n"
				+ screen(activity.getWindow().getDecorView()));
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
		profile.commit();
		Intent next = startFromLauncher();
		assertEquals(IPCameraActivity.class.getName(), next.getComponent().getClassName());
	}
}
