/*
 * Sets up the queued recorder for mu-law audio: each file header carries the mu-law streaming
 * type, and the queue holds at most 15 frames.
 */
package com.ZENDAVEL.NVR.Vcam.QueueInputFile;

import com.ZENDAVEL.NVR.Vcam.EdgeRecording.RecordingFile;
import com.ZENDAVEL.common.Log.MyLog;

public class MuLawQueueInputFile extends AudioQueueInputFile {
    private final static boolean localLOGD = false;

    /**
     * Once 15 frames are waiting, pushToQueue returns false and the new frame is dropped.
     */
    private static final int MAX_QUEUE_SIZE = 15;

    public MuLawQueueInputFile(long timeMark, String path) {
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

        return RecordingFile.STREAMING_TYPE_MU_LAW;
    } // getStreamingType;
} // MuLawQueueInputFile
