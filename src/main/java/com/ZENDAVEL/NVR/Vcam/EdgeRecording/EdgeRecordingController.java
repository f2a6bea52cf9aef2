/*
 * Sets up edge recording: build stores the settings and returns at once, while a background thread
 * creates the RecordingFilesList and tells the listener whether that worked. setCameraTransform
 * attaches queue input files to the camera video and audio transforms, and passing nulls detaches
 * them. The file types are MJPEG with mu-law or H264 with AAC-LC, chosen from the video streaming
 * type. release clears the listener, detaches the files and releases the list. Each new input file
 * gets the list reference held at the moment it is attached, so files attached before the ready
 * callback get whatever mRecordingFilesList holds then.
 */
package com.ZENDAVEL.NVR.Vcam.EdgeRecording;

import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.QueueInputFile.AACLCQueueInputFile;
import com.ZENDAVEL.NVR.Vcam.QueueInputFile.AudioQueueInputFile;
import com.ZENDAVEL.NVR.Vcam.QueueInputFile.H264QueueInputFile;
import com.ZENDAVEL.NVR.Vcam.QueueInputFile.MjpegQueueInputFile;
import com.ZENDAVEL.NVR.Vcam.QueueInputFile.MuLawQueueInputFile;
import com.ZENDAVEL.NVR.Vcam.QueueInputFile.VideoQueueInputFile;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraAudioTransform;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraVideoTransform;
import com.ZENDAVEL.common.Log.MyLog;

public class EdgeRecordingController {

    /**
     * Passed as the first argument of each MyLog.d call in this class.
     */
    public static final boolean     localLOGD =                          false;

    private String                  mPath =                              null;
    private boolean                 mRecordingEnabled =                  false;
    /**
     * Compared with VcamPredefine.VIDEO_STREAMING_TYPE_MJPEG and VIDEO_STREAMING_TYPE_H264 in
     * setCameraTransform; it picks both the video and the audio file format.
     */
    private int                     mVideoStreamingType =                0;
    private boolean                 mRecordAudio =                       false;
    private OnEdgeRecordingControllerListener mListener =                null;

    /**
     * Written by the background thread started in build, so it reads null until that thread
     * finishes, and stays null if RecordingFilesList.build failed.
     */
    private RecordingFilesList      mRecordingFilesList =                null;

    /**
     * Kept so a file can later be removed from the same transform it was added to; set only while
     * a file of that kind is attached.
     */
    CameraVideoTransform            mCameraVideoTransform =              null;
    CameraAudioTransform            mCameraAudioTransform =              null;
    private VideoQueueInputFile     mVideoQueueInputFile =               null;
    private AudioQueueInputFile     mAudioQueueInputFile =               null;

    public interface OnEdgeRecordingControllerListener {
        void onEdgeRecordingControllerReady(boolean result);
    }

    public EdgeRecordingController() {
        MyLog.d(localLOGD, this, "EdgeRecordingController");
    }

