/*
 * Turns camera preview frames into JPEG images and H.264 data for any number of registered
 * listeners. The camera source hands each frame to onCameraVideoSource, which copies it into the
 * one-frame slot of a worker thread. The worker reorients the frame and, while holding this
 * object's lock, encodes it to JPEG for JPEG listeners and feeds it to the H.264 encoder, whose
 * output returns through onTransferNV21ToH264 and goes to H.264 listeners. The listener list,
 * guarded by synchronizing on this object, drives the lifecycle: the first listener starts the
 * worker and camera, an H.264 listener creates the encoder, and removing the last ones stops them.
 * build fills in the context, camera source and list that the other methods use.
 */
package com.ZENDAVEL.NVR.Vcam.Transform;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

import com.ZENDAVEL.NVR.Vcam.Camera.CameraController;
import com.ZENDAVEL.NVR.Vcam.Camera.MySize;
import com.ZENDAVEL.NVR.Vcam.Source.CameraVideoSource;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.VideoInfo;
import com.ZENDAVEL.NVR.Vcam.Transfer.RotateNV21;
import com.ZENDAVEL.NVR.Vcam.Transfer.TransferNV21ToH264;
import com.ZENDAVEL.NVR.Vcam.Transfer.TransferNV21ToJpeg;
import com.ZENDAVEL.common.Function.ScreenFunc;
import com.ZENDAVEL.common.Listener.MyLocationListener;
import com.ZENDAVEL.common.Log.MyLog;
import com.ZENDAVEL.common.Thread.BaseThread;

import java.util.ArrayList;
import java.util.List;

public class CameraVideoTransform implements CameraVideoSource.OnCameraVideoSourceListener, TransferNV21ToH264.OnTransferNV21ToH264Listener {

	/**
	 * Passed as the first argument of every MyLog.d call in this class.
	 */
	private static final boolean localLOGD     = false;
	/**
	 * Type codes double as indices: add accepts only 0 up to VIDEO_TYPE_COUNT - 1, and the worker
	 * walks the types in that order, so JPEG is produced before a frame goes to the encoder.
	 */
	public  static final int     VIDEO_TYPE_JPEG = 0;
	public  static final int     VIDEO_TYPE_H264 = 1;

	/**
	 * Must stay one above the highest type code, since add rejects types at or above it and the
	 * worker's loop stops before it.
	 */
	public  static final int     VIDEO_TYPE_COUNT = 2;

    /**
     * Fallback used by build when the caller gives a frame rate of zero or less.
     */
    private static final int     DEFAULT_FRAME_RATE = 15;
    /**
     * Fallback bit rate, 1024 × 1024, used by build when the caller gives zero or less; the chosen
     * value reaches the encoder through setVideoInfo.
     */
    private static final int     DEFAULT_BIT_RATE   = 1048576;

    public static final  String  MIME_VIDEO_JPEG = "image/jpeg";
    public static final  String  MIME_VIDEO_H264 = "video/avc";

    /**
     * Computed once when the class loads, by a substring match on the lowercased device model, so
     * the match ignores case.
     */
    public static        boolean mIsAfobot       = Build.MODEL.toLowerCase().contains("afobot");

    private Context                      mContext          = null;
    private CameraController             mCameraController = null;
    private MyLocationListener           mMyLocationListener = null;
    private int                          mVideoFrameRate = DEFAULT_FRAME_RATE;
    private int                          mVideoBitRate   = DEFAULT_BIT_RATE;
    /**
     * True only when build got orientation 0; rotateImage reads it to choose between rotating and
     * inverting for each camera facing.
     */
    private boolean                      mClockwise      = true;
    /**
     * Created once in build and kept after delete stops the camera, so a later add can start it
     * again; release clears it.
     */
    private CameraVideoSource            mCameraVideoSource = null;
    /**
     * Guarded by synchronizing on this object; each entry pairs a type with a listener, and the
     * same listener may appear more than once.
     */
    private List<ListenerInfo>           mListenerInfosList = null;
    /**
     * Non-null while the worker runs; add creates it with the first listener, and delete or an
     * encoder failure aborts and clears it once the list is empty.
     */
    private ImageThread                  mImageThread       = null;
    /**
     * Created by startH264Transfer when an H.264 listener is added and no encoder exists; cleared
     * when the encoder is stopped.
     */
    private TransferNV21ToH264           mTransferNV21ToH264 = null;
    /**
     * Frame info saved when the encoder last reported SPS and PPS data; add reuses it, with a
     * fresh timestamp, to hand that data to H.264 listeners that join later.
     */
    private VideoInfo                    mSPSAndPPSVideoInfo = null;

