/*
 * Starts and tracks background HTTP request threads for one session with a server. The requests
 * are logging in, listing channels, adding, deleting and disabling a channel, and streaming video
 * or audio. Each request method builds a thread with a fixed tag id, stores it in the shared
 * thread list and starts it. Cancel and stop methods abort and drop the matching thread, and a
 * finished thread drops itself from the list. Callbacks from the threads arrive here and are
 * passed on to the one registered listener. Handshake and channel details must be set before the
 * requests that send them, because their values are read when each thread is built.
 */
package com.ZENDAVEL.NVR.Vcam.Service;

import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.EdgeRecording.RecordingFile;
import com.ZENDAVEL.NVR.Vcam.HttpClientThread.AACLCHttpPostThread;
import com.ZENDAVEL.NVR.Vcam.HttpClientThread.H264HttpPostThread;
import com.ZENDAVEL.NVR.Vcam.HttpClientThread.HttpClientThread;
import com.ZENDAVEL.NVR.Vcam.HttpClientThread.HttpPostThread;
import com.ZENDAVEL.NVR.Vcam.HttpClientThread.MjpegHttpPostThread;
import com.ZENDAVEL.NVR.Vcam.HttpClientThread.MuLawHttpPostThread;
import com.ZENDAVEL.NVR.Vcam.HttpClientThread.ServerAddChannelHttpPostThread;
import com.ZENDAVEL.NVR.Vcam.HttpClientThread.ServerChannelListHttpPostThread;
import com.ZENDAVEL.NVR.Vcam.HttpClientThread.ServerDeleteChannelHttpPostThread;
import com.ZENDAVEL.NVR.Vcam.HttpClientThread.ServerDisableChannelHttpPostThread;
import com.ZENDAVEL.NVR.Vcam.HttpClientThread.ServerLoginHttpPostThread;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraAudioTransform;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraVideoTransform;
import com.ZENDAVEL.common.Log.MyLog;

import org.apache.http.HttpResponse;

public class HttpClientService extends BaseHttpClientService implements HttpPostThread.OnHttpPostThreadListener {
	private static final boolean localLOGD = false;
	/**
	 * Single outside receiver of thread events; while it is null, every callback is only logged
	 * and then dropped.
	 */
	private HttpPostThread.OnHttpPostThreadListener mListener = null;
	/**
	 * Written only by setHandshakeInfo and sent with every request except login.
	 */
	private String mAuthSID = "";
	private String mVcamUID = "";
	/**
	 * Channel fields written only by setChannelInfo; they are passed to build when a thread is
	 * created, so changing them later does not alter a thread already built.
	 */
	private int mChannelNum = 0;
	private String mChannelName = "";
	private String mUserName = "";
	private String mPassword = "";
	/**
	 * Holds one of the two private format codes below, not a VcamPredefine value; only
	 * addChannelToServer sends it.
	 */
	private int mVideoFormat = HTTP_CLIENT_VIDEO_FORMAT_MJPEG;
	/**
	 * Tag ids passed to each thread's build call and to removePostThread, which maps each id to
	 * exactly one thread class.
	 */
	public static final int HTTP_CLIENT_LOGIN_SERVER = 0;
	public static final int HTTP_CLIENT_GET_SERVER_CHANNEL_LIST = 1;
	public static final int HTTP_CLIENT_ADD_CHANNEL_TO_SERVER = 2;
	public static final int HTTP_CLIENT_DELETE_CHANNEL_FROM_SERVER = 3;
	public static final int HTTP_CLIENT_POST_MJPEG = 4;
	public static final int HTTP_CLIENT_POST_H264 = 5;
	public static final int HTTP_CLIENT_POST_MU_LAW = 6;
	public static final int HTTP_CLIENT_POST_AAC_LC = 7;
	public static final int HTTP_CLIENT_DISABLE_CHANNEL = 8;
	/**
	 * Format codes sent to the server; setChannelInfo stores 2 for H.264 and 0 for anything else.
	 */
	private static final int HTTP_CLIENT_VIDEO_FORMAT_MJPEG = 0;
	private static final int HTTP_CLIENT_VIDEO_FORMAT_H264 = 2;