    /**
     * Returns before the files list exists. The listener later gets true once the list is built,
     * or false when RecordingFilesList.build returned null, which happens when the directory is
     * missing and can't be created.
     */
    public static EdgeRecordingController build(   final String path,
                                            final int overwriteFreeSpacePercentage,
                                            boolean recordingEnabled,
                                            int videoStreamingType,
                                            boolean recordAudio,
                                            OnEdgeRecordingControllerListener listener          ) {
        MyLog.d(localLOGD, null, "build");

        final EdgeRecordingController edgeRecordingController = new EdgeRecordingController();
        edgeRecordingController.mPath = path;
        edgeRecordingController.mRecordingEnabled = recordingEnabled;
        edgeRecordingController.mVideoStreamingType = videoStreamingType;
        edgeRecordingController.mRecordAudio = recordAudio;
        edgeRecordingController.mListener = listener;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                edgeRecordingController.mRecordingFilesList = RecordingFilesList.build(path, overwriteFreeSpacePercentage);
                // The callback runs on this background thread, not the caller's; a listener
                // cleared by release before this check gets no call.
                if(edgeRecordingController.mListener != null)
                    edgeRecordingController.mListener.onEdgeRecordingControllerReady(edgeRecordingController.mRecordingFilesList != null);
            }
        });
        thread.start();

        return edgeRecordingController;
    }

    public void release() {
        MyLog.d(localLOGD, this, "release");

        // Cleared first so a build thread that reaches its mListener check afterwards skips the
        // ready callback.
        mListener = null;
        setCameraTransform(null, null);

        if(mRecordingFilesList != null) {
            mRecordingFilesList.release();
            mRecordingFilesList = null;
        }
    }

    public RecordingFilesList getRecordingFilesList() {
        MyLog.d(localLOGD, this, "getRecordingFilesList");

        return mRecordingFilesList;
    }

    /**
     * Passing null for a transform detaches that kind of file. Passing any non-null transform
     * first detaches everything attached, so a kind passed as null stays detached. Does nothing
     * while recording is disabled.
     */
    public void setCameraTransform(CameraVideoTransform cameraVideoTransform, CameraAudioTransform cameraAudioTransform) {
        MyLog.d(localLOGD, this, "setTransform");
        if(!mRecordingEnabled)
            return;

        // Files attached by an earlier call are detached and released before new ones replace
        // them.
        if((cameraVideoTransform != null) || (cameraAudioTransform != null))
            setCameraTransform(null, null);

        // One timestamp shared by the video and audio files created in this call.
        long timestamp = System.currentTimeMillis();

        //
        // Video
        //
        if(cameraVideoTransform == null) {
            if(mVideoQueueInputFile != null) {
                // The transform stored at attach time is used here, because the argument is null
                // on this path.
                mCameraVideoTransform.delete(mVideoQueueInputFile);
                // The files list stays set: the writer adds its last file once it has closed it.
                mVideoQueueInputFile.release();
                mVideoQueueInputFile = null;
                mCameraVideoTransform = null;
            }
        }
        else {
            // Any mVideoStreamingType other than 0 or 1 creates no video file.
            int type = CameraVideoTransform.VIDEO_TYPE_JPEG;
            switch(mVideoStreamingType) {
                case VcamPredefine.VIDEO_STREAMING_TYPE_MJPEG:
                    mVideoQueueInputFile = new MjpegQueueInputFile(timestamp, mPath);
                    break;

                case VcamPredefine.VIDEO_STREAMING_TYPE_H264:
                    type = CameraVideoTransform.VIDEO_TYPE_H264;
                    mVideoQueueInputFile = new H264QueueInputFile(timestamp, mPath);
                    break;

                default:
                    break;
            }
            if(mVideoQueueInputFile != null) {
                // Hands over the list reference as it is now; before the ready callback has fired
                // this is null.
                mVideoQueueInputFile.setRecordingFilesList(mRecordingFilesList);
                mCameraVideoTransform = cameraVideoTransform;
                // type is VIDEO_TYPE_JPEG for MJPEG and VIDEO_TYPE_H264 for H264.
                mCameraVideoTransform.add(type, mVideoQueueInputFile);
            }
        }

        //
        // Audio
        //
        if(mRecordAudio) {
            // Audio is handled only when mRecordAudio is set; otherwise cameraAudioTransform is
            // ignored.
            if(cameraAudioTransform == null) {
                if(mAudioQueueInputFile != null) {
                    // As in the video branch, the stored transform is used because the argument is
                    // null here.
                    mCameraAudioTransform.delete(mAudioQueueInputFile);
                    mAudioQueueInputFile.release();
                    mAudioQueueInputFile = null;
                    mCameraAudioTransform = null;
                }
            }
            else {
                int type = CameraAudioTransform.AUDIO_TYPE_MU_LAW;
                // The audio format follows the video streaming type: MJPEG recordings get mu-law
                // audio, H264 recordings get AAC-LC, and any other type gets no audio file.
                switch(mVideoStreamingType) {
                    case VcamPredefine.VIDEO_STREAMING_TYPE_MJPEG:
                        mAudioQueueInputFile = new MuLawQueueInputFile(timestamp, mPath);
                        break;

                    case VcamPredefine.VIDEO_STREAMING_TYPE_H264:
                        type = CameraAudioTransform.AUDIO_TYPE_AAC_LC;
                        mAudioQueueInputFile = new AACLCQueueInputFile(timestamp, mPath);
                        break;

                    default:
                        break;
                }
                if(mAudioQueueInputFile != null) {
                    mAudioQueueInputFile.setRecordingFilesList(mRecordingFilesList);
                    mCameraAudioTransform = cameraAudioTransform;
                    mCameraAudioTransform.add(type, mAudioQueueInputFile);
                }
            }
        }
    }

}
