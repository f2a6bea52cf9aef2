/*
 * Thin wrapper over android.util.Log that logs only when the caller passes true, and takes the tag
 * from the caller.
 */
package com.ZENDAVEL.common.Log;

import android.util.Log;

/**
 * Debug logging gated by the caller's own switch; the tag is taken from the caller object.
 */
public final class MyLog {

	private static final String DEFAULT_TAG = "Vcam";

	private MyLog() {
	}

	/**
	 * Writes msg with Log.d when enabled. The tag is the simple name of caller when it is a Class,
	 * "Vcam" when it is null, otherwise the simple name of its class (the full name for anonymous
	 * classes, whose simple name is empty).
	 */
	public static void d(boolean enabled, Object caller, String msg) {
		// The tag is worked out only after the switch, so a disabled call costs just the message
		// string the caller built.
		if(!enabled) {
			return;
		}
		Log.d(tagOf(caller), msg);
	}

	private static String tagOf(Object caller) {
		if(caller == null) {
			return DEFAULT_TAG;
		}
		Class<?> cls = (caller instanceof Class) ? (Class<?>) caller : caller.getClass();
		String name = cls.getSimpleName();
		return name.isEmpty() ? cls.getName() : name;
	}
}
