/*
 * Installs a crash handler and restarts the whole app process on crashes and under memory
 * pressure. onCreate saves the previous default handler, installs DefaultExceptionHandler and
 * keeps the instance and context in static fields that getInstance and isNeedToRelaunch read.
 * doRelaunch puts that handler back, schedules a relaunch intent through AlarmManager and exits
 * the process.
 */
package com.ZENDAVEL.NVR.Vcam;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;

import com.ZENDAVEL.NVR.Vcam.Service.ServiceManager;

public class VcamApplication extends Application
{
	/**
	 * Extra set true on the relaunch intent.
	 */
	public static final String IS_RELAUNCH = "IS_RELAUNCH";
	 private static boolean mIsRelaunch = false;
	private static Context mContext;
	private static VcamApplication mInstance;
	private Thread.UncaughtExceptionHandler mExceptionHandler;
	
	public static boolean isIsRelaunch()
	{
		return mIsRelaunch;
	}

	public static void setIsRelaunch( boolean isRelaunch)
	{
		mIsRelaunch = isRelaunch;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Saved so doRelaunch can put it back before exiting.
		mExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());

		mContext = getApplicationContext();
		mInstance = this;

		getSharedPreferences("setting", MODE_PRIVATE).getBoolean("Crashlytics", false);

		ServiceManager.sharedInstance().setContext(this);
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		try
		{
			// Moderate trimming always relaunches; other levels relaunch only when
			// isNeedToRelaunch finds memory short.
			if (level == TRIM_MEMORY_RUNNING_MODERATE)
			{
				doRelaunch();
			} else if (isNeedToRelaunch())
			{
				doRelaunch();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		doRelaunch();
	}

	public void doRelaunch()
	{
		try
		{
			// Restore the original handler, schedule a restart one second ahead and exit
			Thread.setDefaultUncaughtExceptionHandler(mExceptionHandler);
			Intent intent = new Intent("com.qnap.vcam.relaunch");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra(IS_RELAUNCH, true);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, intent.getFlags());
			AlarmManager mgr = (AlarmManager) getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
			System.exit(2);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static VcamApplication getInstance()
	{
		return mInstance;
	}

	/**
	 * True when the native heap reaches 1 GiB, because the byte count is integer-divided by 1024
	 * three times, so 900 MiB gives 0. Also true when available memory is at most 3 percent of
	 * total; for example 60 MB of 2048 MB is about 2.9 percent. Errors give false, and mContext
	 * must already be set by onCreate.
	 */
	public static boolean isNeedToRelaunch()
	{
		try
		{
			long nativeHeapSize = Debug.getNativeHeapAllocatedSize() / 1024 / 1024 / 1024;
			if (nativeHeapSize >= 1) return true;

			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			long availableMegs = mi.availMem / 1048576L;
			double availableRatio = ((double) mi.availMem / mi.totalMem) * 100;
			if (availableRatio <= 3.0) return true;

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
