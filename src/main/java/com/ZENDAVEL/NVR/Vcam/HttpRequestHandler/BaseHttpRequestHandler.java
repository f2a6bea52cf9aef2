/*
 * Common base for the app's HTTP handlers: it checks the request method and HTTP Basic
 * credentials, then passes accepted requests to the subclass's processHttpRequest. The constructor
 * builds the expected "Basic <base64>" Authorization value once, and each call to handle compares
 * the client's first Authorization header against it. Before that check, handle tells the listener
 * a request has started and stores the tag id and listener in the HttpContext. A failed check
 * writes a 401 page with a WWW-Authenticate challenge and stops processing.
 */
package com.ZENDAVEL.NVR.Vcam.HttpRequestHandler;

import android.content.Context;
import android.util.Base64;

import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public abstract class BaseHttpRequestHandler implements HttpRequestHandler {

	private static final boolean localLOGD = false;
	
	protected Context mContext = null;
	/**
	 * Full expected Authorization header value, "Basic " plus base64 of "id:pwd"; null means no
	 * authentication is enforced.
	 */
	protected String mAuthBase64 = null;
	protected int mTagId = 0;
	protected OnHttpRequestHandlerListener mListener = null;
	
	public interface OnHttpRequestHandlerListener {
		void onHttpRequestHandlerStarted(int tagId, String strClientIp);
		void onHttpRequestHandlerReplied(int tagId);
		void onHttpRequestHandlerFinished(int tagId);
	};
	
	
	public BaseHttpRequestHandler(Context context, String readId, String readPwd, int tagId, OnHttpRequestHandlerListener listener) {
		mContext = context;
		
		String strAuthBase64 = getBasicAccessAuthentication(readId, readPwd, false);
		// An empty or null id, or an empty or null password, yields null here, which turns the
		// credential check off entirely.
		mAuthBase64 = (strAuthBase64 != null)? "Basic " + strAuthBase64:null;
		
		mTagId = tagId;
		mListener = listener;
	}
	
	/**
	 * Returns the base64 of "id:pwd" encoded as UTF-8, or null when the id is missing, or when the
	 * password is missing and isAllowEmptyPwd is false.
	 */
	private String getBasicAccessAuthentication(String id, String pwd, boolean isAllowEmptyPwd) {
		String strResult = null;
		
		// ID can't be empty.
		// pwd may be empty or null only when isAllowEmptyPwd is set.
		if (id != null && id.length() > 0 && (isAllowEmptyPwd || (pwd != null && pwd.length() > 0))) {
			String strTmp = id + ":" + ((pwd != null)? pwd:"");
			try {
				byte[] byteTmp = strTmp.getBytes("UTF-8");
				// NO_WRAP keeps the output on a single line, so it can be compared verbatim with a
				// header value.
				strResult = Base64.encodeToString(byteTmp, Base64.NO_WRAP);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return strResult;
	}
	
	
	//***************************** private function *****************************
	private boolean verifyAuth(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		// A fixed locale makes e.g. "get" match "GET" whatever the device locale is.
		String strMethod = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
		
		// --- GET, HEAD and POST methods are allowed.
        if (!strMethod.equals("GET") && !strMethod.equals("HEAD") && !strMethod.equals("POST")) {
            // Throwing ends handle before processHttpRequest runs.
            throw new MethodNotSupportedException(strMethod + " method not supported");
        }
        
		// --- No credentials configured, no additional check is required.
        if (mAuthBase64 == null) {
        	return true;
        }
        
        // --- Do the client authentication check.
	    Header [] headers;
        headers = request.getHeaders("Authorization");
		// Only the first Authorization header is checked, and it must match exactly, including the
		// "Basic " prefix and letter case.
		if (headers != null && headers.length > 0 && mAuthBase64.compareTo(headers[0].getValue()) == 0) {
			MyLog.d(localLOGD, this, "verifyAuth: succ");
			return true;
		}
		
		// --- Send back the response when authentication failed.
        String strAppName = mContext.getString(R.string.app_name);
        response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
		response.addHeader("Content-Type", "text/html");
		response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0");
		response.addHeader("Cache-Control", "private");
		response.addHeader("Pragma", "no-cache");
		response.addHeader("Expires", "-1");
		response.addHeader("WWW-Authenticate", String.format("Basic realm=\"%s\"", strAppName));
			
		String strResponse = "<html><title>"+ strAppName + "</title><body><h1>401 Unauthorized<h1></body></html>";
        
        StringEntity stringEntity = new StringEntity(strResponse, "UTF-8");
        response.setEntity(stringEntity);
		
    	MyLog.d(localLOGD, this, "verifyAuth: fail");
		return false;
	}
	
	
	//***************************** override function *****************************
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
    	MyLog.d(localLOGD, this, "handle");
    	
        if (mListener != null) {
			// Stored in the context so code that holds only the HttpContext can find which handler
			// and listener served this request.
			context.setAttribute("HttpRequestHandlerTagId", mTagId);
			context.setAttribute("HttpRequestHandlerListener", mListener);
			String strClientIp = (String) context.getAttribute("HttpClientIPAddr");
			mListener.onHttpRequestHandlerStarted(mTagId, strClientIp);
		}
        
        // --- Do user authentication check.
        if (verifyAuth(request, response, context) == false) {
        	return;
        }
        
        processHttpRequest(request, response, context);
    }

	/**
	 * Does nothing by default; subclasses may override it.
	 */
	public void finishedHttpRequest() {
	}

    /**
     * Runs only after the method and credentials have passed verifyAuth.
     */
    public abstract void processHttpRequest(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException;
}
