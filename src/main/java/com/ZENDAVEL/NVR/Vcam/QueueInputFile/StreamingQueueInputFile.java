/*
 * Splits queued frames into consecutive recording files on the writer thread of the queue base
 * class. writeRawData opens a file on the first frame. When a frame lies more than FILE_MAX_TIME
 * after the file's start, it closes that file and opens the next before appending the frame. Each
 * file has a type-specific header followed by per-frame records. On close the file is renamed
 * after its time span and listed, and finishedToWriteRawData closes the last one once the queue
 * drains.
 */
package com.ZENDAVEL.NVR.Vcam.QueueInputFile;

import android.media.AudioFormat;
import android.view.Surface;

import com.ZENDAVEL.NVR.Vcam.EdgeRecording.RecordingFile;
import com.ZENDAVEL.NVR.Vcam.EdgeRecording.RecordingFilesList;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.AudioInfo;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.VideoInfo;
import com.ZENDAVEL.common.Function.CommonFunc;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.File;

public abstract class StreamingQueueInputFile extends RawDataQueueInputFile {
    private final static boolean localLOGD     = false;

    /**
     * The limit is compared with timestamp differences, so it shares their units: with a start of
     * 1000, a frame at 11001 rolls over and one at 11000 stays in the file.
     */
    private final static long    FILE_MAX_TIME = 10000L;

    private long                 mTimeMark     = 0L;
    private String               mPath         = null;
    private RecordingFilesList   mRecordingFilesList = null;

    private RecordingFile        mRecordFile      = null;
    /**
     * The current file's first frame time; mStopTimestamp is the last frame written, and both go
     * into the final file name.
     */
    private long                 mStartTimestamp  = 0L;
    private long                 mStopTimestamp   = 0L;

    /**
     * Set when a file is created, so the rename on close uses the extension of the file being
     * closed.
     */
    private String               mExtName = null;

    public StreamingQueueInputFile(long timeMark, String path) {
        mTimeMark = timeMark;
        mPath = path;
    } // StreamingQueueInputFile

    public void setRecordingFilesList(RecordingFilesList recordingFilesList) {
        MyLog.d(localLOGD, this, "setRecordingFilesList");

        mRecordingFilesList = recordingFilesList;
    } // setRecordingFilesList

    protected abstract int getStreamingType();

    @Override
    protected void writeRawData(RawDataInfo info) {
        MyLog.d(localLOGD, this, "writeRawData");

        // Frames without bytes or info, or whose info is neither VideoInfo nor AudioInfo, are
        // dropped without touching the open file.
        if ((info.mRawData == null) || (info.mInfo == null)) return;

        long timestamp = 0L;

        if (info.mInfo instanceof VideoInfo) {
            timestamp = ((VideoInfo)info.mInfo).mTimestamp;
        } else if (info.mInfo instanceof AudioInfo) {
            timestamp = ((AudioInfo)info.mInfo).mTimestamp;
        } else {
            return;
        } // if

        if (mRecordFile == null) {
            mStartTimestamp = timestamp;
        } // if

        // The test is strictly greater, and the frame that triggers a rollover becomes the first
        // frame of the new file.
        if ((mRecordFile == null) || ((timestamp - mStartTimestamp) > FILE_MAX_TIME)) {
            if (mRecordFile != null) {
                closeRecordingFile();
            } // if

            if (info.mInfo instanceof VideoInfo) {
                createVideoRecordingFile(info);
            } else if (info.mInfo instanceof AudioInfo) {
                createAudioRecordingFile(info);
            } // if
        } // if

        writeFrameData(info);
    } // writeRawData

    @Override
    protected void finishedToWriteRawData() {
        MyLog.d(localLOGD, this, "finishedToWriteRawData");

        closeRecordingFile();
    } // finishedToWriteRawData