	@Override
	public void onHttpPostStarted(int tagId) {
		MyLog.d(localLOGD, this, "onHttpPostStarted: tagId=" + tagId);
		if (mListener != null) {
			mListener.onHttpPostStarted(tagId);
		}
	}

	@Override
	public void onHttpPostFinished(int tagId) {
		MyLog.d(localLOGD, this, "onHttpPostFinished: tagId=" + tagId);
		// The finished thread, which makes this call, removes itself, so a thread that
		// removePostThread already took out is simply not found here, and a newer thread with the
		// same tag id stays in the list.
		synchronized (this) {
			int count = mHttpClientThreadArray.size();
			for (int i = 0; i < count; i++) {
				HttpClientThread item = mHttpClientThreadArray.get(i);
				if (item == Thread.currentThread()) {
					mHttpClientThreadArray.remove(i);
					break;
				}
			}
		}
		// The listener is notified whether or not a matching thread was still in the list.
		if (mListener != null) {
			mListener.onHttpPostFinished(tagId);
		}
	}

	@Override 
	public void onHttpPostTransferred(int tagId) { 
		MyLog.d(localLOGD, this, "onHttpPostTransferred: tagId=" + tagId);
		if (mListener != null) { 
			mListener.onHttpPostTransferred(tagId); 
		} 
	} 
	
	@Override
	public void onHttpPostErrorHandle(int tagId, Object obj) {
		MyLog.d(localLOGD, this, "onHttpPostErrorHandle: tagId=" + tagId);
		if (mListener != null) {
			mListener.onHttpPostErrorHandle(tagId, obj);
		}
	}

	@Override
	public void onHttpPostResponse(int tagId, HttpResponse response) {
		MyLog.d(localLOGD, this, "onHttpPostResponse: tagId=" + tagId);
		if (mListener != null) {
			mListener.onHttpPostResponse(tagId, response);
		}
	}

	public void setOnHttpPostThreadListener(HttpPostThread.OnHttpPostThreadListener l) {
		MyLog.d(localLOGD, this, "setOnHttpPostThreadListener");
		mListener = l;
	}
	
