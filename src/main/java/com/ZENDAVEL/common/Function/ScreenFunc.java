/*
 * Reads the display rotation and either fixes the activity's requested orientation to the one it
 * currently shows, optionally turned by 180 degrees, or hands orientation back to the sensor. The
 * locked value comes from two steps. First the current rotation may be swapped with its opposite
 * on the same axis. Then that rotation, together with the configuration's portrait or landscape
 * flag, picks a normal or reverse orientation constant.
 */
package com.ZENDAVEL.common.Function;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

import com.ZENDAVEL.common.Log.MyLog;

public class ScreenFunc {
	private static final boolean localLOGD = false;
	public static int getScreenRotation(Context context) {
		// -1 marks a null context and matches no Surface.ROTATION_* value.
		if (context == null)
			return -1;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int rot = wm.getDefaultDisplay().getRotation();
		MyLog.d(localLOGD, null, "getRotation: " + rot);
		return rot;
	}

	public static boolean lockScreenOrientation(Context context, Activity act,
			boolean portrait) {
		// The flag is passed on as the lock switch, with no reversal on either axis.
		return lockScreenOrientation(context, act, portrait, false, false);
	}

	public static boolean lockScreenOrientation(Context context, Activity act,
			boolean portrait, boolean reversePortrait) {
		return lockScreenOrientation(context, act, portrait, false, !reversePortrait);
	}

	public static boolean lockScreenOrientation(Context context, Activity act,
			boolean lock, boolean reversePortrait, boolean reverseLandscape) {
		if (context == null || act == null)
			return false;

		int newOrientation;
		if (!lock) {
			newOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		} else {
			int currentOrientation = context.getResources().getConfiguration().orientation;
			int rotation = getScreenRotation(context);

			// Example: a device at ROTATION_270 with reverseLandscape true becomes ROTATION_90
			// here. Any value outside the four rotation constants returns false and leaves the
			// requested orientation unchanged.
			switch (rotation) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
			{
				if(reversePortrait) {
					if(rotation == Surface.ROTATION_0) {
						rotation = Surface.ROTATION_180;
						break;
					} else {
						rotation = Surface.ROTATION_0;
						break;
					}
				}
				break;
			}

			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
			{
				if(reverseLandscape) {
					if(rotation == Surface.ROTATION_90) {
						rotation = Surface.ROTATION_270;
						break;
					} else {
						rotation = Surface.ROTATION_90;
						break;
					}
				}
				break;
			}
			default:
				return false;
			}

            switch(rotation)
            {
            // Continuing the example, ROTATION_90 with a landscape configuration resolves here to
            // SCREEN_ORIENTATION_LANDSCAPE. An unflipped ROTATION_270 would reach the next case
            // and become SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
            case Surface.ROTATION_0:
            case Surface.ROTATION_90:
            {
                // If the configuration is neither portrait nor landscape, control falls into the
                // next case, whose tests fail the same way, and ends in the default, which gives
                // orientation back to the sensor.
                if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                } else if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                }
                //continue to default case
            }
            case Surface.ROTATION_180:
            case Surface.ROTATION_270:
            {
                if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                } else if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                }
                //continue to default case
            }

            default:
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                break;
            }
        }

        // Each path that reaches this call sets exactly one requested orientation. True only means
        // that both arguments were non-null and the rotation was one of the four known values.
        act.setRequestedOrientation(newOrientation);

		return true;
	}
}
