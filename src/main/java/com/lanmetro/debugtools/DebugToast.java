package com.lanmetro.debugtools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

/**
 * DebugToast is just used for development debug mode
 * you should turn it off when you release APP
 */
public class DebugToast {
    private static boolean DEBUG = false;

    public static void setEnable(boolean enable){
        DEBUG = enable;
    }

    public static boolean getEnable(){
        return DEBUG;
    }

    /**
     * Toasts need both the DEBUG flag and a debuggable app build, so a release build never shows
     * them even if enabled.
     */
    public static void show(Context context, String text, int duration) {
        if(DEBUG && context != null) {
            // Non-zero only when the application manifest marks the app as debuggable.
            int isDEBUG = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
            if (isDEBUG != 0 && text != null) {
                Toast.makeText(context, text, duration).show();
            }
        }
    }
}
