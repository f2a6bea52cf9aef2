/*
 * A mutable description of one audio chunk that is passed along with the chunk's bytes.
 */
package com.ZENDAVEL.NVR.Vcam.StreamingInfo;

/**
 * One audio chunk's description; a source makes a new AudioInfo for every chunk.
 */
public class AudioInfo {
	/**
	 * Samples per second; CameraAudioSource always passes 8000.
	 */
	public int mSampleRate;
	/** AudioFormat.CHANNEL_IN_MONO or CHANNEL_IN_STEREO */
	public int mChannelConfig;
	/** AudioFormat.ENCODING_* (ENCODING_PCM_8BIT means 8 bits, anything else 16) */
	public int mBitPerSample;
	/** Milliseconds since the epoch; set by the caller after construction. */
	public long mTimestamp;

	public AudioInfo(int sampleRate, int channelConfig, int audioFormat) {
		mSampleRate = sampleRate;
		mChannelConfig = channelConfig;
		// Stores the AudioFormat encoding constant itself, not a bit count, so readers map it to 8
		// or 16 as the field comment says.
		mBitPerSample = audioFormat;
	}
}
