/*
 * Runs one HTTP POST on its own thread and reports progress to an OnHttpPostThreadListener, tagged
 * with the id passed to the constructor. run signals onHttpPostStarted and then takes one of two
 * paths chosen by isStreaming. The streaming path writes the request by hand over a raw or SSL
 * socket and pumps the body from getInputStream until it ends or the thread is aborted. The other
 * path runs an Apache HttpClient request whose body is getHttpEntity and whose response goes to
 * onHttpPostResponse. Failures go to onHttpPostErrorHandle, and both paths normally end with
 * abort(false).
 */
package com.ZENDAVEL.NVR.Vcam.HttpClientThread;

import com.ZENDAVEL.android.util.AndroidUtil;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public abstract class HttpPostThread extends HttpClientThread {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final boolean localLOGD = false;

	// ===========================================================
	// Fields
	// ===========================================================

	private OnHttpPostThreadListener mListener = null;
	
	/**
	 * Body source from getInputStream, kept in a field so that abort can close it together with
	 * the socket streams.
	 */
	private InputStream mInputStream = null;
	private OutputStream mSocketOutputStream = null;
	private InputStream mSocketInputStream = null;
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public HttpPostThread(int tagId, OnHttpPostThreadListener listener) {
		super();

		MyLog.d(localLOGD, this, "HttpPostThread");

		setTagId(tagId);
		mListener = listener;
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	// ===========================================================
	// Methods
	// ===========================================================
	
	@Override
	protected void abort(boolean release) {
		// Base handles go first, then the three streams this class owns. Each close error is
		// printed and the rest still run, and release=true also clears each field.
		super.abort(release);
		
		if (mInputStream != null) {
            try {
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
            if (release) {
                mInputStream = null;
            }
		}
		if (mSocketOutputStream != null) {
            try {
            	mSocketOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
            if (release) {
            	mSocketOutputStream = null;
            }
		}
		if (mSocketInputStream != null) {
			try {
				mSocketInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (release) {
				mSocketInputStream = null;
			}
		}
	}

	/**
	 * true makes run use the socket path, and false the HttpClient path.
	 */
	protected abstract boolean isStreaming();
	
	protected abstract String getUrlPath();
	protected abstract HttpEntity getHttpEntity();
	protected abstract InputStream getInputStream();
	protected abstract String getContentType();

	/**
	 * Writes the request line and headers by hand and reads once from the reply. It then copies
	 * the body stream straight to the socket, with no chunked encoding.
	 */
	private void doHttpPostBySocket() {
		MyLog.d(localLOGD, this, "doHttpPostBySocket: start");

		try {
			// With SSL the port is always 443 and mServerPort is ignored; e.g. port 8080 connects
			// to 443 with SSL and to 8080 without.
			InetSocketAddress endPoint = new InetSocketAddress(mServerIP, mServerSSLEnabled ? 443 : mServerPort);
			if (mServerSSLEnabled) {
				mSocket = SSLSocketFactory.getDefault().createSocket();
			} else {
				mSocket = new Socket();
			}
			// The connect waits at most DEFAULT_CONNECTION_TIMEOUT, which is 10 seconds.
			mSocket.connect(endPoint, DEFAULT_CONNECTION_TIMEOUT);
			if (mServerSSLEnabled) {
				SSLSocket sslSocket = (SSLSocket) mSocket;
				sslSocket.setSoTimeout(DEFAULT_CONNECTION_TIMEOUT);
				sslSocket.startHandshake();
				// After the handshake, the certificate must match mServerIP under the platform's
				// default host-name check. A mismatch throws SSLPeerUnverifiedException, which is
				// an IOException, so it reaches onHttpPostErrorHandle below.
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(mServerIP, sslSocket.getSession())) {
					throw new SSLPeerUnverifiedException("Host name mismatch: " + mServerIP);
				}
			}
			
			mSocketOutputStream = mSocket.getOutputStream();

			// The do/while(false) only groups the header writes, and the block runs exactly once.
			do {
				String line;
				line = "POST " + getUrlPath() + " HTTP/1.1\r\n";
				MyLog.d(localLOGD, this, "doHttpPostBySocket: " + line);
				mSocketOutputStream.write(line.getBytes("UTF-8"));
				
				line = "Host: " + mServerIP + ":" + String.valueOf(mServerSSLEnabled ? 443 : mServerPort) + "\r\n";
				MyLog.d(localLOGD, this, "doHttpPostBySocket: " + line);
				mSocketOutputStream.write(line.getBytes("UTF-8"));
				
				line = "User-Agent: Vcam-Client\r\n";
				MyLog.d(localLOGD, this, "doHttpPostBySocket: " + line);
				mSocketOutputStream.write(line.getBytes("UTF-8"));
				
				// Authorization is sent only when both user name and password are non-empty. A
				// null or empty password sends no credentials at all.
				if (mServerUserName != null && mServerUserName.length() > 0 &&
					mServerPassword != null && mServerPassword.length() > 0) {
					line = "Authorization: " + getBase64Auth(mServerUserName, mServerPassword) + "\r\n";
					MyLog.d(localLOGD, this, "doHttpPostBySocket: Authorization");
					mSocketOutputStream.write(line.getBytes("UTF-8"));
				}

				line = "Connection: Keep-Alive\r\n";
				MyLog.d(localLOGD, this, "doHttpPostBySocket: " + line);
				mSocketOutputStream.write(line.getBytes("UTF-8"));

				line = "Cache-Control: no-cache\r\n";
				MyLog.d(localLOGD, this, "doHttpPostBySocket: " + line);
				mSocketOutputStream.write(line.getBytes("UTF-8"));

				line = "Content-Type: " + getContentType() + "\r\n";
				MyLog.d(localLOGD, this, "doHttpPostBySocket: " + line);
				mSocketOutputStream.write(line.getBytes("UTF-8"));

				// We don't know the content length, so we write 4GB.
				line = "Content-Length: " + String.valueOf(1L << 32) + "\r\n\r\n";
				MyLog.d(localLOGD, this, "doHttpPostBySocket: " + line);
				// 1L << 32 is 4294967296. The blank line from "\r\n\r\n" ends the header block, so
				// every later write on this stream counts as body.
				mSocketOutputStream.write(line.getBytes("UTF-8"));
			} while (false);
			
			// Read HTTP response header after sending HTTP request header.
			mSocket.setSoTimeout(DEFAULT_CONNECTION_TIMEOUT);
			mSocketInputStream = mSocket.getInputStream();
			byte[] buffer = new byte[128];
			// Waits up to 10 seconds for a single read of at most 128 bytes. The bytes are not
			// examined; the read returning is what lets the code go on. If no data arrives in
			// time, a SocketTimeoutException goes to the IOException handler.
			mSocketInputStream.read(buffer);

			// Notify onHttpPostTransferred after reading HTTP response header.
			if (!isUserAborted() && mListener != null) {
				mListener.onHttpPostTransferred(mTagId);
			}

			// The body source is created only after the server has answered. A failure before this
			// point means getInputStream is never called.
			mInputStream = getInputStream();
			buffer = new byte[1024];
			int len;

			// isUserAborted() is checked before each read. A zero-length read loops again without
			// writing, and a negative one ends the body.
			while (!isUserAborted()) {
				if ((len = mInputStream.read(buffer)) < 0) {
					break;
				} else if (len == 0) {
					continue;
				}

				mSocketOutputStream.write(buffer, 0, len);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// Errors that arrive once isUserAborted() is true are not reported, because abort
			// closing the socket can itself make pending I/O throw.
			if (!isUserAborted() && mListener != null) {
				mListener.onHttpPostErrorHandle(mTagId, e);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (!isUserAborted() && mListener != null) {
				mListener.onHttpPostErrorHandle(mTagId, e);
			}
		}
		
		// Reached after a normal end and after a caught IOException. It closes every handle but
		// keeps the fields.
		abort(false);

		MyLog.d(localLOGD, this, "doHttpPostBySocket: stop");
	}
	
	/**
	 * Non-streaming path. It builds an HttpPost with the same headers, sends getHttpEntity as the
	 * body and passes the response to the listener.
	 */
	private void doHttpPostByHttpPost() {
		MyLog.d(localLOGD, this, "doHttpPostByHttpPost");
		
		mHttpClient = AndroidUtil.getNewHttpClient("Vcam", mServerPort);
		
		String urlPath = getUrlPath();
		String url =	(mServerSSLEnabled ? "https" : "http") + "://" +
					 	mServerIP +
					 	((!mServerSSLEnabled && mServerPort != 80) ? ":" + String.valueOf(mServerPort) : "") + (urlPath == null ? "" : urlPath);
		MyLog.d(localLOGD, this, "url: " + url);
		
		try {
			mHttpPost = new HttpPost(url);
			mHttpPost.addHeader("Host", (mServerIP + ":" + String.valueOf(mServerSSLEnabled ? 443 : mServerPort)));
			mHttpPost.addHeader("User-Agent", "Vcam-Client");
			if (mServerUserName != null && mServerUserName.length() > 0 &&
					mServerPassword != null && mServerPassword.length() > 0) {
				mHttpPost.addHeader("Authorization", getBase64Auth(mServerUserName, mServerPassword));
			}
			mHttpPost.addHeader("Connection", "Keep-Alive");
			mHttpPost.addHeader("Content-Type", getContentType());
			
			HttpEntity httpEntity = getHttpEntity();
			mHttpPost.setEntity(httpEntity);
	
			// Unlike the socket path, these timeouts come from the fields, so setConnectionTimeout
			// and setSoTimeout take effect here.
			BasicHttpParams httpParams = new BasicHttpParams();
		    HttpConnectionParams.setConnectionTimeout(httpParams, mConnectionTimeout);
		    HttpConnectionParams.setSoTimeout(httpParams, mSoTimeout);
		    mHttpPost.setParams(httpParams);
		    
			// Fires before execute, while the socket path waits for reply bytes before sending
			// this signal.
			if (!isUserAborted() && mListener != null) {
				mListener.onHttpPostTransferred(mTagId);
			}
			
		    HttpResponse response = mHttpClient.execute(mHttpPost);
		    
			// If the thread was aborted while execute ran, onHttpPostResponse is skipped and the
			// method returns at once.
			if (isUserAborted()) {
				return;
			}
				
			if (mListener != null) {
				mListener.onHttpPostResponse(mTagId, response);
			}
		} catch (IllegalStateException e) {
	        e.printStackTrace();
	        if (!isUserAborted() && mListener != null) {
				mListener.onHttpPostErrorHandle(mTagId, e);
			}
	    } catch (IllegalArgumentException e) {
	        e.printStackTrace();
	        if (!isUserAborted() && mListener != null) {
				mListener.onHttpPostErrorHandle(mTagId, e);
			}
	    } catch (ClientProtocolException e) {
	        e.printStackTrace();
	        if (!isUserAborted() && mListener != null) {
				mListener.onHttpPostErrorHandle(mTagId, e);
			}
	    } catch (IOException e) {
	        e.printStackTrace();
	        if (!isUserAborted() && mListener != null) {
	    			mListener.onHttpPostErrorHandle(mTagId, e);
			}
	    } catch (OutOfMemoryError e) {
	        e.printStackTrace();
	        if (!isUserAborted() && mListener != null) {
	    			mListener.onHttpPostErrorHandle(mTagId, e);
			}
	    }
		
		abort(false);
	}

	/**
	 * Callback order is onHttpPostStarted, then the chosen path's callbacks, then
	 * onHttpPostFinished. Each is skipped once isUserAborted() is true. onHttpPostFinished also
	 * fires after an error has been reported.
	 */
	@Override
	public void run() {
		MyLog.d(localLOGD, this, "run");
		
		if (!isUserAborted() && mListener != null) {
			mListener.onHttpPostStarted(mTagId);
		}
		
		if (isStreaming()) {
			doHttpPostBySocket();
		} else {
			doHttpPostByHttpPost();
		}
		
		if (!isUserAborted() && mListener != null) {
			mListener.onHttpPostFinished(mTagId);
		}
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	public interface OnHttpPostThreadListener {
		/**
		 * Each callback gets the tag id passed to the constructor, so one listener can tell
		 * several threads apart.
		 */
		public abstract void onHttpPostStarted(int tagId);
		public abstract void onHttpPostTransferred(int tagId);
		public abstract void onHttpPostResponse(int tagId, HttpResponse response);
		/**
		 * cause is the caught Throwable: one of the exceptions handled above, or an
		 * OutOfMemoryError.
		 */
		public abstract void onHttpPostErrorHandle(int tagId, Object cause);
		public abstract void onHttpPostFinished(int tagId);
	}

}
