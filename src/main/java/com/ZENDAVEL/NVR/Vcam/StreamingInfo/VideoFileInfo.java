/*
 * Plain holder for a video file's start and end times and header values, with no behaviour of its
 * own.
 */
package com.ZENDAVEL.NVR.Vcam.StreamingInfo;

/**
 * A video recording file's time span and header.
 */
public class VideoFileInfo {
	public long mStartTime;
	public long mEndTime;
	/** 0 MJPEG, 1 H.264 */
	public int mStreamingType;
	public int mWidth;
	public int mHeight;
	/** Degrees, as stored in the file header */
	public int mRotation;
	public boolean mLocation;
}
