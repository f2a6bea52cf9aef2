/*
 * Replies 200 with the current time, formatted by CommonFunc with
 * VcamPredefine.ERP_DATE_TIME_FORMAT, as a no-cache text body.
 */
package com.ZENDAVEL.NVR.Vcam.HttpRequestHandler;

import android.content.Context;

import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.common.Function.CommonFunc;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

/**
 * Answers the server's current UTC time as text, e.g. "2014-01-29T07:16:00.628Z": the same form
 * as the start and stop times in the recinfo listing.
 */
public class ServerTimeHttpRequestHandler extends BaseHttpRequestHandler {
	private static final boolean localLOGD = false;

	public ServerTimeHttpRequestHandler(Context context, String readId, String readPwd, int tagId, OnHttpRequestHandlerListener listener) {
		super(context, readId, readPwd, tagId, listener);
	}

	@Override
	public void processHttpRequest(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		MyLog.d(localLOGD, this, "**** handle *****");

		// The time is read from System.currentTimeMillis() when the request is handled. The
		// appended "Z" marks the value as UTC.
		String strTime = CommonFunc.utcToString(VcamPredefine.ERP_DATE_TIME_FORMAT, System.currentTimeMillis(), false, false) + "Z";
		VideoHttpRequestHandler.replyText(response, HttpStatus.SC_OK, strTime);
	}
}
