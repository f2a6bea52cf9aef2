/*
 * Holds one shared Android Context in a lazily created instance, made on the first sharedInstance
 * call; getContext returns null until setContext runs.
 */
package com.ZENDAVEL.NVR.Vcam.Service;

import android.content.Context;

public class ServiceManager {
	private static ServiceManager singleInstance = null;
	private Context mContext = null;
	
	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context;
	}
	
	public static ServiceManager sharedInstance() {
		if (singleInstance == null ) {
			singleInstance = new ServiceManager();
		}
		
		return singleInstance;
	}	
}
