/*
 * Feeds video frames from the camera video transform into the bounded writer queue, and ends
 * recording when the transform finishes.
 */
package com.ZENDAVEL.NVR.Vcam.QueueInputFile;

import com.ZENDAVEL.NVR.Vcam.StreamingInfo.VideoInfo;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraVideoTransform;
import com.ZENDAVEL.common.Log.MyLog;

public abstract class VideoQueueInputFile extends StreamingQueueInputFile implements CameraVideoTransform.OnCameraVideoTransformListener {
    private final static boolean localLOGD = false;

    public VideoQueueInputFile(long timeMark, String path) {
        super(timeMark, path);
    }

    @Override
    public void onCameraVideoTransform(byte[] data, VideoInfo info) {
        MyLog.d(localLOGD, this, "onCameraVideoTransform");

        // The push result is ignored, so a full or closed queue silently drops the frame.
        pushToQueue(data, info);
    } // onCameraVideoTransform

    @Override
    public void onCameraVideoTransformFinished() {
        MyLog.d(localLOGD, this, "onCameraVideoTransformFinished");

        // Frames already queued are still written before the last file closes.
        release();
    } // onCameraVideoTransformFinished
} // VideoQueueInputFile
