/*
 * Records H.264 video and keeps the first frame it ever receives, placing it again at the head of
 * every recording file after the first.
 */
package com.ZENDAVEL.NVR.Vcam.QueueInputFile;

import com.ZENDAVEL.NVR.Vcam.EdgeRecording.RecordingFile;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.VideoInfo;
import com.ZENDAVEL.common.Log.MyLog;

public class H264QueueInputFile extends VideoQueueInputFile {
    private final static boolean localLOGD = false;

    private static final int MAX_QUEUE_SIZE = 15;

    public H264QueueInputFile(long timeMark, String path) {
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

        return RecordingFile.STREAMING_TYPE_H264;
    } // getStreamingType;

    /**
     * This is the first frame passed to createVideoRecordingFile and is kept for the object's
     * lifetime; its VideoInfo timestamp is overwritten at each rollover.
     */
    private RawDataInfo    mSPSAndPPSRawDataInfo = null;

    @Override
    protected void createVideoRecordingFile(RawDataInfo info) {
        MyLog.d(localLOGD, this, "createVideoRecordingFile");

        if (mSPSAndPPSRawDataInfo == null) {
            mSPSAndPPSRawDataInfo = info;

            super.createVideoRecordingFile(info);
        } else {
            // every later file starts with the first (SPS/PPS) frame, restamped to the current time
            ((VideoInfo)mSPSAndPPSRawDataInfo.mInfo).mTimestamp = ((VideoInfo)info.mInfo).mTimestamp;

            super.createVideoRecordingFile(mSPSAndPPSRawDataInfo);

            // writeRawData then writes the current frame, so a rolled-over file holds the saved
            // frame and then the new one, both with the same timestamp.
            writeFrameData(mSPSAndPPSRawDataInfo);
        } // if
    } // createVideoRecordingFile
} // H264QueueInputFile
