/*
 * Encodes raw NV21 camera frames to H.264 with an Android MediaCodec encoder. setVideoInfo stores
 * the frame size, rate and bit rate and fits them to the camera's CamcorderProfile limits.
 * startAvcEncoder then lists the H.264 encoders, picks one by color-format preference, and
 * configures and starts it. transfer converts each frame's chroma layout to match, queues it and
 * drains the ready output. The calls must come in that order, because transfer needs mMediaCodec
 * and mColorFormat from a successful start. stopAvcEncoder and release tear the encoder down and
 * forget the captured SPS/PPS buffer.
 */
package com.ZENDAVEL.NVR.Vcam.Transfer;

import android.annotation.SuppressLint;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.ZENDAVEL.common.Log.MyLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Feeds NV21 frames to a MediaCodec H.264 encoder and hands encoded output to the listener. The
 * first output buffer is kept as SPS/PPS data and reported with isSPSAndPPSData = true; every later
 * buffer is reported with isSPSAndPPSData = false.
 */
@SuppressLint("NewApi")
public class TransferNV21ToH264
{
    private static final boolean localLOGD		            = false;
	private static final String  MIME_H264_VIDEO			= "video/avc";	    // H.264 Advanced Video
	private static final int     DEFAULT_I_FRAME_INTERVAL	= 1;	            // 1 seconds between I-frames
	                                                                            
	private OnTransferNV21ToH264Listener	        mListener           = null;
	/**
	 * Filled by getMediaCodecInfoList and never cleared, so a later start reuses the entries found
	 * earlier; the contains check keeps it free of duplicates.
	 */
	private ArrayList<MediaCodecInfo>               mMediaCodecInfoList = null;
                                                                            
	/**
	 * Null until transfer keeps the first usable output buffer. While it is null, the next usable
	 * buffer is reported as config data. stopAvcEncoder and the IllegalStateException path both
	 * reset it.
	 */
	private byte[]							        mSPSAndPPSData = null;
                                                                                                         
	private MediaCodec						        mMediaCodec    = null;
	private String                                  mCodecName     = null;

	private int								        mVideoWidth	   = 0;
	private int								        mVideoHeight   = 0;
	private int								        mVideoFrameRate = 0;
	private int								        mVideoBitRate   = 0;
	/**
	 * Set by startAvcEncoder and read by transfer's switch to choose the chroma reordering; 0
	 * means no usable format was found.
	 */
	private int								        mColorFormat   = 0;
																	 
	public interface OnTransferNV21ToH264Listener
    {
        /**
         * data carries the encoded bytes from their first 00 00 00 01 start code onward.
         */
        void onTransferNV21ToH264(byte[] data, boolean isSPSAndPPSData);
        void onTransferNV21ToH264Failed();
    }

	public TransferNV21ToH264(OnTransferNV21ToH264Listener listener)
    {
		MyLog.d(localLOGD, this, "NV21ToH264");

		mListener = listener;
		mMediaCodecInfoList = new ArrayList<MediaCodecInfo>();
	}

	public void release() {

		MyLog.d(localLOGD, this, "release");

		stopAvcEncoder();
	}

	public boolean isSPSAndPPSDataExist()
    {
		return mSPSAndPPSData != null;
	}

	public byte[] getSPSAndPPSData()
    {
		return mSPSAndPPSData;
	}

