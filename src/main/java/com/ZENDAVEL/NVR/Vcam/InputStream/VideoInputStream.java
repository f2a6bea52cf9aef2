/*
 * Turns encoded camera video frames into a multipart byte stream, in the same way as
 * AudioInputStream does for audio. The constructor registers the stream with the video transform
 * under the subclass's type. Frames arrive through onCameraVideoTransform, and pushRawData
 * prefixes each one with the header built here. The first header built from a VideoInfo adds
 * resolution and rotation. Every header built from a VideoInfo adds a timestamp, and adds location
 * lines when location is enabled.
 */
package com.ZENDAVEL.NVR.Vcam.InputStream;

import android.view.Surface;

import com.ZENDAVEL.NVR.Vcam.StreamingInfo.VideoInfo;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraVideoTransform;

import java.io.IOException;
import java.util.Locale;

public abstract class VideoInputStream extends MultipartInputStream implements CameraVideoTransform.OnCameraVideoTransformListener {

    public static final String RESOLUTION_FORMAT    = "Resolution: %s\r\n";
    public static final String ROTATION_FORMAT      = "Rotation: %s\r\n";
    public static final String ALTITUDE_FORMAT      = "Altitude: %s\r\n";
    public static final String LATITUDE_FORMAT      = "Latitude: %s\r\n";
    public static final String LONGITUDE_FORMAT     = "Longitude: %s\r\n";
    public static final String TIMESTAMP_FORMAT     = "Timestamp: %s\r\n";

    /**
     * Cleared only once a VideoInfo has produced a header, so parts without one do not use up the
     * resolution and rotation lines.
     */
    private boolean mFirstPackage = true;

    private final CameraVideoTransform mCameraVideoTransform;
    /**
     * getVideoTransformType is called here during construction, so an override must not depend on
     * subclass fields.
     */
    public VideoInputStream(CameraVideoTransform cameraVideoTransform) {
        super();

        mCameraVideoTransform = cameraVideoTransform;
        if (mCameraVideoTransform != null)
            mCameraVideoTransform.add(getVideoTransformType(), this);
    }

    /**
     * Unregisters from the transform only after close has woken any blocked reader or pusher.
     */
    @Override
    public void close() throws IOException {
        super.close();
        if (mCameraVideoTransform != null)
            mCameraVideoTransform.delete(this);
    }

    /**
     * Example: the first 1280x720 frame with ROTATION_90 and location disabled gets Timestamp,
     * Resolution: 1280x720 and Rotation: 90 lines, with no Altitude, Latitude or Longitude lines.
     */
    @Override
    protected String getMultipartHeader (int contentLength, Object object) {
        try {
            if ( (object == null) || !(object instanceof  VideoInfo)) {
                return String.format("\r\n--%s\r\n", "Vcam") +
                        String.format("Content-Type: %s\r\n", getMimeType()) +
                        String.format(Locale.US, "Content-Length: %d\r\n", contentLength) +
                        "\r\n";
            }
            VideoInfo videoInfo = (VideoInfo)object;
            // When mLocation is false, all three strings stay null and their header lines are left
            // out.
            String altitudeStr = (videoInfo.mLocation) ? String.valueOf(videoInfo.mAltitude) : null;
            String latitudeStr = (videoInfo.mLocation) ? String.valueOf(videoInfo.mLatitude) : null;
            String longitudeStr = (videoInfo.mLocation) ? String.valueOf(videoInfo.mLongitude) : null;

            // Later parts repeat the timestamp and the location lines, but not the resolution or
            // rotation.
            if (!mFirstPackage) {
                return String.format("\r\n--%s\r\n", "Vcam") +
                        String.format("Content-Type: %s\r\n", getMimeType()) +
                        String.format(TIMESTAMP_FORMAT, String.valueOf(videoInfo.mTimestamp)) +
                        ((altitudeStr == null)?"":String.format(ALTITUDE_FORMAT, altitudeStr)) +
                        ((latitudeStr == null)?"":String.format(LATITUDE_FORMAT, latitudeStr)) +
                        ((longitudeStr == null)?"":String.format(LONGITUDE_FORMAT, longitudeStr)) +
                        String.format(Locale.US, "Content-Length: %d\r\n", contentLength) +
                        "\r\n";
            }
            mFirstPackage = false;
            String resolutionStr = String.valueOf(videoInfo.mWidth) + "x" + String.valueOf(videoInfo.mHeight);
            String rotationStr = "0";
            // The Surface rotation constant is mapped to degrees, and any unrecognized value is
            // written as 0.
            switch (videoInfo.mRotation){
                case Surface.ROTATION_90: rotationStr="90"; break;
                case Surface.ROTATION_180: rotationStr="180"; break;
                case Surface.ROTATION_270: rotationStr="270"; break;
                default: rotationStr="0"; break;
            }

            return String.format("\r\n--%s\r\n", "Vcam") +
                    String.format("Content-Type: %s\r\n", getMimeType()) +
                    String.format(TIMESTAMP_FORMAT, String.valueOf(videoInfo.mTimestamp)) +
                    String.format(RESOLUTION_FORMAT, resolutionStr) +
                    String.format(ROTATION_FORMAT, rotationStr) +
                    ((altitudeStr == null)?"":String.format(ALTITUDE_FORMAT, altitudeStr)) +
                    ((latitudeStr == null)?"":String.format(LATITUDE_FORMAT, latitudeStr)) +
                    ((longitudeStr == null)?"":String.format(LONGITUDE_FORMAT, longitudeStr)) +
                    String.format(Locale.US, "Content-Length: %d\r\n", contentLength) +
                    "\r\n";
        }catch (Exception e){
            e.printStackTrace();
        }
        // An empty header makes MultipartInputStream drop the frame, so a frame whose header fails
        // to build is skipped rather than sent without one.
        return "";
    }

    @Override
    public void onCameraVideoTransform(byte[] data, VideoInfo videoInfo) {
        pushRawData(data, videoInfo);
    }

    /**
     * Both kinds of exception are printed and swallowed, so the transform's thread keeps running
     * after the stream ends.
     */
    @Override
    public void onCameraVideoTransformFinished() {
        try {
            close();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public abstract String getMimeType();
    public abstract int getVideoTransformType();
}
