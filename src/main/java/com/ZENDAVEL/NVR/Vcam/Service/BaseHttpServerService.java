/*
 * Bound Android service running an embedded HTTP server on Apache HttpCore. onCreate builds shared
 * HttpParams from the subclass defaults and an empty handler registry. startHttpServer stops any
 * running server, then opens a ServerSocket in a RequestListenerThread that accepts connections
 * and hands each to a daemon WorkerThread, which serves requests through HttpService until the
 * connection ends. Workers register their connections in a synchronised list so stopHttpServer can
 * shut all of them down before closing the server socket and joining the listener. Subclasses
 * supply the timeout, buffer size, server name and a hook called when a client connection ends.
 */
package com.ZENDAVEL.NVR.Vcam.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public abstract class BaseHttpServerService extends Service {
	
	/**
	 * Context attribute under which each worker stores its client's address (the socket address
	 * text with its leading slash removed), so request handlers can read it from the HttpContext.
	 */
	public static final String HTTP_REQUEST_CLIENT_IP_ADDR_ATTR_NAME	= "HttpClientIPAddr";
	
	private static final boolean localLOGD = false;

	protected final IBinder				mBinder								= new LocalBinder();
	
	/**
	 * This one object is given to each listener and used when each connection is bound, so the
	 * setters below affect connections bound after a change.
	 */
	protected HttpParams				mHttpParams							= null;
	protected HttpRequestHandlerRegistry mHttpRequestHandlerRegistry 		= null;
	
	protected RequestListenerThread		mRequestListenerThread 				= null;
	protected List<HttpServerConnection> mHttpServerConnectionArray			= null;
	//*********************************************************************
	
	protected abstract int getDefaultSoTimeout();
	protected abstract int getDefaultSocketBufferSize();
	protected abstract String getDefaultOriginServerName();
	protected abstract void clientConnectionClosed(HttpContext context);
	
	//*********************************************************************
	//									onCreate
	//*********************************************************************
	@Override
	public void onCreate() {
		super.onCreate();
		MyLog.d(localLOGD, this, "onCreate");
		
		mHttpParams = new BasicHttpParams();
		// Stale-connection checking is off and TCP_NODELAY is on; the ORIGIN_SERVER value becomes
		// the Server header that the ResponseServer interceptor adds.
		mHttpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, getDefaultSoTimeout())
				   .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, getDefaultSocketBufferSize())
				   .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
				   .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
				   .setParameter(CoreProtocolPNames.ORIGIN_SERVER, getDefaultOriginServerName());
		
		mHttpRequestHandlerRegistry = new HttpRequestHandlerRegistry();
		// Synchronised because the listener thread adds to it, each worker removes its own entry,
		// and stopHttpServer walks it, each on a different thread.
		mHttpServerConnectionArray 	= Collections.synchronizedList(new ArrayList<HttpServerConnection>());
	}
	//*********************************************************************

	
	//*********************************************************************
	//									onDestroy
	//*********************************************************************
	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.d(localLOGD, this, "onDestroy");
		stopHttpServer();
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
	//							Request Listener Thread
	//
	//*********************************************************************
	private class RequestListenerThread extends Thread {

		private final ServerSocket 	mServerSocket;
		private final HttpService 	mHttpService;
        
        public RequestListenerThread(InetAddress address, int port, HttpParams params, HttpRequestHandlerRegistry registry) throws IOException {
        	super();
            // A backlog of 0 makes ServerSocket use its default queue length, and a null address
            // binds to all local addresses; a bind failure throws out to startHttpServer.
            mServerSocket = new ServerSocket(port, 0, address);
            mServerSocket.setReuseAddress(true);
            
            // These interceptors add the Date, Server, content length or transfer encoding, and
            // Connection headers to each response.
            BasicHttpProcessor httpProcessor = new BasicHttpProcessor();
            httpProcessor.addInterceptor(new ResponseDate());
            httpProcessor.addInterceptor(new ResponseServer());
            httpProcessor.addInterceptor(new ResponseContent());
            httpProcessor.addInterceptor(new ResponseConnControl());
            
            mHttpService = new HttpService(httpProcessor, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
            // Handlers are resolved from the service's own registry object, so patterns added or
            // removed later take effect on the running server.
            mHttpService.setHandlerResolver(registry);
            mHttpService.setParams(params);
        }

        public void startListener() {
        	MyLog.d(localLOGD, this, "startListener");
            // Daemon so the blocking accept loop does not keep the process alive.
            setDaemon(true);
            start();
        }
        
        /**
         * Closing the socket makes the blocked accept throw, which ends run; join then waits for
         * that loop to finish, and if the join is interrupted the error is only logged.
         */
        public void stopListener() {
        	MyLog.d(localLOGD, this, "stopListener");
        	try {
				if (mServerSocket != null)
					mServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        
        public void run() {
        	MyLog.d(localLOGD, this, "Listening: " + mServerSocket.getInetAddress() + ":" + mServerSocket.getLocalPort());
        	// An accept error, including the one raised by closing the socket, ends the loop, so the
        	// listener does not recover from accept failures; a socket that fails to bind is closed and
        	// the loop goes on.
        	while (!Thread.interrupted()) {
        		// Stays null when accept itself fails, which lets the handler below tell accept
        		// errors apart from errors after a connection arrived.
        		Socket socket = null;
                try {
                	socket = mServerSocket.accept();
                	DefaultHttpServerConnection httpServerConnection = new DefaultHttpServerConnection();
                	MyLog.d(localLOGD, this, "Incoming connection from " + socket.getInetAddress().toString());
                	// Binding reads the shared params, including the socket timeout and buffer
                	// size, at this moment for this connection.
                	httpServerConnection.bind(socket, mHttpService.getParams());

                    // The client address passes through with its slash removed, matching the
                    // attribute described above.
                    Thread workerThread = new WorkerThread(mHttpService, httpServerConnection, socket.getInetAddress().toString().replace("/", ""));
                    workerThread.setDaemon(true);
                    workerThread.start();
                    
                } catch (InterruptedIOException ex) {
                	ex.printStackTrace();
                    break;
        		} catch (IOException e) {
        			e.printStackTrace();
        			MyLog.d(localLOGD, this, "I/O error initialising connection thread: " + e.getMessage());
        			if (socket == null)
        				break;
        			try {
        				socket.close();
        			} catch (IOException e1) {
        				e1.printStackTrace();
        			}
				}
        	}
        }
    }
    
	//*********************************************************************
	//
	//								Worker Thread
	//
	//*********************************************************************
	private class WorkerThread extends Thread {
        private final HttpService 		mHttpService;
        private final HttpServerConnection mHttpServerConnection;
		private final String 			mClientIPAddr;
        
        public WorkerThread(HttpService httpService, HttpServerConnection httpServerConnection, String clientIPAddr) {
            super();
            mHttpService 			= httpService;
            mHttpServerConnection 	= httpServerConnection;
			mClientIPAddr 			= clientIPAddr;
			
            // Registered on the listener thread before start() so stopHttpServer can shut it down;
            // the list is synchronised.
            mHttpServerConnectionArray.add(httpServerConnection);
        }
        
        public void run() {
        	MyLog.d(localLOGD, this, "Incoming connection thread: run");
            // Each connection gets its own context, so the client address and any handler
            // attributes stay per connection.
            HttpContext 			httpContext = new BasicHttpContext(null);
            try {
            	httpContext.setAttribute(HTTP_REQUEST_CLIENT_IP_ADDR_ATTR_NAME, mClientIPAddr);
            	// Serves one request per call, so a kept-alive connection loops here until the
            	// client closes, the connection is shut down, or the thread is interrupted.
            	while (!Thread.interrupted() && mHttpServerConnection.isOpen())
                    mHttpService.handleRequest(mHttpServerConnection, httpContext);
            	clientConnectionClosed(httpContext);
            } catch (ConnectionClosedException e1) {
            	MyLog.d(localLOGD, this, "Client closed connection");
            	e1.printStackTrace();
			} catch (IllegalStateException e1) {
				MyLog.d(localLOGD, this, "Connection is not open");
				e1.printStackTrace();
			} catch (IOException e1) {
				MyLog.d(localLOGD, this, "Client I/O error: " + e1.getMessage());
				e1.printStackTrace();
			} catch (HttpException e1) {
				MyLog.d(localLOGD, this, "Client Unrecoverable HTTP protocol violation: " + e1.getMessage());
				e1.printStackTrace();
			} finally {
				// Runs on every exit path, including after the call in the try block, so on a
				// normal loop exit the hook is called twice for the same context.
				clientConnectionClosed(httpContext);
				try {
					// Shutting down rather than closing drops the socket without flushing buffered
					// output.
					mHttpServerConnection.shutdown();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// This removal waits while stopHttpServer holds the list's lock.
				mHttpServerConnectionArray.remove(mHttpServerConnection);
            }
        }
    }
	
	
	//*********************************************************************
	//											Http Server Manager
	//*********************************************************************
    public void addRequestHandler(String pattern, HttpRequestHandler handler) {
    	// Writes to the same registry the running HttpService resolves from, so a handler can be
    	// added while the server is running.
    	mHttpRequestHandlerRegistry.register(pattern, handler);
    }
    
    public void removeRequestHandler(String pattern) {
    	mHttpRequestHandlerRegistry.unregister(pattern);
    }
    
    public boolean startHttpServer(InetAddress inetInterface, int port) {
    	MyLog.d(localLOGD, this, "startHttpServer");
    	// Any previous listener and its connections are torn down first, so only one server socket
    	// is open per service.
    	stopHttpServer();
    	try {
			mRequestListenerThread = new RequestListenerThread(inetInterface, port, mHttpParams, mHttpRequestHandlerRegistry);
			mRequestListenerThread.startListener();
		} catch (IOException e) {
			e.printStackTrace();
			// On a bind failure mRequestListenerThread stays null, because the stop above cleared
			// it.
			return false;
		}
    	return true;
    }
    
    public void stopHttpServer() {
    	try {
    		MyLog.d(localLOGD, this, "stopHttpServer");
    		// A null listener means no server was started, so the connection list is left alone.
    		if (mRequestListenerThread == null)
    			return;

    		// Holds the list's lock, so workers remove their own entries only after the loop.
    		synchronized (mHttpServerConnectionArray) {
    			for (int i = mHttpServerConnectionArray.size() - 1; i >= 0; i--) {
    				HttpServerConnection conn = mHttpServerConnectionArray.get(i);
    				if (conn != null)
    					try {
							// Shutting a connection down makes its worker's handleRequest fail, so
							// that worker leaves its loop and runs its cleanup.
							conn.shutdown();
						} catch (IOException e) {
							e.printStackTrace();
						}
    			}
    		}

    		// The listener is stopped after the connections and then joined; the workers
    		// themselves are not joined.
    		mRequestListenerThread.stopListener();
    		mRequestListenerThread = null;
    	} catch (Exception ex) {
    		// Any failure is only logged, so onDestroy always completes its call.
    		ex.printStackTrace();
    	}
    }
    
    public String getServerHeaderContent() {
    	// onCreate sets this parameter, so the cast returns the configured name unless it was
    	// later set to null.
    	return (String)mHttpParams.getParameter(CoreProtocolPNames.ORIGIN_SERVER);
    }
    
    public void setServerHeaderContent(String productName) {
    	mHttpParams.setParameter(CoreProtocolPNames.ORIGIN_SERVER, productName);
    }
    
    public int getSocketTimeout() {
    	// The subclass default is returned only when the parameter is absent.
    	return mHttpParams.getIntParameter(CoreConnectionPNames.SO_TIMEOUT, getDefaultSoTimeout());
    }
    
    public void setSocketTimeout(int timeout) {
    	// Applies to connections bound after this call; open connections keep the timeout set when
    	// they were bound.
    	mHttpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
    }
    
    public int getSocketBufferSize() {
    	return mHttpParams.getIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, getDefaultSocketBufferSize());
    }
    
    public void setSocketBufferSize(int size) {
    	// Like the timeout, a new size affects only connections bound afterwards.
    	mHttpParams.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, size);
    }
    
	//*********************************************************************
	//
	//											LocalBinder
	//
	//*********************************************************************
	public class LocalBinder extends Binder {
		/**
		 * Returns the outer service so an in-process caller can register handlers and start or
		 * stop the server.
		 */
		public BaseHttpServerService getService() {
			return BaseHttpServerService.this;
		}
	}
	
}