    /**
     * This needs an open file, so it must follow a create call. For video, each record holds a
     * location flag, then altitude, latitude and longitude when the flag is set. Every record then
     * holds the timestamp, the byte length as a long and the bytes.
     */
    protected void writeFrameData(RawDataInfo info) {
        MyLog.d(localLOGD, this, "writeFrameData");

        if ((info.mRawData == null) || (info.mInfo == null)) return;

        long timestamp = 0L;

        if (info.mInfo instanceof VideoInfo) {
            timestamp = ((VideoInfo)info.mInfo).mTimestamp;
        } else if (info.mInfo instanceof AudioInfo) {
            timestamp = ((AudioInfo)info.mInfo).mTimestamp;
        } else {
            return;
        } // if

        if (info.mInfo instanceof VideoInfo) {
            VideoInfo videoInfo = (VideoInfo)info.mInfo;

            mRecordFile.writeBoolean(videoInfo.mLocation);
            if (videoInfo.mLocation == true) {
                mRecordFile.writeDouble(videoInfo.mAltitude);
                mRecordFile.writeDouble(videoInfo.mLatitude);
                mRecordFile.writeDouble(videoInfo.mLongitude);
            } // if
        } // if

        mStopTimestamp = timestamp;

        mRecordFile.writeLong(mStopTimestamp);
        mRecordFile.writeLong(info.mRawData.length);
        mRecordFile.write(info.mRawData);
    } // writeFrameData

    private void closeRecordingFile() {
        MyLog.d(localLOGD, this, "closeRecordingFile");

        // No file is open when release comes before any frame, or right after a close.
        if (mRecordFile == null) return;

        mRecordFile.close();

        // The start-only temporary name becomes mark-start-stop plus the extension, each time
        // formatted by utcToString.
        String fileName = String.format("%s-%s-%s%s", CommonFunc.utcToString(mTimeMark), CommonFunc.utcToString(mStartTimestamp), CommonFunc.utcToString(mStopTimestamp), mExtName);
        File   file     = new File(mPath, fileName);

        mRecordFile.getFile().renameTo(file);

        // Files are listed only if setRecordingFilesList ran before this close.
        if (mRecordingFilesList != null) {
            mRecordingFilesList.add(file);
        } // if

        // Cleared so the next frame in writeRawData opens a fresh file.
        mRecordFile = null;
    } // closeRecordingFile

    protected void createVideoRecordingFile(RawDataInfo info) {
        MyLog.d(localLOGD, this, "createVideoRecordingFile");

        VideoInfo videoInfo = (VideoInfo)info.mInfo;

        mStartTimestamp = videoInfo.mTimestamp;

        // The file is opened under a start-only name, and closeRecordingFile renames it once the
        // stop time is known.
        String fileName = String.format("%s%s", CommonFunc.utcToString(mStartTimestamp), ".vid");
        mRecordFile = RecordingFile.build(mPath, fileName, true, true);

        mExtName = ".vid";

        // The video header is four ints: streaming type, width, height and rotation in degrees.
        mRecordFile.writeInt(getStreamingType());
        mRecordFile.writeInt(videoInfo.mWidth);
        mRecordFile.writeInt(videoInfo.mHeight);

        int rotationDegrees = 0;
        // A rotation value outside the four Surface constants is written as 0.
        switch (videoInfo.mRotation) {
            case Surface.ROTATION_0:
                rotationDegrees = 0;
                break;
            case Surface.ROTATION_90:
                rotationDegrees = 90;
                break;
            case Surface.ROTATION_180:
                rotationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                rotationDegrees = 270;
                break;
        } // switch

        mRecordFile.writeInt(rotationDegrees);
    } // createVideoRecordingFile

    protected void createAudioRecordingFile(RawDataInfo info) {
        MyLog.d(localLOGD, this, "createAudioRecordingFile");

        AudioInfo audioInfo = (AudioInfo)info.mInfo;

        mStartTimestamp = audioInfo.mTimestamp;

        String fileName = String.format("%s%s", CommonFunc.utcToString(mStartTimestamp), ".aud");
        mRecordFile = RecordingFile.build(mPath, fileName, true, true);

        mExtName = ".aud";

        mRecordFile.writeInt(getStreamingType());
        mRecordFile.writeInt(audioInfo.mSampleRate);
        // Any encoding other than 8-bit PCM is recorded as 16 bits, and any channel configuration
        // other than stereo input as one channel.
        int bitPerSample = (audioInfo.mBitPerSample == AudioFormat.ENCODING_PCM_8BIT) ? 8 : 16;
        mRecordFile.writeInt(bitPerSample);
        int channelNumber = (audioInfo.mChannelConfig == AudioFormat.CHANNEL_IN_STEREO) ? 2 : 1;
        mRecordFile.writeInt(channelNumber);
    } // createAudioRecordingFile
} // StreamingQueueInputFile
