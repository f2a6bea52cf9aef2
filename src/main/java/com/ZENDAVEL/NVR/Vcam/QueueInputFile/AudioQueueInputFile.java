/*
 * Feeds audio frames from the camera audio transform into the bounded writer queue, and ends
 * recording when the transform finishes.
 */
package com.ZENDAVEL.NVR.Vcam.QueueInputFile;

import com.ZENDAVEL.NVR.Vcam.StreamingInfo.AudioInfo;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraAudioTransform;
import com.ZENDAVEL.common.Log.MyLog;

public abstract class AudioQueueInputFile extends StreamingQueueInputFile implements CameraAudioTransform.OnCameraAudioTransformListener {
    private final static boolean localLOGD = false;

    public AudioQueueInputFile(long timeMark, String path) {
        super(timeMark, path);
    }

    @Override
    public void onCameraAudioTransform(byte[] data, AudioInfo info) {
        MyLog.d(localLOGD, this, "onCameraAudioTransform");

        // The push result is ignored, so a full or closed queue silently drops the frame.
        pushToQueue(data, info);
    } // onCameraAudioTransform

    @Override
    public void onCameraAudioTransformFinished() {
        MyLog.d(localLOGD, this, "onCameraAudioTransformFinished");

        // Frames already queued are still written before the last file closes.
        release();
    } // onCameraAudioTransformFinished
} // AudioQueueInputFile
