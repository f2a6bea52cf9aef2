/*
 * Plain per-frame record handed from a camera source to its consumers. The constructor copies the
 * camera facing, size, pixel format, rotation and optional location fix, and the timestamp is
 * filled in afterwards.
 */
package com.ZENDAVEL.NVR.Vcam.StreamingInfo;

/**
 * One video frame's description. Consumers change these fields (rotation, size, timestamp), so a
 * source makes a new VideoInfo for every frame.
 */
public class VideoInfo {
	/** Camera.CameraInfo.CAMERA_FACING_* */
	public int mFacing;
	public int mWidth;
	public int mHeight;
	/** ImageFormat.*, normally NV21 */
	public int mImageFormat;
	/** Surface.ROTATION_* index, 0..3 */
	public int mRotation;
	/** True when mLatitude, mLongitude and mAltitude hold a fix. */
	public boolean mLocation;
	public double mLatitude;
	public double mLongitude;
	public double mAltitude;
	/** Milliseconds since the epoch; set by the caller after construction. */
	public long mTimestamp;

	/**
	 * Takes every field except mTimestamp, which stays 0 until the caller sets it.
	 */
	public VideoInfo(int facing, int width, int height, int imageFormat, int rotation,
			boolean location, double latitude, double longitude, double altitude) {
		mFacing = facing;
		mWidth = width;
		mHeight = height;
		mImageFormat = imageFormat;
		mRotation = rotation;
		mLocation = location;
		mLatitude = latitude;
		mLongitude = longitude;
		mAltitude = altitude;
	}
}
