/*
 * Configures the embedded HTTP server with a fixed origin server name, socket timeout and buffer
 * size, and tidies up when a client connection closes. The three public keys name context
 * attributes that request handling must store, so that clientConnectionClosed can close the
 * request input stream and tell the handler's listener that its tag id has finished.
 */
package com.ZENDAVEL.NVR.Vcam.Service;

import com.ZENDAVEL.NVR.Vcam.HttpRequestHandler.BaseHttpRequestHandler;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.protocol.HttpContext;

public class HttpServerService extends BaseHttpServerService {
	private static final String DEFAULT_ORIGIN_SERVER_NAME = "Vcam HTTP Server";
	private static final int DEFAULT_SO_TIMEOUT = 10000;
	/**
	 * 8 KB plus 2 KB, 10240 in all.
	 */
	private static final int DEFAULT_SOCKET_BUFFER_SIZE = (8 * 1024) + (2 * 1024);
	private static final boolean localLOGD = false;
	public static final String HTTP_REQUEST_HANDLER_TAG_ID = "HttpRequestHandlerTagId";
	public static final String HTTP_REQUEST_HANDLER_LISTENER = "HttpRequestHandlerListener";
	public static final String HTTP_INPUT_STREAM_ATTR_NAME = "HttpInputStream";
	
	@Override
	protected String getDefaultOriginServerName() {
		return DEFAULT_ORIGIN_SERVER_NAME;
	}

	@Override
	protected int getDefaultSoTimeout() {
		return DEFAULT_SO_TIMEOUT;
	}

	@Override
	protected int getDefaultSocketBufferSize() {
		return DEFAULT_SOCKET_BUFFER_SIZE;
	}

	@Override
	protected void clientConnectionClosed(HttpContext context) {
		MyLog.d(localLOGD, this, "clientConnectionClosed");
		
		InputStream inStream = (InputStream) context.getAttribute(HTTP_INPUT_STREAM_ATTR_NAME);
		if (inStream != null) {
			try {
				MyLog.d(localLOGD, this, "close client inputStream: start");
				inStream.close();
				MyLog.d(localLOGD, this, "close client inputStream: stop");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Integer tagId = (Integer)context.getAttribute(HTTP_REQUEST_HANDLER_TAG_ID);
		BaseHttpRequestHandler.OnHttpRequestHandlerListener listener = (BaseHttpRequestHandler.OnHttpRequestHandlerListener)context.getAttribute(HttpServerService.HTTP_REQUEST_HANDLER_LISTENER);
		// Nothing is reported unless both attributes were stored in the context.
		if (tagId != null && listener != null) {
			listener.onHttpRequestHandlerFinished(tagId);
		} 
	}
}
