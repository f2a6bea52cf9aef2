/*
 * Replies 200 with a short text body built from the app-name string resource, using the shared
 * replyText helper.
 */
package com.ZENDAVEL.NVR.Vcam.HttpRequestHandler;

import android.content.Context;

import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

/**
 * Answers "<app name> OK" as text, so a client can check that the server is up and that its
 * credentials pass (the base handler has checked them before this runs).
 */
public class ServerTestHttpRequestHandler extends BaseHttpRequestHandler {
	private static final boolean localLOGD = false;

	public ServerTestHttpRequestHandler(Context context, String readId, String readPwd, int tagId, OnHttpRequestHandlerListener listener) {
		super(context, readId, readPwd, tagId, listener);
	}

	@Override
	public void processHttpRequest(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		MyLog.d(localLOGD, this, "**** handle *****");

		// No checkStreamMethod call is made here, so any method that reaches this handler is
		// answered. replyText also adds the no-cache headers, so a client is not shown a stale
		// "OK".
		VideoHttpRequestHandler.replyText(response, HttpStatus.SC_OK, mContext.getString(R.string.app_name) + " OK");
	}
}
