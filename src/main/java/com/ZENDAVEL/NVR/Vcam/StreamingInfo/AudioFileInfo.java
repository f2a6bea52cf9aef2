/*
 * A mutable record of one audio recording file's time range and format fields, filled in field by
 * field by whoever reads the file.
 */
package com.ZENDAVEL.NVR.Vcam.StreamingInfo;

/**
 * An audio recording file's time span and header.
 */
public class AudioFileInfo {
	/**
	 * The start and end times use a unit and epoch set by the code that fills them in.
	 */
	public long mStartTime;
	public long mEndTime;
	/** 256 mu-law, 257 AAC-LC */
	public int mStreamingType;
	public int mSampleRate;
	/** 8 or 16, as stored in the file header */
	public int mBitPerSample;
	public int mChannelCount;
}