	/**
	 * Must run before startAvcEncoder, which rejects non-positive values. The caller's values are
	 * adjusted here, and the frame rate is settled before the bit rate because the bit-rate cap
	 * scales with it. The method has only one exit and returns true there.
	 */
	public boolean setVideoInfo(int videoCameraId, int videoWidth, int videoHeight, int videoFrameRate, int videoBitRate)
	{
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;
		mVideoFrameRate = videoFrameRate;
		mVideoBitRate = videoBitRate;

		CamcorderProfile camcorderProfile = null;
        CamcorderProfile camcorderProfileLow = CamcorderProfile.get(videoCameraId, CamcorderProfile.QUALITY_LOW);
        if (camcorderProfileLow != null)
        {
            MyLog.d(localLOGD, this, "camcorderProfile-Low: videoFrameWidth="   + camcorderProfileLow.videoFrameWidth);
            MyLog.d(localLOGD, this, "camcorderProfile-Low: videoFrameHeight="  + camcorderProfileLow.videoFrameHeight);
            MyLog.d(localLOGD, this, "camcorderProfile-Low: quality="           + camcorderProfileLow.quality);
            MyLog.d(localLOGD, this, "camcorderProfile-Low: videoCodec="        + camcorderProfileLow.videoCodec);
            MyLog.d(localLOGD, this, "camcorderProfile-Low: videoFrameRate="    + camcorderProfileLow.videoFrameRate);
            MyLog.d(localLOGD, this, "camcorderProfile-Low: videoBitRate="      + camcorderProfileLow.videoBitRate);

            camcorderProfile = camcorderProfileLow;
        }

        CamcorderProfile camcorderProfileHigh = CamcorderProfile.get(videoCameraId, CamcorderProfile.QUALITY_HIGH);
        if (camcorderProfileHigh != null)
        {
            MyLog.d(localLOGD, this, "camcorderProfile-High: videoFrameWidth="  + camcorderProfileHigh.videoFrameWidth);
            MyLog.d(localLOGD, this, "camcorderProfile-High: videoFrameHeight=" + camcorderProfileHigh.videoFrameHeight);
            MyLog.d(localLOGD, this, "camcorderProfile-High: quality="          + camcorderProfileHigh.quality);
            MyLog.d(localLOGD, this, "camcorderProfile-High: videoCodec="       + camcorderProfileHigh.videoCodec);
            MyLog.d(localLOGD, this, "camcorderProfile-High: videoFrameRate="   + camcorderProfileHigh.videoFrameRate);
            MyLog.d(localLOGD, this, "camcorderProfile-High: videoBitRate="     + camcorderProfileHigh.videoBitRate);
        }

		// The frame rate is raised to the low profile's rate only if the low profile is at least
		// as wide or as tall as the request; for example, 10 fps at 160x120 against a 176x144, 15
		// fps low profile becomes 15. Otherwise a rate above the high profile's rate is lowered to
		// it.
		if (camcorderProfile != null && mVideoFrameRate < camcorderProfile.videoFrameRate)
        {
			if (camcorderProfile.videoFrameWidth >= videoWidth || camcorderProfile.videoFrameHeight >= videoHeight) {
				mVideoFrameRate = camcorderProfile.videoFrameRate;
			}
		}
		else if (camcorderProfileHigh != null && mVideoFrameRate > camcorderProfileHigh.videoFrameRate)
        {
            mVideoFrameRate = camcorderProfileHigh.videoFrameRate;
        }

		// A floor at the low profile's bit rate; the proportional cap below runs afterwards, so it
		// wins whenever the two conflict.
		if (camcorderProfile != null && mVideoBitRate < camcorderProfile.videoBitRate) {
			mVideoBitRate = camcorderProfile.videoBitRate;
		}

		if (camcorderProfileHigh != null) {
			// Caps the bit rate at highBitRate * (w*h*frameRate) /
			// (highW*highH*highFrameRate). Doubles avoid int overflow. For example, high =
			// 1920x1080 at 30 fps and 17,000,000 bps, with a 640x480 request at 15 fps,
			// gives about 1,259,259.
			int min = (int) ((((double)camcorderProfileHigh.videoBitRate) * (((double)videoWidth) * ((double)videoHeight) * (double)mVideoFrameRate)) / (((double)camcorderProfileHigh.videoFrameWidth) * ((double)camcorderProfileHigh.videoFrameHeight) * (double)camcorderProfileHigh.videoFrameRate));
			if (mVideoBitRate > min) {
				mVideoBitRate = min;
			}
		}

		return true;
	}

