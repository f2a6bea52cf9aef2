/*
 * Checks when the app restarts itself: after an uncaught crash on any thread, on low memory, at
 * the RUNNING_MODERATE trim level, with a native heap of at least 1 GiB, or with 3% free memory
 * but not 4%. It also checks that a closed camera screen's periodic check stops relaunching. setUp
 * installs NoExit, so each System.exit adds its status to mStatuses and throws instead of ending
 * the JVM. relaunches compares the count of statuses before and after an event. setUp also sets a
 * 100 MiB heap and 50% free memory as a baseline below both thresholds, and tearDown removes the
 * manager and clears the static relaunch flag.
 */
package com.ZENDAVEL.NVR.Vcam;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;

import com.ZENDAVEL.NVR.Vcam.Activity.IPCameraActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.SplashActivity;
import com.ZENDAVEL.NVR.Vcam.Data.VcamProfile;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDebug;

/**
 * The app relaunches itself after a crash or under memory pressure. System.exit does not end the
 * test process: a security manager turns it into an exception that doRelaunch catches, and keeps
 * the exit status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RelaunchTest.ShadowNativeHeap.class, CameraHost.HostCamera.class})
public class RelaunchTest extends ServerCase {

	/** The host's native heap, which the JVM does not have, as the test sets it. */
	@Implements(Debug.class)
	public static class ShadowNativeHeap extends ShadowDebug {
		/**
		 * Static because the shadowed method is static. Each test starts from setUp's 100 MiB and
		 * raises this value to cross the relaunch threshold.
		 */
		static long sAllocated;

		@Implementation
		protected static long getNativeHeapAllocatedSize() {
			return sAllocated;
		}
	}

	// Every other permission check passes, so installing this manager changes nothing except
	// System.exit. checkExit records the status and throws, and the tests read the list to learn
	// whether the app tried to exit and with which status.
	private static class NoExit extends SecurityManager {
		final List<Integer> mStatuses = new ArrayList<>();

		/**
		 * The empty overrides allow every permission, so exit is the only call this manager
		 * intercepts.
		 */
		@Override public void checkPermission(Permission perm) {
		}

		@Override public void checkPermission(Permission perm, Object context) {
		}

		/**
		 * Runtime.exit calls this before the JVM halts. Throwing here keeps the test process alive
		 * after the status has been recorded.
		 */
		@Override public void checkExit(int status) {
			mStatuses.add(status);
			throw new SecurityException("the test process stays") {
				// Returns this without capturing a stack, so the exception that every relaunch is
				// expected to throw records no trace.
				@Override public synchronized Throwable fillInStackTrace() {
					return this;
				}
			};
		}
	}

	private final NoExit mExit = new NoExit();
	private VcamApplication mApp;

	@Before
	public void setUp() {
		mApp = (VcamApplication) RuntimeEnvironment.getApplication();
		// 100L << 20 is 100 MiB, below the 1 GiB native-heap threshold that
		// memoryPressureRelaunches establishes.
		ShadowNativeHeap.sAllocated = 100L << 20;
		// Half of the total is free, well above the 3% at which a relaunch happens.
		freeMemory(50);
		System.setSecurityManager(mExit);
	}

	@After
	public void tearDown() {
		// The manager is removed first, so code that runs later in this JVM gets real exits again.
		System.setSecurityManager(null);
		// The relaunch flag is static. Clearing it keeps the isIsRelaunch assertions in
		// crashRelaunchesIntoServingCamera independent of test order.
		VcamApplication.setIsRelaunch(false);
	}

	private void freeMemory(int percent) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// The total is 4000 MiB. For example, freeMemory(3) gives availMem = 4000 MiB * 3 / 100 =
		// 120 MiB. The long multiplication comes before the division, so the percentage is not
		// truncated away.
		info.totalMem = 4000L << 20;
		info.availMem = info.totalMem * percent / 100;
		// Robolectric's ActivityManager shadow returns this info from getMemoryInfo.
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
	}

	// True when the event caused at least one more exit attempt. Counting instead of clearing lets
	// one test check several events in a row.
	private boolean relaunches(Runnable event) {
		int before = mExit.mStatuses.size();
		event.run();
		return mExit.mStatuses.size() > before;
	}

	/** After a crash the relaunch intent leads through the splash to the camera screen, which serves without Record. */
	@Test
	public void crashRelaunchesIntoServingCamera() throws Exception {
		// With first run cleared and the IP wizard finished, the splash forwards to the camera
		// screen, as the assertions below expect.
		VcamProfile profile = profile();
		profile.enableFirstRun(false);
		profile.enableSetupWizardFinished(true, true);
		profile.commit();
		long before = System.currentTimeMillis();
		// The exception goes uncaught on a fresh thread and so reaches the default handler. The
		// assertion below expects exactly one exit, with status 2.
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("crash");
		});
		crash.start();
		// The join is bounded, so a handler that hangs fails the test instead of blocking it.
		crash.join(5000);
		assertEquals(List.of(2), mExit.mStatuses);

		ScheduledAlarm alarm = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// The alarm must be due about one second after the crash: no earlier than before + 1000
		// and no later than now + 1000.
		assertTrue(alarm.triggerAtTime >= before + 1000 && alarm.triggerAtTime <= System.currentTimeMillis() + 1000);
		// Sending the alarm's PendingIntent starts the relaunch intent, which the shadow
		// application records for the next line.
		alarm.operation.send();
		Intent relaunch = shadowOf(mApp).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(),
				mApp.getPackageManager().resolveActivity(relaunch, 0).activityInfo.name);
		// The flag is still false here. It is set only when the splash handles the relaunch
		// intent, not when the alarm is scheduled.
		assertFalse(VcamApplication.isIsRelaunch());
		shadowOf(mApp).grantPermissions(StartTest.PERMISSIONS);
		Activity splash = Robolectric.buildActivity(SplashActivity.class, relaunch).setup().get();
		assertTrue(VcamApplication.isIsRelaunch());
		// Runs two seconds of queued work, so the splash gets to start its next screen.
		CameraHost.idle(2000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(IPCameraActivity.class.getName(), next.getComponent().getClassName());
		open(next);
		try (StreamClient client = get("/vcamtest", null)) {
			assertEquals(200, client.mStatus);
		}
		// Still a single status, so serving after the relaunch caused no further exit.
		assertEquals(List.of(2), mExit.mStatuses);
	}

	/** Once the camera screen is closed, its minutely memory check no longer relaunches the app. */
	@Test
	public void closedCameraScreenNoLongerRelaunches() throws Exception {
		open();
		CameraHost.close();
		// Exactly 1 GiB, a heap size that does trigger a relaunch in memoryPressureRelaunches.
		ShadowNativeHeap.sAllocated = 1L << 30;
		// A full minute of idle time covers at least one run of the minutely check that an open
		// screen would make.
		assertFalse(relaunches(() -> CameraHost.idle(60000)));
	}

	@Test
	public void memoryPressureRelaunches() {
		// onLowMemory and RUNNING_MODERATE relaunch even with setUp's 100 MiB heap and 50% free
		// memory. BACKGROUND alone does not.
		assertTrue(relaunches(mApp::onLowMemory));
		assertTrue(relaunches(() -> mApp.onTrimMemory(TRIM_MEMORY_RUNNING_MODERATE)));
		assertFalse(relaunches(() -> mApp.onTrimMemory(TRIM_MEMORY_BACKGROUND)));

		// The heap limit is inclusive: one byte under 1 GiB keeps the app running, and exactly 1
		// GiB relaunches it.
		ShadowNativeHeap.sAllocated = (1L << 30) - 1;
		assertFalse(relaunches(() -> mApp.onTrimMemory(TRIM_MEMORY_BACKGROUND)));
		ShadowNativeHeap.sAllocated = 1L << 30;
		assertTrue(relaunches(() -> mApp.onTrimMemory(TRIM_MEMORY_BACKGROUND)));

		// The heap goes back to zero so that only free memory decides: 4% of 4000 MiB (160 MiB)
		// keeps the app running, and 3% (120 MiB) relaunches it.
		ShadowNativeHeap.sAllocated = 0;
		freeMemory(4);
		assertFalse(relaunches(() -> mApp.onTrimMemory(TRIM_MEMORY_BACKGROUND)));
		freeMemory(3);
		assertTrue(relaunches(() -> mApp.onTrimMemory(TRIM_MEMORY_BACKGROUND)));
	}
}
