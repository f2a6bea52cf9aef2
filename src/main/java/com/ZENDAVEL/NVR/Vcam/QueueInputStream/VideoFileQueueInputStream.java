/*
 * Serves frames read from a recording as the multipart video stream. The constructor builds a
 * FileStreamFrameThread for the recording and time range, starts it as a daemon, and gets its
 * frames back through the listener callbacks, which queue them for readers. When the thread
 * reports it has finished, the stream is set to close once its queue is empty, and close() asks
 * the thread to abort. The MIME type and transform type both depend on the recording's streaming
 * type.
 */
package com.ZENDAVEL.NVR.Vcam.QueueInputStream;

import com.ZENDAVEL.NVR.Vcam.EdgeRecording.RecordingFile;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.RecordingInfo;
import com.ZENDAVEL.NVR.Vcam.Thread.FileStreamFrameThread;
import com.ZENDAVEL.NVR.Vcam.Transform.CameraVideoTransform;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;

public class VideoFileQueueInputStream extends VideoQueueInputStream implements FileStreamFrameThread.OnFileStreamFrameThreadListener {
	
	private static final boolean localLOGD = false;

	private static final int MAX_QUEUE_SIZE = 15;
	
	private FileStreamFrameThread	mFileStreamFrameThread	= null;
	private int						mStreamType;
	
	public VideoFileQueueInputStream(RecordingInfo info, long startTime, long endTime) {
		// Passing null means the parent registers with no camera transform and skips its
		// getVideoTransformType call, so frames reach this stream only from the file thread.
		super(null);
		MyLog.d(localLOGD, this, "VideoFileQueueInputStream");
		mFileStreamFrameThread = FileStreamFrameThread.build(info, startTime, endTime, true, this);
		// When build returns null no thread runs, nothing is ever queued, and mStreamType keeps
		// its int default of 0.
		if (mFileStreamFrameThread == null)
			return;
		// As a daemon, the reader thread does not keep the process alive on its own.
		mFileStreamFrameThread.setDaemon(true);
		mFileStreamFrameThread.start();
		mStreamType = info.mVideoFileInfo.mStreamingType;
	}

	@Override
	public int getVideoTransformType() {
		MyLog.d(localLOGD, this, "getVideoTransformType: StreamType=" + String.valueOf(mStreamType));
		// Stream type 0 is MJPEG; any other type is transformed as H.264
		return mStreamType != RecordingFile.STREAMING_TYPE_MJPEG ? CameraVideoTransform.VIDEO_TYPE_H264 : CameraVideoTransform.VIDEO_TYPE_JPEG;
	}

	@Override
	public String getMimeType() {
		MyLog.d(localLOGD, this, "getMimeType: StreamType=" + String.valueOf(mStreamType));
		return mStreamType == RecordingFile.STREAMING_TYPE_MJPEG ? "image/jpeg" : "video/avc";
	}
	
	@Override
	protected int maxQueueSize() {
		MyLog.d(localLOGD, this, "maxQueueSize: " + String.valueOf(MAX_QUEUE_SIZE));
		return MAX_QUEUE_SIZE;
	}
	
	@Override
	public void onFileStreamFrameThreadFrame(byte[] videoFrameBuffer, Object argObject) {
		MyLog.d(localLOGD, this, "onFileStreamFrameThreadFrame");
		// File frames go through pushToQueueNotDropped, not through the pop-then-push path the
		// parent uses for camera frames.
		pushToQueueNotDropped(videoFrameBuffer, argObject);
	}

	@Override
	public void onFileStreamFrameThreadFinished() {
		MyLog.d(localLOGD, this, "onFileStreamFrameThreadFinished");
		// This differs from the parent's onCameraVideoTransformFinished, which calls close() at
		// once: here the end of the file is handed to enableCloseWhenQueueIsEmpty.
		enableCloseWhenQueueIsEmpty();
	}
	
	@Override
	public void close() throws IOException {
		super.close();
		MyLog.d(localLOGD, this, "close");
		// The parent close runs first, then the file thread is asked to abort if one was built.
		if (mFileStreamFrameThread != null)
			mFileStreamFrameThread.enableUserAbort();
	}
	
}
