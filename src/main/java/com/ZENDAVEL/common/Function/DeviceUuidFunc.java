/*
 * Gives the app a stable random identifier that is generated once and stored in a private
 * preferences file.
 */
package com.ZENDAVEL.common.Function;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import com.ZENDAVEL.common.Log.MyLog;

public class DeviceUuidFunc {
	private static final boolean localLOGD = false;

	private static final String PREFS_NAME = "device_uuid";
	private static final String KEY_UUID = "uuid";

	/**
	 * A random UUID made on the first call and kept in SharedPreferences, so the same value comes
	 * back on every later launch.
	 */
	public static synchronized String getUUID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String uuid = prefs.getString(KEY_UUID, null);
		if(uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, and the class-level lock stops two first calls in this
			// process from each storing a different value.
			prefs.edit().putString(KEY_UUID, uuid).commit();
		}
		MyLog.d(localLOGD, null, "getUUID: " + uuid);
		return uuid;
	}
}