	/**
	 * Leaves the list, camera source and context unset; build fills them, and add, delete and
	 * release use the list without a null check.
	 */
	public CameraVideoTransform() {
		super();
		MyLog.d(localLOGD, this, "CameraVideoTransform");
	}

	/**
	 * The worker passes this context to the JPEG encoder.
	 */
	public Context getContext() {
		return mContext;
	}

    /**
     * Returns null when the context or camera controller is missing; otherwise an instance whose
     * camera is not yet started, since the first add starts it. Example: build(ctx, cc, false, 0,
     * -5, 1) gives 15 frames per second, the default bit rate, no GPS and counterclockwise
     * handling.
     */
    public static CameraVideoTransform build(
                                             Context             context,          // in : Context
                                             CameraController    cameraController, // in : Camera Controller
                                             boolean             useGPS,           // in : To Enable GPS/Not
                                             int                 videoFrameRate,   // in : Frame Rate
                                             int                 videoBitRate,     // in : Bit Rate
                                             int                 orientation       // in : Camera Orientation, 0: Clockwise/1: Counterclockwise
                                            ) {
        MyLog.d(localLOGD, context, "build");

		if ( context == null || cameraController == null ) {
			return null;
	    }

		CameraVideoTransform cameraVideoTransform = new CameraVideoTransform();

        cameraVideoTransform.mContext = context;
        cameraVideoTransform.mCameraController = cameraController;

        cameraVideoTransform.mMyLocationListener = null;
        // GPS starts here at build time, not when the camera starts; release stops it.
        if ( useGPS ) {
            cameraVideoTransform.mMyLocationListener = MyLocationListener.start(context); // To Start GPS
        }

        cameraVideoTransform.mVideoFrameRate = (videoFrameRate <= 0) ? DEFAULT_FRAME_RATE : videoFrameRate;
        cameraVideoTransform.mVideoBitRate   = (videoBitRate   <= 0) ? DEFAULT_BIT_RATE   : videoBitRate;
        // Any value other than 0 selects counterclockwise, not just 1.
        cameraVideoTransform.mClockwise      = (orientation == 0);

        cameraVideoTransform.mCameraVideoSource = new CameraVideoSource(cameraController);
        cameraVideoTransform.mListenerInfosList = new ArrayList<>();

        return cameraVideoTransform;
	}

