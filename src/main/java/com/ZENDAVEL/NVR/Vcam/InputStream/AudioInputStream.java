/*
 * Turns encoded audio frames from a camera audio transform into a multipart byte stream. The
 * constructor registers the stream as a listener for the subclass's transform type. Each frame
 * arrives through onCameraAudioTransform and goes to pushRawData, which prefixes the header built
 * here. close and the transform's finished callback both end the stream and unregister it. The
 * first part that carries an AudioInfo also describes the format; later parts carry only a
 * timestamp.
 */
package com.ZENDAVEL.NVR.Vcam.InputStream;

import android.media.AudioFormat;

import com.ZENDAVEL.NVR.Vcam.StreamingInfo.AudioInfo;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraAudioTransform;

import java.io.IOException;
import java.util.Locale;

public abstract class AudioInputStream extends MultipartInputStream implements CameraAudioTransform.OnCameraAudioTransformListener {

    /**
     * Each header line ends in CRLF, so the lines concatenate directly into the part header.
     */
    public static final String SAMPLE_RATE_FORMAT       = "SampleRate: %d\r\n";
    public static final String CHANNEL_NUMBERS_FORMAT   = "ChannelNumbers: %d\r\n";
    public static final String BITS_PER_SECOND_FORMAT   = "BitsPerSecond: %d\r\n";
    public static final String TIMESTAMP_FORMAT         = "Timestamp: %s\r\n";

    /**
     * Cleared only after a header is built from an AudioInfo, so parts without one do not use up
     * the format description.
     */
    private boolean mFirstPackage = true;

    private final CameraAudioTransform mCameraAudioTransform;
    /**
     * getAudioTransformType is called here during construction, so an override must not depend on
     * subclass fields; the subclasses return constants.
     */
    public AudioInputStream(CameraAudioTransform cameraAudioTransform) {
        super();

        mCameraAudioTransform = cameraAudioTransform;
        if (mCameraAudioTransform != null)
            mCameraAudioTransform.add(getAudioTransformType(), this);
    }

    /**
     * The stream is closed first, which wakes any blocked reader or pusher, and then it is removed
     * from the transform.
     */
    @Override
    public void close() throws IOException {
        super.close();
        if (mCameraAudioTransform != null)
            mCameraAudioTransform.delete(this);
    }

    /**
     * Example: stereo input at 44100 Hz with 16-bit samples and a 1024-byte frame gives a first
     * header with SampleRate: 44100, ChannelNumbers: 2, BitsPerSecond: 16 and Content-Length:
     * 1024.
     */
    @Override
    protected String getMultipartHeader (int contentLength, Object object) {
        // Without an AudioInfo, the part gets only a boundary, the content type and the length,
        // and no timestamp.
        if ( (object == null) || !(object instanceof  AudioInfo)) {
            return String.format("\r\n--%s\r\n", "Vcam") +
                    String.format("Content-Type: %s\r\n", getMimeType()) +
                    String.format(Locale.US, "Content-Length: %d\r\n", contentLength) +
                    "\r\n";
        }
        AudioInfo audioInfo = (AudioInfo)object;
        // Headers after the first add only the timestamp to the basic lines.
        if (!mFirstPackage){
            return String.format("\r\n--%s\r\n", "Vcam") +
                    String.format("Content-Type: %s\r\n", getMimeType()) +
                    String.format(TIMESTAMP_FORMAT, String.valueOf(audioInfo.mTimestamp)) +
                    String.format(Locale.US, "Content-Length: %d\r\n", contentLength) +
                    "\r\n";
        }

        mFirstPackage = false;
        // Any channel configuration other than CHANNEL_IN_STEREO is reported as one channel.
        int channelNumber = (audioInfo.mChannelConfig != AudioFormat.CHANNEL_IN_STEREO)?1:2;
        // The value written under the BitsPerSecond label is 8 for ENCODING_PCM_8BIT and 16 for
        // every other encoding.
        int bitPerSample = (audioInfo.mBitPerSample == AudioFormat.ENCODING_PCM_8BIT)?8:16;

        return String.format("\r\n--%s\r\n", "Vcam") +
                String.format("Content-Type: %s\r\n", getMimeType()) +
                String.format(TIMESTAMP_FORMAT, String.valueOf(audioInfo.mTimestamp)) +
                String.format(Locale.US, SAMPLE_RATE_FORMAT, audioInfo.mSampleRate) +
                String.format(Locale.US, CHANNEL_NUMBERS_FORMAT, channelNumber) +
                String.format(Locale.US, BITS_PER_SECOND_FORMAT, bitPerSample) +
                String.format(Locale.US, "Content-Length: %d\r\n", contentLength) +
                "\r\n";
    }

    /**
     * Runs on the transform's thread and can block there until the reader empties the previous
     * part.
     */
    @Override
    public void onCameraAudioTransform(byte[] data, AudioInfo audioInfo) {
        pushRawData(data, audioInfo);
    }

    /**
     * The IOException is printed and not passed on, because the callback cannot throw it.
     */
    @Override
    public void onCameraAudioTransformFinished() {
        try {
            close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public abstract String getMimeType();
    public abstract int getAudioTransformType();
}
