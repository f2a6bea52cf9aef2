/*
 * Bound Android service that keeps HTTP client connection settings and a list of HttpClientThread
 * objects. startHttpClient first stops any existing threads, then checks the server address,
 * normalises the port and stores the credentials and SSL flag under the service's lock.
 * stopHttpClient asks every listed thread to abort and empties the list. Callers in the same
 * process get the instance through LocalBinder.getService; onCreate creates the list that both
 * start and stop rely on, and onDestroy stops the client.
 */
package com.ZENDAVEL.NVR.Vcam.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ZENDAVEL.NVR.Vcam.HttpClientThread.HttpClientThread;
import com.ZENDAVEL.common.Log.MyLog;

import java.util.ArrayList;
import java.util.List;

public class BaseHttpClientService extends Service {

	private static final boolean localLOGD = false;

	/**
	 * The same binder object is returned to every bind call.
	 */
	protected final IBinder				mBinder					= new LocalBinder();
	
	protected String					mServerIP 				= null;
	protected int						mServerPort 			= 80;
	protected String					mServerUserName			= null;
	protected String					mServerPassword			= null;
	protected boolean					mServerSSLEnabled		= false;
	protected List<HttpClientThread>	mHttpClientThreadArray 	= null;
	/**
	 * Begins true, is set false by every stopHttpClient, and is set true again only by a
	 * successful startHttpClient.
	 */
	protected boolean					mHttpClientStarted		= true;
	//*********************************************************************
	
	//*********************************************************************
	//									onCreate
	//*********************************************************************
	@Override
	public void onCreate() {
		super.onCreate();
		MyLog.d(localLOGD, this, "onCreate");
		// The list must exist before stopHttpClient runs, because it reads the list without a null
		// check.
		mHttpClientThreadArray 	= new ArrayList<HttpClientThread>();
	}
	//*********************************************************************
	
	
	//*********************************************************************
	//									onDestroy
	//*********************************************************************
	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.d(localLOGD, this, "onDestroy");
		stopHttpClient();
	}
	//*********************************************************************
	
	//*********************************************************************
	//									onBind
	//*********************************************************************
	@Override
	public IBinder onBind(Intent intent) {
		MyLog.d(localLOGD, this, "onBind");
		return mBinder;
	}
	//*********************************************************************
	
	//*********************************************************************
	//									onUnbind
	//*********************************************************************
	@Override
	public boolean onUnbind(Intent intent) {
		MyLog.d(localLOGD, this, "onUnbind");
		return super.onUnbind(intent);
	}
	//*********************************************************************
	
	
	//*********************************************************************
	//
	//							Http Client Manager
	//
	//*********************************************************************
	public boolean startHttpClient(String serverIP, int serverPort, String userName, String password, boolean sslEnabled) {
		MyLog.d(localLOGD, this, "startHttpClient");
		// Existing threads are stopped before the address is checked, so a rejected call still
		// leaves the client stopped and mHttpClientStarted false.
		stopHttpClient();
		synchronized(this) {
			if ((serverIP == null) || (serverIP.length() <= 0))
				return false;
			mServerIP 		= serverIP;
			// Ports outside 1 to 65535 fall back to 80; e.g. 0 or 70000 become 80, while 8080 is
			// kept.
			mServerPort		= ((serverPort >= 1) && (serverPort <= 65535)) ? serverPort : 80;
			mServerUserName = userName;
			mServerPassword = password;
			mServerSSLEnabled = sslEnabled;
			mHttpClientStarted = true;
		}
		return true;
	}
	public void stopHttpClient() {
		MyLog.d(localLOGD, this, "stopHttpClient");
		synchronized(this) {
			// Each thread is asked to abort, last first, and the list is cleared afterwards
			// whatever the threads do.
			for (int i = mHttpClientThreadArray.size() - 1; i >= 0; i--)
				mHttpClientThreadArray.get(i).enableUserAbort();
			mHttpClientThreadArray.clear();
			mHttpClientStarted		= false;
		}
	}
		
	//*********************************************************************
	//
	//											LocalBinder
	//
	//*********************************************************************
	public class LocalBinder extends Binder {
		/**
		 * Returns the outer service instance so a caller in the same process can use its methods
		 * directly.
		 */
		public BaseHttpClientService getService() {
			return BaseHttpClientService.this;
		}
	}

}
