/*
 * Two Android helpers. One turns permission names into a user message, resolving each name to a
 * label through the PackageManager. The other builds an Apache HttpClient on a connection manager
 * that several threads can share.
 */
package com.ZENDAVEL.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Log.MyLog;

public class AndroidUtil {
	/**
	 * Debug switch passed to MyLog.d; false keeps this class's log calls silent.
	 */
	private static final boolean localLOGD = false;

	private static final int HTTPS_PORT = 443;

	/**
	 * A sentence naming the given permissions by their system labels, e.g. "Camera, Microphone";
	 * a permission without a label is named by the part after its last dot. Never null.
	 */
	public static String getUserRejectDescription(Context context, String[] permissions) {
		PackageManager pm = context.getPackageManager();
		List<String> names = new ArrayList<>();
		for(String permission : permissions) {
			// Fallback name is the part after the last dot, or the whole string when it has no
			// dot, since lastIndexOf then returns -1; for example, android.permission.CAMERA gives
			// CAMERA.
			String name = permission.substring(permission.lastIndexOf('.') + 1);
			try {
				// A permission unknown to the system throws NameNotFoundException and keeps the
				// fallback; an empty label keeps it too.
				CharSequence label = pm.getPermissionInfo(permission, 0).loadLabel(pm);
				if(label != null && label.length() > 0) {
					name = label.toString();
				}
			} catch(PackageManager.NameNotFoundException e) {
				// keep the short name
			}
			names.add(name);
		}
		// An empty array yields an empty list inside the formatted resource string.
		String description = context.getString(R.string.AndroidUtilPermissionsNeeded, TextUtils.join(", ", names));
		MyLog.d(localLOGD, null, "getUserRejectDescription: " + description);
		return description;
	}

	/**
	 * A thread-safe client that speaks plain HTTP on port and HTTPS on 443, sending userAgent as
	 * its User-Agent.
	 */
	public static HttpClient getNewHttpClient(String userAgent, int port) {
		MyLog.d(localLOGD, null, "getNewHttpClient: userAgent=" + userAgent + ", port=" + port);

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setUserAgent(params, userAgent);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), HTTPS_PORT));

		// The same params object configures both the connection manager and the client, so the
		// User-Agent set above applies to every request.
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}
}
