/*
 * Forwards camera preview frames to one listener. start() stores the listener and an optional
 * location source and installs a single preview callback on the CameraController; stop() clears
 * the listener and removes the callback. For each frame the callback builds a fresh VideoInfo from
 * the delivering camera's parameters, the controller's facing and rotation, and the latest
 * location fix, then passes the raw bytes and that info to the listener.
 */
package com.ZENDAVEL.NVR.Vcam.Source;

import android.content.Context;
import android.hardware.Camera;
import android.location.Location;

import com.ZENDAVEL.NVR.Vcam.Camera.CameraController;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.VideoInfo;
import com.ZENDAVEL.common.Listener.MyLocationListener;
import com.ZENDAVEL.common.Log.MyLog;

/**
 * Hands every camera preview frame (NV21 bytes) to one listener, with a new VideoInfo per frame.
 */
public class CameraVideoSource {
	private static final boolean localLOGD = false;

	public interface OnCameraVideoSourceListener {
		void onCameraVideoSource(byte[] data, VideoInfo info);
	}

	/**
	 * Set once in the constructor; every start and stop goes through this controller.
	 */
	private CameraController mCameraController = null;
	// Written by start/stop, read on the camera's callback thread.
	private volatile OnCameraVideoSourceListener mListener = null;
	private volatile MyLocationListener mMyLocationListener = null;

	/**
	 * Only one callback object exists, so each start installs the same instance.
	 */
	private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Read once into a local, so a concurrent stop cannot null the field between the check
			// and the call.
			OnCameraVideoSourceListener listener = mListener;
			// The controller may still hold this callback after stop (it keeps it while no camera
			// is open), so frames after stop are dropped here.
			if (listener != null) {
				listener.onCameraVideoSource(data, buildVideoInfo(camera));
			}
		}
	};

	public CameraVideoSource(CameraController cameraController) {
		MyLog.d(localLOGD, this, "CameraVideoSource");
		mCameraController = cameraController;
	}

	/**
	 * Starts delivering preview frames to listener. myLocationListener may be null; when it has a
	 * fix, each frame carries that location.
	 */
	public void start(Context context, MyLocationListener myLocationListener, OnCameraVideoSourceListener listener) {
		MyLog.d(localLOGD, this, "start");
		// The location source is set before the listener, so the first frame delivered after start
		// can already use it.
		mMyLocationListener = myLocationListener;
		mListener = listener;
		mCameraController.setPreviewCallback(mPreviewCallback);
	}

	public void stop(Context context) {
		MyLog.d(localLOGD, this, "stop");
		mListener = null;
		// The listener is cleared first, so frames still in flight after this are dropped by the
		// null check in the callback.
		mCameraController.setPreviewCallback(null);
	}

	/**
	 * A new object for every frame, because consumers change its fields. Size and format come from
	 * one read of the delivering camera's parameters.
	 */
	private VideoInfo buildVideoInfo(Camera camera) {
		// Parameters are read from the camera that delivered the frame on every frame, so a
		// preview size change is reflected from the next frame.
		Camera.Parameters params = camera.getParameters();
		Camera.Size size = params.getPreviewSize();
		MyLocationListener myLocationListener = mMyLocationListener;
		// Read once, so all three coordinates come from the same fix.
		Location location = (myLocationListener != null)? myLocationListener.getLocation():null;

		VideoInfo info = new VideoInfo(
				mCameraController.getCurrentCameraFacing(),
				size.width,
				size.height,
				params.getPreviewFormat(),
				mCameraController.getRotation(),
				location != null,
				(location != null)? location.getLatitude():0,
				(location != null)? location.getLongitude():0,
				(location != null)? location.getAltitude():0);
		// Stamped when the frame is delivered, not when it was captured.
		info.mTimestamp = System.currentTimeMillis();
		return info;
	}
}