	/**
	 * Stops GPS and the camera, then tells each registered listener, newest first, that the stream
	 * is finished. Exceptions are printed rather than thrown, so a failure in one step skips the
	 * steps after it.
	 */
	public void release() {
        try {

            MyLog.d(localLOGD, this, "release");

            if ( mMyLocationListener != null ) {
                MyLocationListener.stop(mContext, mMyLocationListener); // To Stop GPS
                mMyLocationListener = null;
            }

            if ( mCameraVideoSource != null ) {
                mCameraVideoSource.stop(mContext); // To Stop Camera
                // Cleared so a repeated release does not stop the camera again.
                mCameraVideoSource = null;
            }

            int i;

            // Held while notifying so add and delete cannot change the list during the loop.
            synchronized ( this ) {
                for ( i = mListenerInfosList.size() - 1; i >= 0; i-- ) {

                    ListenerInfo listenerInfo = mListenerInfosList.get(i);

                    if ( listenerInfo != null ) {
                        listenerInfo.mListener.onCameraVideoTransformFinished();
                    }
                }
            }

            MyLog.d(localLOGD, this, "release - ok");

        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

	/**
	 * Registers a listener for JPEG or H.264 output; an out-of-range type or null listener is
	 * ignored. For H.264 it starts the encoder if none exists, or, if the encoder already produced
	 * SPS and PPS data, sends that data to the new listener at once, since the frames that follow
	 * depend on it.
	 */
	public void add(
                    int type, // in : Video Type
                    OnCameraVideoTransformListener listener // in : Listener
                   ) {
        MyLog.d(localLOGD, this, "add");

        if ( type < 0 || type >= VIDEO_TYPE_COUNT || listener == null ) {
            MyLog.d(localLOGD, this, "add - ok");
            return;
        }

		synchronized ( this ) {

			MyLog.d(localLOGD, this, "add - start");

			// The entry goes in before the encoder starts, so if the encoder fails at once,
			// onTransferNV21ToH264Failed finds and finishes this listener too.
			mListenerInfosList.add(new ListenerInfo(type, listener));

            if ( type == VIDEO_TYPE_H264 ) {

                if ( mTransferNV21ToH264 == null ) {

                    startH264Transfer(true); // start

                } else if ( mTransferNV21ToH264.isSPSAndPPSDataExist() ) { // If SPS/PPS Exists

                    // The stored info object is stamped with the join time before it is passed on;
                    // each later joiner overwrites the same object.
                    mSPSAndPPSVideoInfo.mTimestamp = System.currentTimeMillis();
                    listener.onCameraVideoTransform(mTransferNV21ToH264.getSPSAndPPSData(), mSPSAndPPSVideoInfo);
                }
            }

			// The first listener of any type starts the worker thread and the camera. Both are
			// only stopped when the last listener is removed in delete or by an encoder failure,
			// which may also leave a single listener that the running worker already serves.
			if ( mListenerInfosList.size() == 1 && mImageThread == null ) {
			    // The worker is built before the camera starts, as onCameraVideoSource drops
			    // frames while mImageThread is null.
			    mImageThread = ImageThread.build(this);
                mCameraVideoSource.start(mContext, mMyLocationListener, this); // To Start Camera
            }

		}

		MyLog.d(localLOGD, this, "add - ok");
	}

	/**
	 * Removes the first entry holding this exact listener object, compared by reference; other
	 * entries for the same listener stay. Afterwards the encoder stops if no H.264 entry remains,
	 * and when the removed entry was the last one, the camera stops and the worker is aborted. An
	 * unknown listener changes nothing, and the removed listener gets no finished callback.
	 */
	public void delete(OnCameraVideoTransformListener listener) {

        MyLog.d(localLOGD, this, "delete");

        synchronized(this) {

            MyLog.d(localLOGD, this, "delete - start");

            int i;
            int size = mListenerInfosList.size();

            for ( i = 0; i < size; i++ ) {

                if ( mListenerInfosList.get(i).mListener != listener ) {
                    continue;
                }

                MyLog.d(localLOGD, this, "delete - 1");

                // Removing inside the indexed loop works because the loop breaks right after,
                // before any shifted index is read.
                mListenerInfosList.remove(i);

                MyLog.d(localLOGD, this, "delete - 2");

                // Counts the H.264 entries left: with two H.264 listeners registered, deleting one
                // leaves a count of 1 and the encoder keeps running.
                checkH264VideoFormat(false); // stop

                MyLog.d(localLOGD, this, "delete - 3");

                // size was taken before the removal, so 1 here means the list is now empty.
                if ( size == 1 ) { // Only have one listener
                    MyLog.d(localLOGD, this, "delete - 4");
                    if ( mCameraVideoSource != null ) {
                        MyLog.d(localLOGD, this, "delete - 5");
                        // The source object is kept, so the next add can start the camera again.
                        mCameraVideoSource.stop(mContext); // To Stop Camera
                    }
                    MyLog.d(localLOGD, this, "delete - 6");
                    if ( mImageThread != null ) {
                        MyLog.d(localLOGD, this, "delete - 7");
                        // Cleared right after asking the worker to stop, so a later add builds a
                        // fresh thread rather than reusing this one.
                        mImageThread.enableUserAbort();
                        MyLog.d(localLOGD, this, "delete - 7-1");
                        mImageThread = null;
                    }
                    MyLog.d(localLOGD, this, "delete - 8");
                }

                break;
            }

        }

        MyLog.d(localLOGD, this, "delete - ok");
    }

    /**
     * Hands each camera frame to the worker; without a running worker the frame is dropped.
     */
    @Override
    public void onCameraVideoSource(
                                    byte[]    data, // in : Image Data
                                    VideoInfo info  // in : Video Information
                                   ) {
        MyLog.d(localLOGD, this, "onCameraVideoSource");
        if ( mImageThread != null ) {
            mImageThread.pushImageData(data, info);
        }
    }

    /**
     * Receives encoder output and hands the same array to each H.264 listener, newest first, with
     * the worker's current frame info. Data flagged as SPS and PPS also has that info saved for
     * listeners that join later. Without a running worker the output is dropped.
     */
    @Override
    public void onTransferNV21ToH264(
                                     byte[]  data,             // in : Image Data
                                     boolean isSPSAndPPSData   // in : It's SPS and PPS Data
                                    ) {

        MyLog.d(localLOGD, this, "onTransferNV21ToH264");

        if ( mImageThread == null ) {
            return;
        }

        try {

            // The lock is reentrant, so output delivered during transfer on the worker thread,
            // which already holds it, does not block; output from another thread waits until the
            // worker releases it.
            synchronized(this) {

                int i;
                ListenerInfo listenerInfo;

                for ( i = mListenerInfosList.size() - 1; i >= 0; i-- ) {

                    listenerInfo = mListenerInfosList.get(i);

                    if ( listenerInfo != null && listenerInfo.mType == VIDEO_TYPE_H264 ) {
                        listenerInfo.mListener.onCameraVideoTransform(data, mImageThread.getVideoInfo());
                    }
                }
            }

            if ( isSPSAndPPSData ) { // SPS and PPS Data
                // Stored by reference, as getVideoInfo returns the worker's own object.
                mSPSAndPPSVideoInfo = mImageThread.getVideoInfo();
            }

        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Reached as the encoder's failure callback and from startH264Transfer when the encoder cannot
     * be created or started. Each H.264 listener is removed and told the stream is finished, then
     * the encoder is stopped and dropped, so the next H.264 add builds a new one. Example: with
     * JPEG, H.264 and H.264 entries, both H.264 entries go and the JPEG listener keeps getting
     * frames.
     */
    @Override
    public void onTransferNV21ToH264Failed() {

        MyLog.d(localLOGD, this, "onTransferNV21ToH264Failed");

        synchronized ( this ) {

            int i;
            ListenerInfo listenerInfo;

            // Walking backward keeps the indices still to be visited valid after a removal.
            for ( i = mListenerInfosList.size() - 1; i >= 0; i-- ) {

                listenerInfo = mListenerInfosList.get(i);

                if ( listenerInfo != null && listenerInfo.mType == VIDEO_TYPE_H264 ) {
                    mListenerInfosList.remove(i);
                    listenerInfo.mListener.onCameraVideoTransformFinished();
                }
            }

            // The stop branch never calls back here, so this call ends the chain begun by a
            // failing start.
            startH264Transfer(false); // stop

            // With no listener left, the camera and the worker stop as in delete, so the next add
            // starts them afresh.
            if ( mListenerInfosList.size() == 0 ) {
                if ( mCameraVideoSource != null ) {
                    mCameraVideoSource.stop(mContext); // To Stop Camera
                }
                if ( mImageThread != null ) {
                    mImageThread.enableUserAbort();
                    mImageThread = null;
                }
            }
        }
    }

    /**
     * Starts the encoder when asked to start and exactly one H.264 entry exists, or stops it when
     * asked to stop and none is left; other counts change nothing, so a start with two H.264
     * listeners does nothing. Callers hold this object's lock while it walks the list.
     */
    private void checkH264VideoFormat(boolean start) {

        MyLog.d(localLOGD, this, "checkH264VideoFormat");

        int i = 0;

        for ( ListenerInfo listenerInfo : mListenerInfosList ) {
            if ( listenerInfo.mType == VIDEO_TYPE_H264 ) {
                i++;
            }
        }

        if ( start ) {
            if ( i == 1 ) {
                startH264Transfer(true); // start
            }
        } else {
            if ( i == 0 ) {
                startH264Transfer(false); // stop
            }
        }
    }

    /**
     * Creates and starts the encoder when start is true and none exists, or stops and drops it
     * when start is false and one exists; otherwise it returns at once. The size comes from the
     * preview size, with sides swapped when the screen is at 90 or 270 degrees, the same cases in
     * which rotateImage swaps a frame's sides. Example: a 640 × 480 preview at Surface.ROTATION_90
     * gives a 480 × 640 encoder.
     */
    private void startH264Transfer(boolean start) {

        MyLog.d(localLOGD, this, "startH264Transfer: start=" + start);

        if ( start ) {

            try {

                if ( mTransferNV21ToH264 != null ) {
                    return;
                }

                int cameraId = mCameraController.getCurrentCameraId(); // Camera ID
                MySize imageSize = mCameraController.getPreviewSize(); // Image with/height
                int screenRotation = mCameraController.getRotation(); // Screen Rotation

                int width;
                int height;

                if ( screenRotation == Surface.ROTATION_90 || screenRotation == Surface.ROTATION_270 ) {

                    width  = imageSize.mHeight;
                    height = imageSize.mWidth;

                } else {

                    width  = imageSize.mWidth;
                    height = imageSize.mHeight;
                }

                // Stored before startAvcEncoder runs, so the failure path, which runs the stop
                // branch, can stop and clear this encoder.
                mTransferNV21ToH264 = new TransferNV21ToH264(this);
                mTransferNV21ToH264.setVideoInfo(cameraId, width, height, mVideoFrameRate, mVideoBitRate);
                // An encoder that cannot start ends the H.264 listeners at once, as a failure while
                // encoding does, not only when the next frame finds no encoder.
                if ( !mTransferNV21ToH264.startAvcEncoder() ) // Start AVC Encoder
                    onTransferNV21ToH264Failed();

            } catch ( Exception e ) {
                e.printStackTrace();
                // The H.264 listeners are finished and the half-made encoder dropped, as on a
                // failure while encoding.
                onTransferNV21ToH264Failed();
            }

        } else {

            try {

                if ( mTransferNV21ToH264 == null ) {
                    return;
                }

                mTransferNV21ToH264.stopAvcEncoder(); // Stop AVC Encoder
                mTransferNV21ToH264 = null;

            } catch ( Exception e ) {
                e.printStackTrace();
                // Cleared also when stopping failed partway, so a later start makes a new encoder.
                mTransferNV21ToH264 = null;
            }
        }
    }

	/**
	 * Receives JPEG images or H.264 output, depending on the type given to add, and a finished
	 * call from release or, for H.264 listeners, when the encoder fails.
	 */
	public static interface OnCameraVideoTransformListener {
		public void onCameraVideoTransform(
		                                   byte[]    data, // in : Video Data
		                                   VideoInfo info  // in : Video Information
		                                  );
        public void onCameraVideoTransformFinished();
	}

	/**
	 * Inner, non-static class, so each instance also keeps a reference to the CameraVideoTransform
	 * that created it.
	 */
	public class ListenerInfo {

		public int                           mType     = 0;
		public OnCameraVideoTransformListener mListener = null;

		public ListenerInfo(
				            int                           type,     // in : Video Type
				            OnCameraVideoTransformListener listener // in : Listener
				           ) {
			super();
			mType     = type;
			mListener = listener;
		}
	}

    /**
     * Worker thread with a one-frame slot: pushImageData fills it and wakes the thread, and run
     * reorients the frame, produces each requested output under the transform's lock, then empties
     * the slot. A frame offered while the slot is still full is dropped rather than queued.
     */
    private static class ImageThread extends BaseThread {

        private CameraVideoTransform mCameraVideoTransform = null;
        private int                  mScreenRotation;
        /**
         * The slot: non-null from pushImageData until run finishes with that frame.
         */
        private byte[]               mImageData = null;
        /**
         * Info of the frame in the slot; rotateImage edits it in place, and run clears it after
         * each frame.
         */
        private VideoInfo            mInfo      = null;

        public ImageThread() {
            super();
            MyLog.d(localLOGD, this, "ImageThread");
        }

        /**
         * Returns null without a transform; otherwise a started daemon thread, so it does not hold
         * up JVM exit, waiting for its first frame.
         */
        public static ImageThread build(CameraVideoTransform cameraVideoTransform) {

            MyLog.d(localLOGD, null, "build");

            if ( cameraVideoTransform == null ) {
                return null;
            }

            ImageThread imageThread = new ImageThread();

            imageThread.mCameraVideoTransform = cameraVideoTransform;
            imageThread.mScreenRotation       = ScreenFunc.getScreenRotation(cameraVideoTransform.mContext);

            imageThread.setDaemon(true);
            imageThread.start(); // Start Thread

            return imageThread;
        }

        @Override
        public void waitToFinishBefore() {
            // nothing to do
        }

        @Override
        public void waitToFinishAfter() {
            // nothing to do
        }

        @Override
        public void enableUserAbortBefore() {
            // nothing to do
        }

        @Override
        public void enableUserAbortAfter() {
            // nothing to do
        }

        /**
         * Read without locking; after run clears the slot this returns null. onTransferNV21ToH264
         * passes the result to listeners.
         */
        public VideoInfo getVideoInfo() {
            MyLog.d(localLOGD, null, "getVideoInfo");
            return mInfo;
        }

        /**
         * run holds this monitor except while waiting, so a call made while the worker is busy
         * blocks until it waits again. A frame is refused after abort or interrupt, when empty or
         * without info, and when an earlier frame still fills the slot, as when two frames arrive
         * before the worker wakes.
         */
        public synchronized void pushImageData(byte[] data, VideoInfo info) {

            MyLog.d(localLOGD, this, "pushImageData");

            if ( isInterrupted() || isUserAborted() ) {
                return;
            }

            if ( data == null || data.length <= 0 || info == null ) {
                return;
            }

            if ( mImageData != null ) {
                return;
            }

            try {

                // A private copy, so the worker's frame is unaffected by anything the caller later
                // does with its array.
                mImageData = new byte[data.length];
                System.arraycopy(data, 0, mImageData, 0, data.length); // Deep Copy

                mInfo = info;

                // The worker can resume only after this method returns and releases the monitor.
                this.notify(); // Resume Thread

            } catch ( OutOfMemoryError e ) {

                e.printStackTrace();

                // On allocation failure the slot is emptied and this frame skipped; the worker
                // keeps waiting.
                mImageData = null;
                mInfo      = null;

            } catch ( Exception e ) {

                e.printStackTrace();

                mImageData = null;
                mInfo      = null;
            }
        }

        /**
         * Reorients the frame in the slot by its rotation, camera facing and the clockwise
         * setting, replacing mImageData and marking the info as rotation 0. Cases that need no
         * change, and unknown rotations, leave both untouched. Example: a back-camera 640 × 480
         * frame at ROTATION_90 is rotated, and its info becomes 480 × 640 at rotation 0.
         */
        private void rotateImage() {

            try {

                MyLog.d(localLOGD, this, "rotateImage");

                byte[] data = null;
                int    mode = 0;

                // Rotation mode passed to RotateNV21: 0, -1, -2, -3
                switch ( mInfo.mRotation ) { // Orientation
                    case Surface.ROTATION_0:
                        mode = RotateNV21.ROTATE_DEGREE_0;
                        break;
                    case Surface.ROTATION_90:
                        mode = RotateNV21.ROTATE_DEGREE_90;
                        break;
                    case Surface.ROTATION_180:
                        mode = RotateNV21.ROTATE_DEGREE_180;
                        break;
                    case Surface.ROTATION_270:
                        mode = RotateNV21.ROTATE_DEGREE_270;
                        break;
                    default:
                        return;
                }

                if ( mInfo.mFacing == Camera.CameraInfo.CAMERA_FACING_BACK ) { // Back Camera

                    switch ( mode ) {
                        case RotateNV21.ROTATE_DEGREE_90:
                        case RotateNV21.ROTATE_DEGREE_270:

                            if ( mode == RotateNV21.ROTATE_DEGREE_90 || mCameraVideoTransform.mClockwise ) {
                                data = RotateNV21.rotate(mImageData, mInfo.mWidth, mInfo.mHeight, mode);
                            } else {
                                // A 90-degree turn swaps the frame's sides, so invert receives
                                // height as width.
                                data = RotateNV21.invert(RotateNV21.rotate(mImageData, mInfo.mWidth, mInfo.mHeight, RotateNV21.ROTATE_DEGREE_90), mInfo.mHeight, mInfo.mWidth);
                            }

                            break;

                        case RotateNV21.ROTATE_DEGREE_180:
                            data = RotateNV21.invert(mImageData, mInfo.mWidth, mInfo.mHeight);
                            break;
                    }

                } else { // Front Camera

                    // At 270 the front camera reuses the 90-degree turn, differing only in when
                    // invert runs; at 0 and 180 nothing is rotated, so 0 clockwise is inverted
                    // while 0 counterclockwise stays as it is.
                    switch ( mode ) {
                        case RotateNV21.ROTATE_DEGREE_90:
                            data = RotateNV21.rotate(mImageData, mInfo.mWidth, mInfo.mHeight, mode);
                            if ( !mCameraVideoTransform.mClockwise ) {
                                data = RotateNV21.invert(data, mInfo.mHeight, mInfo.mWidth);
                            }
                            break;
                        case RotateNV21.ROTATE_DEGREE_270:
                            data = RotateNV21.rotate(mImageData, mInfo.mWidth, mInfo.mHeight, RotateNV21.ROTATE_DEGREE_90);
                            if ( mCameraVideoTransform.mClockwise ) {
                                data = RotateNV21.invert(data, mInfo.mHeight, mInfo.mWidth);
                            }
                            break;
                        case RotateNV21.ROTATE_DEGREE_0:
                            if ( mCameraVideoTransform.mClockwise ) {
                                data = RotateNV21.invert(mImageData, mInfo.mWidth, mInfo.mHeight);
                            }
                            break;
                        case RotateNV21.ROTATE_DEGREE_180:
                            if ( !mCameraVideoTransform.mClockwise ) {
                                data = RotateNV21.invert(mImageData, mInfo.mWidth, mInfo.mHeight);
                            }
                            break;
                    }
                }

                // Null means no case changed the frame, as with the back camera at 0 or the front
                // camera at 180 in clockwise mode, so the info keeps its rotation.
                if ( data == null ) { // Have no Rotation Data
                    return;
                }

                // Sides are swapped only for quarter turns, matching the data built above: 640 ×
                // 480 becomes 480 × 640.
                if ( mInfo.mRotation == Surface.ROTATION_90 || mInfo.mRotation == Surface.ROTATION_270 ) {
                    int width = mInfo.mWidth;
                    mInfo.mWidth  = mInfo.mHeight;
                    mInfo.mHeight = width;
                }

                mImageData    = data;
                // JPEG listeners receive this edited info with the frame.
                mInfo.mRotation = Surface.ROTATION_0;

            } catch ( Exception e ) {
                // A failure leaves the original frame and info in place, since both are replaced
                // only at the end.
                e.printStackTrace();
            }
        }

        /**
         * Linear scan returning true on the first matching entry; callers hold the transform's
         * lock, as run does.
         */
        private boolean hasVideoType(int type) {

            MyLog.d(localLOGD, this, "hasVideoType: type=" + type);

            int i;
            int size = mCameraVideoTransform.mListenerInfosList.size();
            ListenerInfo listenerInfo;

            for ( i = 0; i < size; i++ ) {

                listenerInfo = mCameraVideoTransform.mListenerInfosList.get(i);

                if ( listenerInfo != null && listenerInfo.mType == type ) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Encodes the slot's frame to JPEG with its current width, height and image format, then
         * gives the one resulting array to every JPEG listener in registration order. A null
         * result sends nothing.
         */
        private void transferToJpeg(byte[] data) {

            try {

                MyLog.d(localLOGD, this, "transferToJpeg");

                data = TransferNV21ToJpeg.transfer(mCameraVideoTransform.getContext(), mImageData, mInfo.mWidth, mInfo.mHeight, mInfo.mImageFormat);

                if ( data == null ) {
                    return;
                }

                int i;
                int size = mCameraVideoTransform.mListenerInfosList.size();
                ListenerInfo listenerInfo;

                for ( i = 0; i < size; i++ ) {

                    listenerInfo = mCameraVideoTransform.mListenerInfosList.get(i);

                    if ( listenerInfo != null && listenerInfo.mType == VIDEO_TYPE_JPEG && listenerInfo.mListener != null ) {
                        listenerInfo.mListener.onCameraVideoTransform(data, mInfo);
                    }
                }

            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        /**
         * Feeds the frame to the encoder if one exists; encoded output does not return here but
         * through onTransferNV21ToH264.
         */
        private void transferToH264(byte[] data) {

            try {

                MyLog.d(localLOGD, this, "transferToH264");

                if ( mCameraVideoTransform.mTransferNV21ToH264 != null ) {
                    mCameraVideoTransform.mTransferNV21ToH264.transfer(data);
                }

            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        /**
         * Holds the thread's own monitor for the whole loop, releasing it only inside wait, which
         * is how pushImageData hands over frames. Each pass reorients the frame, produces JPEG and
         * then H.264 for the types that have listeners, and empties the slot. The loop ends on
         * interrupt, user abort or an InterruptedException during wait.
         */
        @Override
        public synchronized void run() {

            try {

                MyLog.d(localLOGD, this, "Image Thread Started");

                while ( !isInterrupted() && !isUserAborted() ) {

                    if ( mImageData == null ) {
                        try {
                            this.wait();
                        } catch ( InterruptedException e ) {
                            e.printStackTrace();
                            break;
                        }
                    }

                    // Reorienting first gives JPEG listeners and the encoder the same reoriented
                    // frame.
                    rotateImage();

                    // Taken so add, delete and the failure handler cannot change the list or the
                    // encoder while this frame is delivered; the lock order is the thread's
                    // monitor, then the transform's.
                    synchronized( mCameraVideoTransform ) {

                        if ( mCameraVideoTransform.mListenerInfosList.size() > 0 ) {

                            int i;

                            for ( i = 0; i < VIDEO_TYPE_COUNT; i++ ) {

                                if ( !hasVideoType(i) ) {
                                    continue;
                                }

                                switch ( i ) {

                                    case VIDEO_TYPE_JPEG:
                                        transferToJpeg(mImageData);
                                        break;

                                    case VIDEO_TYPE_H264:
                                        transferToH264(mImageData);
                                        break;
                                }
                            }
                        }

                    }

                    // Emptying the slot lets pushImageData accept the next frame once this thread
                    // waits again.
                    mImageData = null;
                    mInfo      = null;
                }

                MyLog.d(localLOGD, this, "Image Thread Stopped");

            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }
}
