/*
 * Encodes PCM audio chunks to AAC with an Android MediaCodec encoder and hands each encoded frame
 * to a listener, optionally prefixed with a 7-byte ADTS header. Callers set the sample rate and
 * channel count with setAudioInfo, call startAACEncoder, feed chunks through transfer and finish
 * with stopAACEncoder or release. startAACEncoder scans the platform codec list for AAC encoders
 * and prefers one that reports the AAC-LC profile; otherwise it asks for any AAC encoder by MIME
 * type. The running codec, the collected codec list and the chosen codec name are instance state
 * shared by these calls.
 */
package com.ZENDAVEL.NVR.Vcam.Transfer;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.ZENDAVEL.common.Log.MyLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class TransferPCMToAACLC {
	private static final boolean localLOGD = false;
	
	@SuppressWarnings("deprecation")
	private static final String MIME_AAC_AUDIO = MediaFormat.MIMETYPE_AUDIO_AAC;

	/**
	 * Index of "AAC-LC" in AUDIO_OBJECT_TYPES. It is also the AAC profile value used when no codec
	 * lists LC, and the object type written into ADTS headers.
	 */
	private static final int DEFAULT_AUDIO_OBJECT_TYPE_INDEX = 2;
	public static final String[] AUDIO_OBJECT_TYPES = new String[]{
	    "NULL",
	    "AAC-Main",
	    "AAC-LC",
	    "AAC-SSR",
	    "AAC-LTP",
	};
	
	/**
	 * Position in this array is the sampling frequency index written into the ADTS header; entries
	 * 13 to 15 hold -1, so no real rate matches them.
	 */
	private static final int[] ADTS_SAMPLING_RATES = new int[] {
		    96000, // 0
		    88200, // 1
		    64000, // 2
		    48000, // 3
		    44100, // 4
		    32000, // 5
		    24000, // 6
		    22050, // 7
		    16000, // 8
		    12000, // 9
		    11025, // 10
		    8000,  // 11
		    7350,  // 12
		    -1,    // 13
		    -1,    // 14
		    -1,    // 15
		};

	private OnTransferPCMToAACLCListener mListener = null;
	/**
	 * Filled by getMediaCodecInfoList and kept across starts; the contains check there stops
	 * duplicates when the encoder is started again.
	 */
	private ArrayList<MediaCodecInfo> mMediaCodecInfoList = null;
	private int mSampleRate = 8000;
	private int mChannelNumbers = 1;
	private MediaCodec mMediaCodec = null;
	private String mCodecName = null;
	/**
	 * Holds AACObjectLC when a codec listing that profile was found, otherwise 0, which makes
	 * startAACEncoder create the codec by MIME type.
	 */
	private int mCodecProfile = 0;
	
	public interface OnTransferPCMToAACLCListener {
		void onTransferPCMToAACLC (byte[] aac_lc);
		void onTransferPCMToAACLCFailed ();
	}

	public TransferPCMToAACLC (OnTransferPCMToAACLCListener l) {
		MyLog.d(localLOGD, this, "PCMToAACLC");
		mListener = l;
		mMediaCodecInfoList = new ArrayList<MediaCodecInfo>();
	}
	
	public void release () {
		MyLog.d(localLOGD, this, "release");
		stopAACEncoder();
	}
	
	/**
	 * New values apply at the next startAACEncoder call because a running codec is not
	 * reconfigured. Nothing is validated here and the result is always true; startAACEncoder
	 * rejects non-positive values.
	 */
	public boolean setAudioInfo (int sampleRate, int channelNumbers) {
		MyLog.d(localLOGD, this, "setAudioInfo");
		
		mSampleRate = sampleRate;
		mChannelNumbers = channelNumbers;
		
		return true;
	}
	
	@SuppressLint("NewApi")
	private boolean containCodecProfile (MediaCodecInfo mediaCodecInfo, String type, int codecProfile) {
		
		boolean codecProfileValid = false;
		
		if (mediaCodecInfo != null && type != null && type.length() > 0) {
			MediaCodecInfo.CodecCapabilities codecCapabilities = null;
			try {
				codecCapabilities = mediaCodecInfo.getCapabilitiesForType(type);
				if (codecCapabilities == null) return codecProfileValid;
				MediaCodecInfo.CodecProfileLevel[] codecProfileLevels = codecCapabilities.profileLevels;
				for (MediaCodecInfo.CodecProfileLevel codecProfileLevel : codecProfileLevels) {
					MyLog.d(localLOGD, this, "MediaCodecInfo profileLevels profile: "+codecProfileLevel.profile);
					MyLog.d(localLOGD, this, "MediaCodecInfo profileLevels level: "+codecProfileLevel.level);
					if (codecProfile == codecProfileLevel.profile) {
						codecProfileValid = true;
					}
				}
			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
				return codecProfileValid;
			}
		}
		
		return codecProfileValid;
	}
	
	/**
	 * Returns the first codec in list order that reports codecProfile for type, or null for a null
	 * or empty list or no match.
	 */
	private MediaCodecInfo getMediaCodecInfoByCodecProfile (ArrayList<MediaCodecInfo> mediaCodecInfoList, String type, int codecProfile) {
		if (mediaCodecInfoList != null && mediaCodecInfoList.size() > 0) {
			for (MediaCodecInfo mediaCodecInfo : mediaCodecInfoList) {
				if (containCodecProfile(mediaCodecInfo, type, codecProfile)) {
					return mediaCodecInfo;
				}
			}
		}
		
		return null;
	}
	
	@SuppressLint("NewApi")
	private boolean getMediaCodecInfoList (String type) {
		
		boolean findCodec = false;
		
		if (type != null && type.length() > 0) {
			MediaCodecInfo mediaCodecInfo = null;
			
			int mediaCodecCount = MediaCodecList.getCodecCount();
			
			for (int i = 0; i < mediaCodecCount; i++) {
				mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
				
				if (!mediaCodecInfo.isEncoder())continue;
				
				MyLog.d(localLOGD, this, "MediaCodecInfo name: "+mediaCodecInfo.getName());
				
				String []types = mediaCodecInfo.getSupportedTypes();
				
				for (int j = 0; j < types.length; j++) {
					MyLog.d(localLOGD, this, "MediaCodecInfo type["+j+"]: "+types[j]);
					
					if (types[j].equals(type)) {
						if (!mMediaCodecInfoList.contains(mediaCodecInfo)) {
							MyLog.d(localLOGD, this, "MediaCodecInfo add type["+j+"]: "+types[j]);
							mMediaCodecInfoList.add(mediaCodecInfo);
						}
					}
				}
			}
			
			if (mMediaCodecInfoList.size() > 0) {
				findCodec = true;
			}
		}
		
		return findCodec;
	}
	
	
	@SuppressLint("NewApi")
	private int getMediaCodecProfile (String type) {
		if (!getMediaCodecInfoList(type)) {
			return 0;
		}
		MediaCodecInfo mediaCodecInfo = getMediaCodecInfoByCodecProfile(mMediaCodecInfoList, type, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		if (mediaCodecInfo != null) {
			mCodecName = mediaCodecInfo.getName();
			return MediaCodecInfo.CodecProfileLevel.AACObjectLC;
		}
		
		return 0;
	}
		
	/**
	 * Prepends an ADTS header with sync word 0xFFF, MPEG-4 ID and no CRC; its 13-bit frame length
	 * counts the 7 header bytes. Example: 100 raw bytes, object type 2, 8000 Hz and one channel
	 * give packetLen 107, profile 1, freqIdx 11 and chanCfg 1, so bytes 2 to 5 are 0x6C, 0x40,
	 * 0x0D and 0x60.
	 */
	private byte[] addADTSHeader (byte[] aac_raw, int audioObjectType, int samplingRate, int channelCount) {
		if (aac_raw == null || aac_raw.length <= 0) return null;
		
		int packetLen = aac_raw.length + 7;
		byte[] pPacket = new byte[packetLen];
		System.arraycopy(aac_raw, 0, pPacket, 7, aac_raw.length);
		// ADTS profile is the audio object type minus one
		int profile = audioObjectType-1;
		
		// A rate not found in ADTS_SAMPLING_RATES leaves index 0.
		int freqIdx = 0;
		for (int i = 0; i < ADTS_SAMPLING_RATES.length; i++) {
			if (samplingRate == ADTS_SAMPLING_RATES[i]) {
				freqIdx = i;
				break;
			}
		}
		
		// The 3-bit channel field is split across two bytes: its high bit ends byte 2 and its low
		// two bits start byte 3.
		int chanCfg = channelCount; // MPEG-4 Audio Channel Configuration

		pPacket[0] = (byte)0xFF; 
		pPacket[1] = (byte)0xF1; 
		pPacket[2] = (byte)(((profile<<6) & 0xC0) | ((freqIdx<<2) & 0x3C) | ((chanCfg>>2) & 0x1)); 
		pPacket[3] = (byte)(((chanCfg&3)<<6) & 0xC0 | ((packetLen>>11)&0x3)); 
		pPacket[4] = (byte)((packetLen&0x7FF) >> 3); 
		pPacket[5] = (byte)(((packetLen&7)<<5) & 0xE0); 
		pPacket[6] = (byte)0;
		
		return pPacket;
	}

	@SuppressLint("NewApi")
	public boolean startAACEncoder () {
		MyLog.d(localLOGD, this, "startAACEncoder");

		// With a codec already running this returns true at once, so repeated starts neither
		// recreate it nor apply new setAudioInfo values.
		if (mMediaCodec != null) return true;

		if (mListener == null || mChannelNumbers <= 0 || mSampleRate <= 0) return false;
		
		mCodecProfile = getMediaCodecProfile(MIME_AAC_AUDIO);
		
		MyLog.d(localLOGD, this, "MediaCodec name: "+mCodecName);
		MyLog.d(localLOGD, this, "MediaCodec sampling rate: "+mSampleRate);
		MyLog.d(localLOGD, this, "MediaCodec channel count: "+mChannelNumbers);
		MyLog.d(localLOGD, this, "MediaCodec profile: "+mCodecProfile);
		
		try {
			// A non-zero profile means getMediaCodecProfile set mCodecName, so creating by name
			// picks the encoder found to list AAC-LC.
			if (mCodecProfile != 0) {
				mMediaCodec = MediaCodec.createByCodecName(mCodecName);			
			} else {
				mMediaCodec = MediaCodec.createEncoderByType(MIME_AAC_AUDIO);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		MediaFormat format = MediaFormat.createAudioFormat(MIME_AAC_AUDIO, mSampleRate, mChannelNumbers);
		if (mCodecProfile != 0) {
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, mCodecProfile);
		} else {
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, DEFAULT_AUDIO_OBJECT_TYPE_INDEX);
		}
		format.setInteger(MediaFormat.KEY_BIT_RATE, mSampleRate);
		format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mChannelNumbers);
		
		try {
			mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mMediaCodec.start();
		} catch (Exception e) {
			e.printStackTrace();
			// On a configure or start failure the codec is released and the field cleared, so a
			// later startAACEncoder begins again from creation.
			mMediaCodec.release();
			mMediaCodec = null;
			return false;
		}
		
		return true;
	}
	
	@SuppressLint("NewApi")
	public boolean stopAACEncoder () {
		MyLog.d(localLOGD, this, "stopAACEncoder");
		if (mMediaCodec == null) return true;
		
		mMediaCodec.stop();
		mMediaCodec.release();
		mMediaCodec = null;
		
		return true;
	}
	
	@SuppressLint("NewApi")
	public void transfer (byte[] pcm, boolean useADTS) {
		MyLog.d(localLOGD, this, "transfer: PCM to AAC-LC");
		if (pcm == null || pcm.length <= 0) return;
		
		byte[] output = null;
				
		if (mMediaCodec != null) {
			try {
				ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
				ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();

				// A timeout of -1 blocks until the codec frees an input buffer, so the calling
				// thread can wait here.
				int nInputBufIdx = mMediaCodec.dequeueInputBuffer(-1);
				
				if (nInputBufIdx < 0) { 
					MyLog.d(localLOGD, this, "onAudioRecorderCallback: fail dequeueInputBuffer");
					return;
				}
				
				if (nInputBufIdx >= 0) {
					ByteBuffer inputBuffer = inputBuffers[nInputBufIdx];
					inputBuffer.clear();

					// The whole chunk must fit in one input buffer, because put does not split it.
					inputBuffer.put(pcm);
					// Every chunk is queued with presentation time 0 and no flags.
					mMediaCodec.queueInputBuffer(nInputBufIdx, 0, pcm.length, 0/*timestamp*/, 0);
				}
				
				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				
				// A zero timeout returns at once, and any negative index, such as try-again-later
				// or a format change, ends the loop.
				int nOutputBufIdx = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
				
				while (nOutputBufIdx >= 0) {
					int nOutputSize = bufferInfo.size;
					ByteBuffer outputBuffer = outputBuffers[nOutputBufIdx];

					byte[] out = new byte[nOutputSize];
					outputBuffer.get(out);

					MyLog.d(localLOGD, this, "onAudioRecorderCallback: data:"+pcm.length+", out:"+out.length);
					
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						// The codec config is no AAC frame, so no listener gets it.
					} else if (!useADTS) {
						output = out;
						if (output != null && mListener != null) {
							mListener.onTransferPCMToAACLC(output);
						}
					} else {
						// The header takes object type 2 from the constant, not from
						// mCodecProfile.
						output = addADTSHeader(out, DEFAULT_AUDIO_OBJECT_TYPE_INDEX, mSampleRate, mChannelNumbers);
						if (output != null && mListener != null) {
							mListener.onTransferPCMToAACLC(output);
						}
					}
									
					// Each output buffer is handed back to the codec so it can be reused for later
					// frames.
					mMediaCodec.releaseOutputBuffer(nOutputBufIdx, false);
					nOutputBufIdx = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
				}
				MyLog.d(localLOGD, this, "transfer: ok");
				return;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				// The codec is released and dropped, so the next start creates a new one.
				mMediaCodec.release();
				mMediaCodec = null;
			}
		}
		// Reached when no codec is running, or after the IllegalStateException handler released
		// it.
		MyLog.d(localLOGD, this, "transfer: fail !!");
		if (mListener != null) {
			mListener.onTransferPCMToAACLCFailed();
		}
	}
}
