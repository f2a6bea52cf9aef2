/*
 * Queue-backed multipart stream for video frames. Given a CameraVideoTransform, the constructor
 * registers this stream for the subclass's transform type, and each frame delivered to
 * onCameraVideoTransform is queued with its VideoInfo; the oldest entry is popped when the queue
 * nears maxQueueSize. getMultipartHeader builds each part's header with the boundary "Vcam" and
 * the subclass MIME type. For VideoInfo frames it adds a timestamp and optional location lines,
 * plus resolution and rotation on the first such part only. close unregisters from the transform.
 */
package com.ZENDAVEL.NVR.Vcam.QueueInputStream;

import android.view.Surface;

import com.ZENDAVEL.NVR.Vcam.StreamingInfo.VideoInfo;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraVideoTransform;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;
import java.util.Locale;

public abstract class VideoQueueInputStream extends MultipartQueueInputStream implements CameraVideoTransform.OnCameraVideoTransformListener {

	private static final boolean localLOGD = false;
	
	/**
	 * Header line templates for the multipart part header; each ends in CRLF so the lines can be
	 * appended directly.
	 */
	protected static final String TIMESTAMP_FORMAT   = "Timestamp: %s\r\n";
	protected static final String RESOLUTION_FORMAT  = "Resolution: %s\r\n";
	protected static final String ROTATION_FORMAT    = "Rotation: %s\r\n";
	protected static final String LATITUDE_FORMAT    = "Latitude: %s\r\n";
	protected static final String LONGITUDE_FORMAT   = "Longitude: %s\r\n";
	protected static final String ALTITUDE_FORMAT    = "Altitude: %s\r\n";
	
	private final CameraVideoTransform 			mCameraVideoTransform;
	
	/**
	 * Cleared after the first VideoInfo header is built and never set again, so resolution and
	 * rotation go out once per stream.
	 */
	private boolean								mFirstPackage 		= true;
	
	//*********************************************************************
	//											Abstract methods
	//*********************************************************************
	public abstract int getVideoTransformType();
	public abstract String getMimeType();
	//*********************************************************************
	
	public VideoQueueInputStream(CameraVideoTransform cameraVideoTransform) {
		MyLog.d(localLOGD, this, "VideoQueueInputStream");
		mCameraVideoTransform		= cameraVideoTransform;
		// getVideoTransformType is abstract and runs here before the subclass constructor body, so
		// a subclass field it reads still holds its default; VideoFileQueueInputStream passes
		// null, so this call is skipped for it.
		if (mCameraVideoTransform != null)
			mCameraVideoTransform.add(getVideoTransformType(), this);
	}
	
	@Override
	public void close() throws IOException {
		super.close();
		MyLog.d(localLOGD, this, "close");
		// Unregistering after super.close stops the transform from delivering frames into a closed
		// queue.
		if (mCameraVideoTransform != null)
			mCameraVideoTransform.delete(this);
	}
	
	@Override
	protected String getMultipartHeader(int contentLength, Object argObject) {
		MyLog.d(localLOGD, this, "getMultipartHeader");
		// Parts without VideoInfo get only boundary, Content-Type and Content-Length; e.g. an
		// H.264 part of 1234 bytes yields "\r\n--Vcam\r\nContent-Type:
		// video/avc\r\nContent-Length: 1234\r\n\r\n".
		if ((argObject == null) || (!(argObject instanceof VideoInfo)))
			return String.format("\r\n--%s\r\n", "Vcam") + 
					String.format("Content-Type: %s\r\n", getMimeType()) + 
					String.format(Locale.US, "Content-Length: %d\r\n", contentLength) + "\r\n";
		
		VideoInfo videoInfo 	= (VideoInfo)argObject;
		// When mLocation is false all three strings stay null, and the appends below emit an empty
		// string for each instead of a line.
		String altitude			= videoInfo.mLocation ? String.valueOf(videoInfo.mAltitude) : null;
		String latitude			= videoInfo.mLocation ? String.valueOf(videoInfo.mLatitude) : null;
		String longitude		= videoInfo.mLocation ? String.valueOf(videoInfo.mLongitude) : null;
		
		// Each later part repeats the timestamp (mTimestamp divided by 1000) and any location
		// lines, but omits resolution and rotation.
		if (!mFirstPackage)
			return (new StringBuilder())
					.append(String.format("\r\n--%s\r\n", "Vcam"))
					.append(String.format("Content-Type: %s\r\n", getMimeType()))
					.append(String.format(TIMESTAMP_FORMAT, String.valueOf(videoInfo.mTimestamp / 1000)))
					.append(altitude  == null ? "" : String.format(ALTITUDE_FORMAT,  altitude))
					.append(latitude  == null ? "" : String.format(LATITUDE_FORMAT,  latitude))
					.append(longitude == null ? "" : String.format(LONGITUDE_FORMAT, longitude))
					.append(String.format(Locale.US, "Content-Length: %d\r\n", contentLength))
					.append("\r\n").toString();
		
		// Only the first part carries resolution and rotation
		mFirstPackage = false;
		// For example, a width of 1920 and a height of 1080 give "1920x1080".
		String resolution 		= String.valueOf(videoInfo.mWidth) + "x" + String.valueOf(videoInfo.mHeight);
		String rotation			= "0";
		// Only the three Surface constants change the text; ROTATION_0 and any other value leave
		// "0".
		switch (videoInfo.mRotation) {
			case Surface.ROTATION_90:
				rotation = "90";
				break;
			case Surface.ROTATION_180:
				rotation = "180";
				break;
			case Surface.ROTATION_270:
				rotation = "270";
				break;
		}

		// Line order here is boundary, type, timestamp, resolution, rotation, altitude, latitude,
		// longitude, length, then the blank line that ends the header.
		return (new StringBuilder())
				.append(String.format("\r\n--%s\r\n", "Vcam"))
				.append(String.format("Content-Type: %s\r\n", getMimeType()))
				.append(String.format(TIMESTAMP_FORMAT, String.valueOf(videoInfo.mTimestamp / 1000)))
				.append(String.format(RESOLUTION_FORMAT, resolution))
				.append(String.format(ROTATION_FORMAT, rotation))
				.append(altitude  == null ? "" : String.format(ALTITUDE_FORMAT,  altitude))
				.append(latitude  == null ? "" : String.format(LATITUDE_FORMAT,  latitude))
				.append(longitude == null ? "" : String.format(LONGITUDE_FORMAT, longitude))
				.append(String.format(Locale.US, "Content-Length: %d\r\n", contentLength))
				.append("\r\n").toString();
	}

	@Override
	public void onCameraVideoTransform(byte[] videoFrameBuffer, VideoInfo videoInfo) {
		MyLog.d(localLOGD, this, "onCameraVideoTransform");
		// Makes room before the push: with the limit of 15 and 14 frames queued, 14 + 1 >= 15
		// calls popFromQueue first.
		if (getQueueSize() + 1 >= maxQueueSize())
			popFromQueue();
		pushToQueue(videoFrameBuffer, videoInfo);
	}

	@Override
	public void onCameraVideoTransformFinished() {
		MyLog.d(localLOGD, this, "onCameraVideoTransformFinished");
		try {
			// The end of the camera transform closes the stream at once, and close also
			// unregisters from the transform.
			close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
