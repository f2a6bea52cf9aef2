/*
 * Runs one reader thread at a time. start() replaces any running thread, and that thread opens an
 * AudioRecord on the microphone and loops on blocking reads, passing each non-empty chunk with a
 * new AudioInfo to the listener on the reader thread. stop() only flags the thread and stops the
 * recorder so a blocked read returns; the thread then releases the AudioRecord itself. start and
 * stop are synchronized, so mRecordThread is never swapped by two callers at once.
 */
package com.ZENDAVEL.NVR.Vcam.Source;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ZENDAVEL.NVR.Vcam.StreamingInfo.AudioInfo;
import com.ZENDAVEL.common.Log.MyLog;
import com.ZENDAVEL.common.Thread.BaseThread;

/**
 * Records the microphone as 8000 Hz mono 16-bit little-endian PCM and hands each chunk to one
 * listener, on a reader thread of its own.
 */
public class CameraAudioSource {
	private static final boolean localLOGD = false;

	/**
	 * These settings are used both to size the buffer and to open the AudioRecord, and they are
	 * copied into every AudioInfo.
	 */
	private static final int SAMPLE_RATE = 8000;
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	private static final int CHANNEL_NUMBERS = 1;
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

	public interface OnCameraAudioSourceListener {
		void onCameraAudioSource(byte[] audioData, int audioLen, AudioInfo audioInfo);
	}

	/**
	 * Null when not recording. stop() drops the reference without joining, so an old thread may
	 * still be releasing its recorder after a new start.
	 */
	private RecordThread mRecordThread = null;

	public CameraAudioSource() {
		MyLog.d(localLOGD, this, "CameraAudioSource");
	}

	public int getSampleRate() {
		return SAMPLE_RATE;
	}

	public int getChannelNumbers() {
		return CHANNEL_NUMBERS;
	}

	/**
	 * Starts recording for listener; a recording already running is stopped first.
	 */
	public synchronized void start(OnCameraAudioSourceListener listener) {
		MyLog.d(localLOGD, this, "start");
		// Stopping first ensures that at most one reader thread started here is ever referenced.
		stop();
		// The AudioRecord is created here, on the caller's thread, inside the thread's
		// constructor.
		mRecordThread = new RecordThread(listener);
		// As a daemon, the reader thread does not keep the process's JVM from exiting.
		mRecordThread.setDaemon(true);
		mRecordThread.start();
	}

	/**
	 * Stops the recording without waiting: the reader thread releases the AudioRecord as it ends.
	 * Does nothing when not recording.
	 */
	public synchronized void stop() {
		MyLog.d(localLOGD, this, "stop");
		if (mRecordThread != null) {
			mRecordThread.enableUserAbort();
			mRecordThread = null;
		}
	}

	private static class RecordThread extends BaseThread {
		private final OnCameraAudioSourceListener mListener;
		private final int mBufferSize;
		// Locked around stop and release, which the aborting thread and this thread may call at
		// the same time.
		private final AudioRecord mAudioRecord;

		public RecordThread(OnCameraAudioSourceListener listener) {
			mListener = listener;
			// The minimum buffer size for these settings also sizes each read chunk.
			mBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, mBufferSize);
		}

		@Override
		public void run() {
			MyLog.d(localLOGD, this, "run");
			try {
				// Fails, for example, without the RECORD_AUDIO permission.
				if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					MyLog.d(localLOGD, this, "AudioRecord not initialized");
					return;
				}
				mAudioRecord.startRecording();

				// The buffer is reused: the listener copies what it keeps.
				byte[] buffer = new byte[mBufferSize];
				// Either an interrupt or a user abort ends the loop, at the latest once the
				// current read returns.
				while (!isInterrupted() && !isUserAborted()) {
					int len = mAudioRecord.read(buffer, 0, buffer.length);
					// A negative value is an error, e.g. the microphone is held by another app.
					if (len < 0) {
						break;
					}
					// Zero-length reads are skipped, so the listener only ever sees len > 0.
					if (len > 0) {
						// A new AudioInfo per chunk, so a listener may keep or change it without
						// affecting later chunks.
						AudioInfo audioInfo = new AudioInfo(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
						audioInfo.mTimestamp = System.currentTimeMillis();
						mListener.onCameraAudioSource(buffer, len, audioInfo);
					}
				}
			} finally {
				// Released in finally, so the recorder is freed on normal end, on the
				// not-initialized return and on an exception from the listener.
				synchronized (mAudioRecord) {
					mAudioRecord.release();
				}
				MyLog.d(localLOGD, this, "run - stop");
			}
		}

		@Override
		public void enableUserAbortBefore() {
		}

		/**
		 * Stops the recording so that a blocked read returns.
		 */
		@Override
		public void enableUserAbortAfter() {
			synchronized (mAudioRecord) {
				// The state check skips stop() on a recorder that never initialized. The lock
				// keeps this from running during the release in run().
				if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					mAudioRecord.stop();
				}
			}
		}

		@Override
		public void waitToFinishBefore() {
		}

		@Override
		public void waitToFinishAfter() {
		}
	}
}