	/**
	 * Uses only the server address and credentials, so it can run before setHandshakeInfo; when
	 * build returns null, nothing is started and the method returns false.
	 */
	public boolean loginServer() {
		MyLog.d(localLOGD, this, "loginServer");
		
		ServerLoginHttpPostThread t = ServerLoginHttpPostThread.build(
				HTTP_CLIENT_LOGIN_SERVER,
				this,
				mServerIP,
				mServerPort,
				mServerUserName,
				mServerPassword,
				mServerSSLEnabled);

		if (t != null) {
			// The list is changed under the same lock that onHttpPostFinished and removePostThread
			// take, which keeps the list consistent with the running threads. setDaemon has to
			// come before start because Java rejects it on a started thread, and a daemon thread
			// does not keep the process alive.
			synchronized (this) {
				mHttpClientThreadArray.add(t);
				t.setDaemon(true);
				t.start();
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Aborts and drops only the first login thread in the list, if there is one.
	 */
	public void cancelLoginServer() {
		MyLog.d(localLOGD, this, "cancelLoginServer");
		removePostThread( HTTP_CLIENT_LOGIN_SERVER);
	}
	
	public void setHandshakeInfo(String authSID, String vcamUID) {
		MyLog.d(localLOGD, this, "setHandshakeInfo: authSID=" + authSID + ", vcamUID=" + vcamUID);
		mAuthSID = authSID;
		mVcamUID = vcamUID;
	}

	/**
	 * Sends the handshake values, so setHandshakeInfo should be called first; otherwise it follows
	 * the same build, add and start steps as loginServer.
	 */
	public boolean getServerChannelList() {
		MyLog.d(localLOGD, this, "getServerChannelList");

		ServerChannelListHttpPostThread t = ServerChannelListHttpPostThread
				.build(HTTP_CLIENT_GET_SERVER_CHANNEL_LIST, this, mServerIP,
						mServerPort, mServerUserName, mServerPassword,
						mServerSSLEnabled, mAuthSID, mVcamUID);

		if (t != null) {
			synchronized (this) {
				mHttpClientThreadArray.add(t);
				t.setDaemon(true);
				t.start();
			}
			return true;
		} else {
			return false;
		}
	}
	
	public void cancelToGetServerChannelList() {
		MyLog.d(localLOGD, this, "cancelToGetServerChannelList");
		removePostThread( HTTP_CLIENT_GET_SERVER_CHANNEL_LIST);
	} 
	
	/**
	 * Must run before addChannelToServer, deleteChannelFromServer, disableChannelFromServer and
	 * the push methods, which all send mChannelNum.
	 */
	public void setChannelInfo(
			int channelNum,
			String channelName,
			String userName,
			String password,
			int streamingType)
	{
		MyLog.d(localLOGD, this, "setChannelInfo: channelNum=" + channelNum + ", channelName=" + channelName
				+ ", userName=" + userName + ", password=***, streamingType=" + streamingType);
		mChannelNum = channelNum;
		mChannelName = channelName;
		mUserName = userName;
		mPassword = password;
		// Example: VcamPredefine.VIDEO_STREAMING_TYPE_H264 stores format 2, while
		// VIDEO_STREAMING_TYPE_MJPEG or any unknown value stores 0.
		switch (streamingType) {
		case VcamPredefine.VIDEO_STREAMING_TYPE_H264:
			mVideoFormat = HTTP_CLIENT_VIDEO_FORMAT_H264;
			break;
		default:
			mVideoFormat = HTTP_CLIENT_VIDEO_FORMAT_MJPEG;
			break;
		}
	}
	
	/**
	 * The only request that carries the channel user name, password and video format, together
	 * with the handshake values.
	 */
	public boolean addChannelToServer() {
		MyLog.d(localLOGD, this, "addChannelToServer");
		
		ServerAddChannelHttpPostThread t = ServerAddChannelHttpPostThread
				.build(HTTP_CLIENT_ADD_CHANNEL_TO_SERVER, this, mServerIP,
						mServerPort, mServerUserName, mServerPassword,
						mServerSSLEnabled, mAuthSID, mVcamUID,
						mChannelNum, mChannelName,
						mUserName, mPassword,
						mVideoFormat);

		if (t != null) {
			synchronized (this) { 
				mHttpClientThreadArray.add(t); 
				t.setDaemon(true);
				t.start();
			}
			return true;
		} else {
			return false;
		}
	}
	
	public void cancelToAddChannelToServer() {
		MyLog.d(localLOGD, this, "cancelToAddChannelToServer");
		removePostThread( HTTP_CLIENT_ADD_CHANNEL_TO_SERVER);
	} 
	
	/**
	 * Identifies the channel by mChannelNum alone, alongside the handshake values.
	 */
	public boolean deleteChannelFromServer() {
		MyLog.d(localLOGD, this, "deleteChannelFromServer");
		
		ServerDeleteChannelHttpPostThread t = ServerDeleteChannelHttpPostThread
				.build(HTTP_CLIENT_DELETE_CHANNEL_FROM_SERVER, this, mServerIP,
						mServerPort, mServerUserName, mServerPassword,
						mServerSSLEnabled, mAuthSID, mVcamUID,  
						mChannelNum);

		if (t != null) {
			synchronized (this) {
				mHttpClientThreadArray.add(t);
				t.setDaemon(true);
				t.start();
			}
			return true;
		} else {
			return false;
		}		
	}
	
	public void cancelToDeleteChannelToServer() {
		MyLog.d(localLOGD, this, "cancelToDeleteChannelToServer");
		removePostThread( HTTP_CLIENT_DELETE_CHANNEL_FROM_SERVER);
	} 
	 	
	// format: 0 = MJPEG, 1 = H.264
	public boolean pushVideoToServer(int format, CameraVideoTransform streamer) {
		MyLog.d(localLOGD, this, "pushVideoToServer");

		// Translates the VcamPredefine type into the RecordingFile type that pushStreamingToServer
		// switches on; any other value returns false and leaves running streams untouched.
		switch (format) {
		case VcamPredefine.VIDEO_STREAMING_TYPE_MJPEG:
			return pushStreamingToServer(RecordingFile.STREAMING_TYPE_MJPEG, streamer, null);
		case VcamPredefine.VIDEO_STREAMING_TYPE_H264:
			return pushStreamingToServer(RecordingFile.STREAMING_TYPE_H264, streamer, null);
		default:
			return false;
		}
	}
	
	public void stopToPushVideoToServer(int format) {
		MyLog.d(localLOGD, this, "stopToPushVideoToServer");

		// An unknown format does nothing.
		switch (format) {
		case VcamPredefine.VIDEO_STREAMING_TYPE_MJPEG:
			stopToPushStreamingToServer(RecordingFile.STREAMING_TYPE_MJPEG);
			break;
		case VcamPredefine.VIDEO_STREAMING_TYPE_H264:
			stopToPushStreamingToServer(RecordingFile.STREAMING_TYPE_H264);
			break;
		default:
			break;
		}
	}

	// format: 0 = mu-law, 1 = AAC-LC; audio streams use types 256 and up
	public boolean pushAudioToServer(int format, CameraAudioTransform streamer) {
		MyLog.d(localLOGD, this, "pushAudioToServer");
		
		// Audio formats are the raw values 0 and 1 rather than named constants, and the video
		// streamer argument is passed as null.
		switch (format) {
		case 0:
			return pushStreamingToServer(RecordingFile.STREAMING_TYPE_MU_LAW, null, streamer);
		case 1:
			return pushStreamingToServer(RecordingFile.STREAMING_TYPE_AAC_LC, null, streamer);
		default:
			return false;
		}
	}
	
	public void stopToPushAudioToServer(int format) {
		MyLog.d(localLOGD, this, "stopToPushAudioToServer");
		
		switch (format) {
		case 0:
			stopToPushStreamingToServer(RecordingFile.STREAMING_TYPE_MU_LAW);
			break;
		case 1:
			stopToPushStreamingToServer(RecordingFile.STREAMING_TYPE_AAC_LC);
			break;
		default:
			break;
		}
	}
		
	/**
	 * Takes the same arguments as deleteChannelFromServer but uses a different thread class and
	 * tag id.
	 */
	public boolean disableChannelFromServer() {
		MyLog.d(localLOGD, this, "disableChannelFromServer");
		
		ServerDisableChannelHttpPostThread t = ServerDisableChannelHttpPostThread
				.build(HTTP_CLIENT_DISABLE_CHANNEL, this, mServerIP,
						mServerPort, mServerUserName, mServerPassword,
						mServerSSLEnabled, mAuthSID, mVcamUID,  
						mChannelNum);

		if (t != null) {
			synchronized (this) {
				mHttpClientThreadArray.add(t);
				t.setDaemon(true);
				t.start();
			}
			return true;
		} else {
			return false;
		}		
	}
	
	public void cancelToDisableChannelFromServer() {
		MyLog.d(localLOGD, this, "cancelToDisableChannelFromServer");
		removePostThread( HTTP_CLIENT_DISABLE_CHANNEL);
	}
	
	/**
	 * Starts one streaming thread for a RecordingFile type. It first aborts the earliest running
	 * thread of that type, so repeated calls replace the stream instead of adding a second one.
	 * Only the streamer that matches the type is used; callers pass null for the other one.
	 */
	private boolean pushStreamingToServer(
			int streamingType,
			CameraVideoTransform videoStreamer,
			CameraAudioTransform audioStreamer) {
		MyLog.d(localLOGD, this, "pushStreamingToServer: type=" + streamingType);
		
		// Runs before the new thread is added, so removePostThread cannot pick up the new thread.
		stopToPushStreamingToServer(streamingType);
		
		// Stays null for an unmatched type, which makes the method return false.
		HttpClientThread t = null;
		switch (streamingType) {
		case RecordingFile.STREAMING_TYPE_MJPEG:
			t = MjpegHttpPostThread
					.build(HTTP_CLIENT_POST_MJPEG, this, mServerIP,
							mServerPort, mServerUserName, mServerPassword,
							mServerSSLEnabled, mAuthSID, 
							mChannelNum, mVcamUID, videoStreamer);
			break;
		case RecordingFile.STREAMING_TYPE_H264:
			t = H264HttpPostThread
					.build(HTTP_CLIENT_POST_H264, this, mServerIP,
							mServerPort, mServerUserName, mServerPassword,
							mServerSSLEnabled, mAuthSID, 
							mChannelNum, mVcamUID, videoStreamer);
			break;
		case RecordingFile.STREAMING_TYPE_MU_LAW:
			t = MuLawHttpPostThread
					.build(HTTP_CLIENT_POST_MU_LAW, this, mServerIP,
							mServerPort, mServerUserName, mServerPassword,
							mServerSSLEnabled, mAuthSID, 
							mChannelNum, mVcamUID, audioStreamer);
			break;
		case RecordingFile.STREAMING_TYPE_AAC_LC:
			t = AACLCHttpPostThread
					.build(HTTP_CLIENT_POST_AAC_LC, this, mServerIP,
							mServerPort, mServerUserName, mServerPassword,
							mServerSSLEnabled, mAuthSID, 
							mChannelNum, mVcamUID, audioStreamer);
			break;
		}

		if (t != null) {
			synchronized (this) {
				mHttpClientThreadArray.add(t);
				t.setDaemon(true);
				t.start();
			}
			return true;
		} else {
			return false;
		}
	}
	
	// Maps a streaming type to the tag id of its post thread
	private void stopToPushStreamingToServer(int streamingType) {
		MyLog.d(localLOGD, this, "stopToPushStreamingToServer: type=" + streamingType);
		
		// -1 marks a type with no post thread, and such a type removes nothing.
		int type = -1;
		switch (streamingType) {
		case RecordingFile.STREAMING_TYPE_MJPEG:
			type = HTTP_CLIENT_POST_MJPEG;
			break;
		case RecordingFile.STREAMING_TYPE_H264:
			type = HTTP_CLIENT_POST_H264;
			break;
		case RecordingFile.STREAMING_TYPE_MU_LAW:
			type = HTTP_CLIENT_POST_MU_LAW;
			break;
		case RecordingFile.STREAMING_TYPE_AAC_LC:
			type = HTTP_CLIENT_POST_AAC_LC;
			break;
		}
		
		if (type != -1) {
			removePostThread( type);
		}
	}
	
	/**
	 * Scans the list in order and removes only the first thread whose class matches tagId, after
	 * calling enableUserAbort on it. Any later matches stay in the list, and an unknown tagId or
	 * an empty list removes nothing; null entries are skipped.
	 */
	private void removePostThread(int tagId) {
		MyLog.d(localLOGD, this, "removePostThread: httpPostId=" + tagId);
		
		synchronized (this) {
			int count = mHttpClientThreadArray.size();
			for (int i = 0; i < count; i++) {
				HttpClientThread item = mHttpClientThreadArray.get(i);
				if (item != null) {
					boolean rm = false;
					switch (tagId) {
					case HTTP_CLIENT_LOGIN_SERVER:
						if (item instanceof ServerLoginHttpPostThread) {
							rm = true;
						}
						break;
					case HTTP_CLIENT_GET_SERVER_CHANNEL_LIST:
						if (item instanceof ServerChannelListHttpPostThread) {
							rm = true;
						} 
						break;
					case HTTP_CLIENT_ADD_CHANNEL_TO_SERVER:
						if (item instanceof ServerAddChannelHttpPostThread) {
							rm = true;
						} 
						break;
					case HTTP_CLIENT_DELETE_CHANNEL_FROM_SERVER:
						if (item instanceof ServerDeleteChannelHttpPostThread) {
							rm = true;
						} 
						break;
					case HTTP_CLIENT_POST_MJPEG:
						if (item instanceof MjpegHttpPostThread) {
							rm = true;
						}
						break;
					case HTTP_CLIENT_POST_H264:
						if (item instanceof H264HttpPostThread) {
							rm = true;
						}
						break;
					case HTTP_CLIENT_POST_AAC_LC:
						if (item instanceof AACLCHttpPostThread) {
							rm = true;
						}
						break;
					case HTTP_CLIENT_POST_MU_LAW:
						if (item instanceof MuLawHttpPostThread) {
							rm = true;
						}
						break;
					case HTTP_CLIENT_DISABLE_CHANNEL:
						if (item instanceof ServerDisableChannelHttpPostThread) {
							rm = true;
						}
						break;
					}

					if (rm == true) {
						item.enableUserAbort();
						mHttpClientThreadArray.remove(i);
						// Leaving the loop right after remove also stops i from running past the
						// shortened list, since count was taken before the removal.
						break;
					}
				}
			}
		}
	}
}