    /**
     * Scans every listed format, logging each, instead of stopping at the first match.
     * getCapabilitiesForType throws IllegalArgumentException for a type the codec lacks, and that
     * case returns false.
     */
    private boolean containColorFormat(MediaCodecInfo codecInfo, String mimeType, int colorFormat)
    {
        if (codecInfo == null)
            return false;

        if (mimeType == null || mimeType.length() <= 0)
            return false;

        try
        {
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
            if (capabilities == null)
                return false;

            MyLog.d(localLOGD, this, "MediaCodecInfo name: " + codecInfo.getName());

            boolean bExist = false;
            for (int j = 0; j < capabilities.colorFormats.length; j++)
            {
                MyLog.d(localLOGD, this, "MediaCodecInfo colorFormats[" + j + "]: " + capabilities.colorFormats[j]);
                if (colorFormat == capabilities.colorFormats[j])
                    bExist = true;
            }

            return bExist;
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }

        return false;
    }
	/**
	 * Returns the first codec in list order that offers the format, so the order of MediaCodecList
	 * decides ties between encoders.
	 */
	private MediaCodecInfo getMediaCodecInfoByColorFormat(ArrayList<MediaCodecInfo> mediaCodecInfoList, String mimeType, int colorFormat) {

	    if (mediaCodecInfoList == null)
            return null;

        if (mediaCodecInfoList.size() <= 0)
            return null;

        for (MediaCodecInfo codecInfo : mediaCodecInfoList)
        {
            if (containColorFormat(codecInfo, mimeType, colorFormat))
                return codecInfo;
        }

        return null;
    }

    /**
     * Keeps only encoders whose supported types include mimeType. The result is true whenever the
     * shared list is non-empty, even if the entries come from an earlier call.
     */
    private boolean getMediaCodecInfoList(String mimeType)
    {
        if (mimeType == null || mimeType.length() <= 0)
            return false;

        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++)
        {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder())
                continue;

