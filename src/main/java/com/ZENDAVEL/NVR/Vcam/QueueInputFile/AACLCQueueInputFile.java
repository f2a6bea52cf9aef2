/*
 * Sets up the shared queued recorder for AAC-LC audio: each recording file header carries the
 * AAC-LC streaming type, and the queue holds at most 15 frames.
 */
package com.ZENDAVEL.NVR.Vcam.QueueInputFile;

import com.ZENDAVEL.NVR.Vcam.EdgeRecording.RecordingFile;
import com.ZENDAVEL.common.Log.MyLog;

public class AACLCQueueInputFile extends AudioQueueInputFile {
    private final static boolean localLOGD = false;

    /**
     * Once 15 frames are waiting, pushToQueue returns false and the new frame is dropped rather
     * than blocking the caller.
     */
    private static final int MAX_QUEUE_SIZE = 15;

    public AACLCQueueInputFile(long timeMark, String path) {
        super(timeMark, path);
    }

    @Override
    protected int maxQueueSize() {
        MyLog.d(localLOGD, this, "maxQueueSize");

        return MAX_QUEUE_SIZE;
    } // maxQueueSize

    @Override
    protected int getStreamingType() {
        MyLog.d(localLOGD, this, "getStreamingType");

        return RecordingFile.STREAMING_TYPE_AAC_LC;
    } // getStreamingType;
} // AACLCQueueInputFile
