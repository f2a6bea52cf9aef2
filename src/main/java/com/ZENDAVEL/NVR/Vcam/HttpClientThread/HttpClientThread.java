/*
 * Holds the connection settings and network handles that the upload threads derived from it share,
 * together with the teardown that stops them. setServerInfo checks and stores the address, port,
 * credentials and SSL flag, which subclasses read when they connect. Subclasses put the live
 * HttpClient, request objects or raw Socket into the protected fields so that abort can close
 * whatever is open. abort(false), reached from the enableUserAbortAfter hook, closes the handles
 * but keeps the references. release calls abort(true), which also clears them.
 */
package com.ZENDAVEL.NVR.Vcam.HttpClientThread;

import android.util.Base64;

import com.ZENDAVEL.common.Log.MyLog;
import com.ZENDAVEL.common.Thread.BaseThread;

import java.io.IOException;
import java.net.Socket;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;

public class HttpClientThread extends BaseThread {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final boolean localLOGD = false;
	
	/**
	 * Both defaults are in milliseconds, so 10 * 1000 is 10 seconds.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 10 * 1000;
	public static final int DEFAULT_SO_TIMEOUT = 10 * 1000;	

	// ===========================================================
	// Fields
	// ===========================================================
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	// ===========================================================
	// Getter & Setter
	// ===========================================================

    protected int mTagId = 0;
    public int getTagId() { return mTagId; }
    public void setTagId(int tagId) { mTagId = tagId; }
	
	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	
	@Override
	public void waitToFinishBefore() {
	}

	@Override
	public void waitToFinishAfter() {
	}

	@Override
	public void enableUserAbortBefore() {
	}

	/**
	 * Closes the open handles but leaves the fields set. Socket I/O blocked on a closed socket
	 * then fails at once instead of running until its timeout.
	 */
	@Override
	public void enableUserAbortAfter() {
		MyLog.d(localLOGD, this, "enableUserAbortAfter");
		abort(false);
	}
	
	public void release() {
		MyLog.d(localLOGD, this, "release");
		abort(true);
	}
	
	/**
	 * Closes in this order: raw socket, GET request, POST request, then the client's connection
	 * manager. Each step runs only when its field is non-null. With release=true the field is also
	 * set to null, so a second call skips it. An IOException from closing the socket is printed
	 * and the remaining steps still run.
	 */
	protected void abort(boolean release) {
		MyLog.d(localLOGD, this, "abort: release=" + release);

		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (release) {
				mSocket = null;
			}
		}
		
		if (mHttpGet != null) {
			mHttpGet.abort();
			if (release) {
				mHttpGet = null;
			}
		}
		
		if (mHttpPost != null) {
			mHttpPost.abort();
			if (release) {
				mHttpPost = null;
			}
		}
		
		if (mHttpClient != null) {
			ClientConnectionManager ccm = mHttpClient.getConnectionManager();
			if (ccm != null) {
				ccm.shutdown();
			}
			if (release) {
				mHttpClient = null;
			}
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

    protected HttpClient mHttpClient = null;
    protected HttpGet mHttpGet = null;
    protected HttpPost mHttpPost = null;
    protected Socket mSocket = null;

    protected String mServerIP = null;
    /**
     * Used when setServerInfo is never called, and also when setServerInfo is given an
     * out-of-range port.
     */
    protected int mServerPort = 80;
    protected String mServerUserName = null;
    protected String mServerPassword = null;
    protected boolean mServerSSLEnabled = false;
    /**
     * These two fields are read by the HttpClient path in HttpPostThread. The socket path uses the
     * DEFAULT_ constants directly.
     */
    protected int mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    protected int mSoTimeout = DEFAULT_SO_TIMEOUT;

    /**
     * Returns false and leaves every field as it was when serverIP is null or empty. Otherwise it
     * stores all five values and returns true, with null user name or password allowed.
     */
    public boolean setServerInfo(String serverIP, int serverPort, String serverUserName, String serverPassword, boolean serverSSLEnabled) {
        MyLog.d(localLOGD, null, "setServerInfo");
        
        // [NOTE]
        // serverUserName is allowed to be null.
        // serverPassword is allowed to be null.

        if (serverIP == null || serverIP.length() <= 0) {
            return false;
        }
        mServerIP = serverIP;
        
        // Ports outside 1..65535 fall back to 80; e.g. 0 or 70000 become 80, and the call still
        // succeeds.
        if (serverPort < 1 || serverPort > 65535) {
            serverPort = 80;
        }
        mServerPort = serverPort;

        mServerUserName = serverUserName;
        mServerPassword = serverPassword;

        mServerSSLEnabled = serverSSLEnabled;

        return true;
    }

    /**
     * With "admin" and "pw" this encodes "admin:pw" and returns "Basic " plus the result in the
     * standard Base64 alphabet; NO_WRAP keeps the value on one header line.
     */
    protected String getBase64Auth(String userName, String password) {
        MyLog.d(localLOGD, null, "getBase64Auth: userName=" + userName);
        
        // [NOTE]
        // We need prepend "Basic " before base64 encoded auth.
    
        final int BASE64_FLAGS = Base64.NO_WRAP;  
        
        String base64Auth = null;
        String hashToEncode = userName + ":" + password;
        // getBytes() without a charset encodes with the platform default character set.
        byte[] data = hashToEncode.getBytes();  
        base64Auth = Base64.encodeToString(data, BASE64_FLAGS);  
        base64Auth = "Basic " + base64Auth;  
        return base64Auth;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        MyLog.d(localLOGD, null, "setConnectionTimeout: timeout=" + connectionTimeout);
        
        mConnectionTimeout = connectionTimeout;
    }

    public int getConnectionTimeout(int connectionTimeout) {
        MyLog.d(localLOGD, null, "getConnectionTimeout: mConnectionTimeout=" + mConnectionTimeout);

        return mConnectionTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        MyLog.d(localLOGD, null, "getSoTimeout: timeout=" + soTimeout);

        mSoTimeout = soTimeout;
    }

    public int getSoTimeout() {
        MyLog.d(localLOGD, null, "getSoTimeout: mSoTimeout=" + mSoTimeout);

        return mSoTimeout;
    }

    // ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================
	
}
