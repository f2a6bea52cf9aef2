/*
 * Static helpers for an Activity: they register the activity itself as the click or long-click
 * listener on views found by id, read the default display's size in pixels, and switch the window
 * to full screen with no title. The listener methods look up each id either through the activity
 * or, when one is given, through a parent view.
 */
package com.ZENDAVEL.common.Function;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;

public class ActivityFunc {
	public static boolean setViewsClickListener(Activity act, int[] vids) {
		return setViewsClickListener(act, (View) null, vids);
	}

	public static boolean setViewsClickListener(Activity act, View parent, int[] vids) {
		if(act == null && parent == null)
			return false;

		if(vids == null || vids.length <= 0)
			return false;

		for (int vid : vids) {
			View view;
			if (parent == null) {
				view = act.findViewById(vid);
			} else {
				view = parent.findViewById(vid);
			}
			if(view != null) {
				// A view that is not found is skipped silently, and the method still returns true,
				// so true only means the arguments were usable. The activity must implement
				// OnClickListener or the cast throws ClassCastException. If act is null and a
				// parent is given, each found view gets a null listener.
				view.setOnClickListener((OnClickListener) act);
			}
		}

		return true;
	}

	public static boolean setViewsLongClickListener(Activity act, int[] vids) {
		return setViewsLongClickListener(act, (View) null, vids);
	}

	public static boolean setViewsLongClickListener(Activity act, View parent, int[] vids) {
		if (act == null && parent == null)
			return false;

		if (vids == null || vids.length <= 0)
			return false;

		for (int vid : vids) {
			View view;
			if (parent == null) {
				view = act.findViewById(vid);
			} else {
				view = parent.findViewById(vid);
			}
			if(view != null) {
				// The same rules as the click variant apply, here with OnLongClickListener.
				view.setOnLongClickListener((OnLongClickListener) act);
			}
		}
		return true;
	}

	public static int getScreenWidth(Activity act) {
		DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
	}

	public static int getScreenHeight(Activity act) {
		DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	public static boolean isScreenOnPortraitMode(Activity act) {
		// A square screen counts as portrait because equal width and height satisfy <=.
		return getScreenWidth(act) <= getScreenHeight(act);
	}

	public static void enableFullScreen(Activity act) {
		// The platform throws if requestWindowFeature runs after the content view is set, so call
		// this early.
		act.requestWindowFeature(Window.FEATURE_NO_TITLE);
		act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