            MyLog.d(localLOGD, this, "MediaCodecInfo name: " + codecInfo.getName());

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++)
            {
                MyLog.d(localLOGD, this, "MediaCodecInfo type[" + j + "]: " + types[j]);
                if (types[j].equals(mimeType) && !mMediaCodecInfoList.contains(codecInfo))
                    mMediaCodecInfoList.add(codecInfo);
            }
        }

        return mMediaCodecInfoList.size() > 0;
    }

    /**
     * Tries the formats in a fixed preference order: TI packed semi-planar, QCOM semi-planar,
     * standard semi-planar, then planar. Each pass scans all encoders, so format preference
     * outranks encoder order. Each success also stores the winning codec's name in mCodecName.
     */
    private int getMediaCodecColorFormat(String mimeType)
    {
        if (!getMediaCodecInfoList(mimeType))
            return 0;

        MediaCodecInfo codecInfo = getMediaCodecInfoByColorFormat(mMediaCodecInfoList, mimeType, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
        if (codecInfo != null)
        {
            mCodecName = codecInfo.getName();
            return MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
        }

        codecInfo = getMediaCodecInfoByColorFormat(mMediaCodecInfoList, mimeType, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);
        if (codecInfo != null)
        {
            mCodecName = codecInfo.getName();
            return MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar;
        }

        codecInfo = getMediaCodecInfoByColorFormat(mMediaCodecInfoList, mimeType, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        if (codecInfo != null)
        {
            mCodecName = codecInfo.getName();
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }

        codecInfo = getMediaCodecInfoByColorFormat(mMediaCodecInfoList, mimeType, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        if (codecInfo != null)
        {
            mCodecName = codecInfo.getName();
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        }

        // Last resort: the first packed planar or packed semi-planar format found, taking the
        // encoders and then their format lists in order.
        for (MediaCodecInfo codecInfo2 : mMediaCodecInfoList)
        {
            if (codecInfo2 == null)
                continue;

            try
            {
                MediaCodecInfo.CodecCapabilities capabilities = codecInfo2.getCapabilitiesForType(mimeType);
                if (capabilities == null)
                    continue;

                for (int i = 0; i < capabilities.colorFormats.length; i++)
                {
                    MyLog.d(localLOGD, this, "MediaCodecInfo colorFormats[" + i + "]: " + capabilities.colorFormats[i]);
                    if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar ||
                        capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)
                    {
                        mCodecName = codecInfo2.getName();
                        return capabilities.colorFormats[i];
                    }
                }
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }

        // 0 tells startAvcEncoder that nothing usable exists, and it fails.
        return 0;
    }

	/**
	 * Returns true at once if an encoder already exists, and fails if there is no listener,
	 * setVideoInfo values are not positive, no usable color format is found, or the codec
	 * named mCodecName rejects the format.
	 */
	public boolean startAvcEncoder()
	{
        MyLog.d(localLOGD, this, "startAvcEncoder");

        // An encoder that is already running keeps its old settings; a newer setVideoInfo takes
        // effect only after stopAvcEncoder.
        if (mMediaCodec != null)
            return true;

        if (mListener == null)
            return false;

        if (mVideoWidth <= 0 || mVideoHeight <= 0 || mVideoFrameRate <= 0 || mVideoBitRate <= 0)
            return false;

        // Also sets mCodecName, which the next step uses to create the codec.
        mColorFormat = getMediaCodecColorFormat(MIME_H264_VIDEO);
        if (mColorFormat == 0)
            return false;

        MyLog.d(localLOGD, this, "CodecName: "       + mCodecName);
        MyLog.d(localLOGD, this, "videoSize: "       + mVideoWidth + "x" + mVideoHeight);
        MyLog.d(localLOGD, this, "videoBitRate: "    + mVideoBitRate);
        MyLog.d(localLOGD, this, "videoFrameRate: "  + mVideoFrameRate);
        MyLog.d(localLOGD, this, "colorFormat: "     + mColorFormat);
        MyLog.d(localLOGD, this, "I frame interval: " + DEFAULT_I_FRAME_INTERVAL);

        try
        {
            // If creation fails, mMediaCodec stays null, so a later call tries again from scratch.
            mMediaCodec = MediaCodec.createByCodecName(mCodecName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        MediaFormat format = MediaFormat.createVideoFormat(MIME_H264_VIDEO, mVideoWidth, mVideoHeight);

        format.setInteger(MediaFormat.KEY_BIT_RATE,         mVideoBitRate);                         // Set H264 video bit rate
        format.setInteger(MediaFormat.KEY_FRAME_RATE,       mVideoFrameRate);                       // Set H264 video frame rate
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,     mColorFormat);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, DEFAULT_I_FRAME_INTERVAL);              // Set I-Frame time interval

        try
        {
            mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);            // Configure H264 video
            mMediaCodec.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Dropping the half-built codec matters, because a non-null mMediaCodec would make the
            // next call return true without a working encoder.
            mMediaCodec.release();
            mMediaCodec = null;
            return false;
        }

        return true;
    }

	public boolean stopAvcEncoder()
	{
        MyLog.d(localLOGD, this, "stopAvcEncoder");

        if (mMediaCodec == null)
            return true;

        mMediaCodec.stop();
        mMediaCodec.release();
        mMediaCodec = null;

        // Forgetting the stored buffer lets the next encoder's first output be captured and
        // flagged again.
        mSPSAndPPSData = null;

        return true;
    }

	/**
	 * Converts one NV21 frame to the chosen color format and queues it, then drains every ready
	 * output buffer. An IllegalStateException releases the codec and drops its reference. That
	 * path, or a missing encoder, reports onTransferNV21ToH264Failed.
	 */
	public void transfer(byte[] yuv)
	{
        MyLog.d(localLOGD, this, "transfer: NV21 To H264");

        // Null or empty frames return quietly, without the failure callback.
        if (yuv == null || yuv.length <= 0)
            return;

        if (mMediaCodec != null)
        {
            // Formats with no case here, such as the packed formats from the fallback search, are
            // queued in NV21 order unchanged.
            switch (mColorFormat) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar: {
                    yuv = NV21toYUV420Planar(yuv, mVideoWidth, mVideoHeight);
                }
                break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: {
                    // On these two models the frame is queued without swapping V and U; on all
                    // other models the bytes of each pair are swapped.
                    if (!Build.MODEL.equalsIgnoreCase("GT-N8010") && !Build.MODEL.equalsIgnoreCase("GT-N7100"))
                        yuv = NV21toTIYUV420PackedSemiPlanar(yuv, mVideoWidth, mVideoHeight);
                }
                break;
                case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar: {
                    yuv = NV21toTIYUV420PackedSemiPlanar(yuv, mVideoWidth, mVideoHeight);
                }
                break;
            }

            try {
                ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
                ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();

                // wait until an input buffer is available
                long timeoutUs = -1;
                // A timeout of -1 blocks until an input buffer is free; if the index is still
                // negative, this frame is simply not queued, but output is still drained.
                int indexInputBuffer = mMediaCodec.dequeueInputBuffer(timeoutUs);
                if (indexInputBuffer >= 0)
                {
                    ByteBuffer inputBuffer = inputBuffers[indexInputBuffer];
                    inputBuffer.clear();
                    inputBuffer.put(yuv);
                    // Each frame is queued with presentation time 0 and no flags.
                    mMediaCodec.queueInputBuffer(indexInputBuffer, 0, yuv.length, 0, 0);
                }

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                // drain every encoded buffer that is ready, without waiting
                timeoutUs = 0;
                // With a timeout of 0 the call returns at once, and any negative status, whether
                // no buffer or an info code, ends the drain loop.
                int indexOutputBuffer = mMediaCodec.dequeueOutputBuffer(bufferInfo, timeoutUs);
                while (indexOutputBuffer >= 0)
                {
                    ByteBuffer outputBuffer = outputBuffers[indexOutputBuffer];

                    byte[] outData = new byte[bufferInfo.size];
                    outputBuffer.get(outData);

                    int startIndex = -1;
                    int offset = 0;
                    // Stopping at length-4 keeps offset+3 in bounds; for a 10-byte buffer whose
                    // start code sits at 3, startIndex becomes 3.
                    while (offset <= outData.length - 4)
                    {
                        if (outData[offset] == 0x0 &&
                            outData[offset + 1] == 0x0 &&
                            outData[offset + 2] == 0x0 &&
                            outData[offset + 3] == 0x1)
                        {
                            startIndex = offset;
                            break;
                        }
                        offset++;
                    }

                    byte[] nal_BODY = null;
                    // Three cases follow. A start code at 0 uses the buffer as it is. A later
                    // start code, such as one at 3 in 10 bytes, copies the 7 bytes from there. No
                    // start code, or one that fills the last four bytes with nothing after it,
                    // skips the buffer.
                    if (startIndex == 0)
                    {
                        nal_BODY = outData;
                    }
                    else if (startIndex != -1 && startIndex < outData.length - 4)
                    {
                        MyLog.d(localLOGD, this, "offset: " + startIndex);
                        nal_BODY = new byte[outData.length - startIndex];
                        System.arraycopy(outData, startIndex, nal_BODY, 0, outData.length - startIndex);
                    }
                    else
                    {
                        MyLog.d(localLOGD, this, "something is amiss");
                        // The buffer is released and the next one fetched before continue;
                        // otherwise the loop would spin on the same index.
                        mMediaCodec.releaseOutputBuffer(indexOutputBuffer, false);
                        indexOutputBuffer = mMediaCodec.dequeueOutputBuffer(bufferInfo, timeoutUs);
                        continue;
                    }

                    if (mSPSAndPPSData != null)
                    {
                        if (mListener != null)
                            mListener.onTransferNV21ToH264(nal_BODY, false);
                    }
                    else
                    {
                        // When startIndex is 0, outData and nal_BODY hold the same bytes, and the
                        // stored value becomes a separate copy rather than the array given to the
                        // listener.
                        if (startIndex > 0)
                        {
                            // The first start code corresponds to an SPS and PPS
                            mSPSAndPPSData = nal_BODY;
                        }
                        else {
                            // The first start code don't correspond to an SPS and PPS
                            mSPSAndPPSData = new byte[outData.length];
                            System.arraycopy(outData, 0, mSPSAndPPSData, 0, outData.length);
                        }

                        if (mListener != null)
                            mListener.onTransferNV21ToH264(nal_BODY, true);
                    }

                    // Returns the buffer to the codec; false because there is no output surface to
                    // render to.
                    mMediaCodec.releaseOutputBuffer(indexOutputBuffer, false);

                    indexOutputBuffer = mMediaCodec.dequeueOutputBuffer(bufferInfo, timeoutUs);
                }

                return;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // The codec is released without stop(), and both the codec and the stored SPS/PPS
                // are dropped, so startAvcEncoder must be called again before transfer can encode.
                mMediaCodec.release();
                mMediaCodec = null;
                mSPSAndPPSData = null;
            }
        }

        MyLog.d(localLOGD, this, "transfer: fail !!");

        if (mListener != null)
            mListener.onTransferNV21ToH264Failed();
    }

    //Y
    //U(transpose U, V)
    //V(transpose U, V)
    //NV21 to NV12(Y+UV)
    public static byte[] NV21toTIYUV420PackedSemiPlanar(byte[] input, int width, int height) {

        int i;

        // Converts NV21 to semi-planar U,V order: luma is copied as it is and each two-byte chroma
        // pair is swapped. The output size is framesize + framesize/4*2, so a 4x2 frame gives 8 +
        // 4 bytes, and V0 U0 V1 U1 becomes U0 V0 U1 V1.
        int framesize = width * height;
        byte[] output = new byte[framesize + framesize / 4 * 2];
        System.arraycopy(input, 0, output, 0, framesize);

        for (i = 0; i < framesize / 4; i++) {
            output[framesize + i * 2    ] = input[framesize + i * 2 + 1];    //U, V transpose
            output[framesize + i * 2 + 1] = input[framesize + i * 2    ];    //U, V transpose
        }
        return output;
    }

    //Y
    //V(transpose U, V)
    //U(transpose U, V)
    //NV21 to YUV420P(Y+U+V)
    public static byte[] NV21toYUV420Planar(byte[] input, int width, int height) {
        int i;
        // Splits NV21 chroma into two quarter-size planes after the luma.
        final int iFrameSize = width * height;
        final int iQFrameSize = iFrameSize / 4;
        byte[] output = new byte[iFrameSize + iQFrameSize * 2];

        System.arraycopy(input, 0, output, 0, iFrameSize);//Y

        // The second byte of each pair, U in NV21, fills the first plane, and the first byte, V,
        // fills the second. For 4x4, plane one occupies bytes 16 to 19 and plane two bytes 20 to
        // 23.
        for (i = 0; i < iQFrameSize; i++) {
            output[iFrameSize + i] = input[iFrameSize + i * 2 + 1];//V
            output[iFrameSize + iQFrameSize + i] = input[iFrameSize + i * 2];//U
        }
        return output;
    }

    //Y
    //V(transpose U, V)
    //U(transpose U, V)
    //YV12 to NV12(Y+UV)
    public static byte[] YV12toYUV420PackedSemiPlanar(final byte[] input, final int width, final int height) {
        int i;

        // Converts YV12, which holds the luma, then a V plane, then a U plane, into one
        // interleaved chroma region after the luma.
        final int framesize = width * height;
        final int qFrameSize = framesize / 4;
        byte[] output = new byte[framesize + qFrameSize * 2];
        System.arraycopy(input, 0, output, 0, framesize);

        // Even output bytes take from YV12's second plane (U) and odd bytes from its first (V),
        // giving U,V pairs.
        for (i = 0; i < qFrameSize; i++) {
            output[framesize + i * 2    ] = input[framesize + qFrameSize + i];   //U, V transpose
            output[framesize + i * 2 + 1] = input[framesize + i];                //U, V transpose
        }
        return output;
    }

    //Y
    //V(not transpose U, V)
    //U(not transpose U, V)
    //YV12 to YUV420P(Y+U+V)
    public static byte[] YV12toYUV420Planar(byte[] input, int width, int height) {

        // Keeps the luma and swaps the two quarter-size chroma planes, so YV12's V,U plane order
        // becomes U,V; for 4x4, input bytes 16 to 19 move to 20 to 23 and bytes 20 to 23 move to
        // 16 to 19.
        final int framesize = width * height;
        final int qFrameSize = framesize / 4;

        byte[] output = new byte[framesize + qFrameSize * 2];

        System.arraycopy(input, 0, output, 0, framesize);//Y
        System.arraycopy(input, framesize, output, framesize + qFrameSize, qFrameSize);//V
        System.arraycopy(input, framesize + qFrameSize, output, framesize, qFrameSize);//U

        return output;
    }
}
