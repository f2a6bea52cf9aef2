/*
 * Streams the recorded video or audio frames whose timestamps fall inside [mStartTime, mEndTime]
 * to a listener, on its own thread. build validates the arguments and fills the fields, and run
 * walks the chosen file list, picking files whose time span overlaps the range. For each such
 * file, getVideoFrame or getAudioFrame reads or skips the 16-byte header, then the matching
 * retrieve method walks the frame records. The header of the first file read is cached and reused
 * for all later files. Frames go out through onFileStreamFrameThreadFrame, and
 * onFileStreamFrameThreadFinished follows once the walk ends, unless the listener was cleared by
 * an abort or wait request.
 */
package com.ZENDAVEL.NVR.Vcam.Thread;

import android.media.AudioFormat;

import com.ZENDAVEL.NVR.Vcam.EdgeRecording.RecordingFile;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.AudioFileInfo;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.AudioInfo;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.FileInfo;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.FileTimeInfo;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.RecordingInfo;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.VideoFileInfo;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.VideoInfo;
import com.ZENDAVEL.common.Log.MyLog;
import com.ZENDAVEL.common.Thread.BaseThread;

import java.util.List;

public class FileStreamFrameThread extends BaseThread {
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////// static variable //////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private final static boolean localLOGD = false;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////// Interface, Class, Exception /////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public interface OnFileStreamFrameThreadListener {
		// From file stream frame
		public void onFileStreamFrameThreadFrame(byte[] a_bFrameData, Object p_oData);
		
		// From file stream frame finished
		public void onFileStreamFrameThreadFinished();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////// local variable /////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private RecordingInfo mRecordingInfo = null;
	/**
	 * Inclusive range bounds, in the same units as the file names' times and the frame timestamps;
	 * build rejects start > end but allows them to be equal.
	 */
	private long mStartTime = 0;
	private long mEndTime = 0;
	/**
	 * Chooses both the file list run walks and the record layout parsed: true for video, false for
	 * audio.
	 */
	private boolean mVideoFrame = false;
	/**
	 * Volatile because another thread clears it in enableUserAbortBefore and waitToFinishBefore;
	 * readers copy it to a local before the null check so it cannot turn null between the check
	 * and the call.
	 */
	private volatile OnFileStreamFrameThreadListener mListener = null;
	/**
	 * Stays null until the first video file's header is read, and is then reused for every later
	 * file in the same run.
	 */
	private VideoFileInfo mVideoFileInfo = null;
	/**
	 * While false, the next video frame is delivered whatever its timestamp; the first delivered
	 * frame sets it, and an MJPEG header sets it straight away.
	 */
	private boolean mSPSAndPPSFrameGot = false;
	private AudioFileInfo mAudioFileInfo = null;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////// local constructor ////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public FileStreamFrameThread () {
		MyLog.d(localLOGD, this, "StreamFrameThread");
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////// override method //////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void run () {
		MyLog.d(localLOGD, this, "run");
		
		List<FileInfo> fileInfoList = null;
		
		if ( mVideoFrame ) {
			fileInfoList = mRecordingInfo.mFileInfoForVideoList;
		} else {
			fileInfoList = mRecordingInfo.mFileInfoForAudioList;
		}

		// Checked before each file, so an abort or interrupt stops the walk at the next file
		// boundary; the retrieve loops check the same flags per frame.
		for ( int i = 0 ; ( ! isInterrupted() ) && ( ! isUserAborted () ) && ( i < fileInfoList.size() ) ; i++ ) {
			FileInfo fileInfo = fileInfoList.get(i);
			if ( fileInfo != null ) {
				FileTimeInfo fileTimeInfo = FileTimeInfo.build(fileInfo.mFile.getName());
				if ( fileTimeInfo != null ) {
					// The list is treated as ordered by start time: once a file starts after the
					// range, no later entry is examined.
					if ( fileTimeInfo.mStartTime > mEndTime ) {
						break;
					}
					// Overlap test: for range 100..200, a file spanning 150..250 is read, while
					// one spanning 50..100 is skipped because its end must be strictly greater
					// than mStartTime.
					if ( ( fileTimeInfo.mStartTime <= mEndTime ) && ( fileTimeInfo.mEndTime > mStartTime ) ) {
						// The file is locked for the whole time its frames are read and unlocked
						// after the RecordingFile is closed.
						fileInfo.lockFile(true);
						
						RecordingFile recordingFile = RecordingFile.build( fileInfo.mFile, true, false );
						if ( recordingFile != null ) {
							if ( mVideoFrame ) {
								getVideoFrame(recordingFile);
							} else {
								getAudioFrame(recordingFile);
							}
							
							recordingFile.close();
						}
						
						fileInfo.lockFile(false);						
					}
				}
			}
		}
		
		// The finish notice is sent even after an abort, as long as the listener was not cleared
		// first.
		OnFileStreamFrameThreadListener listener = mListener;
		if ( listener != null ) {
			listener.onFileStreamFrameThreadFinished();
		}
		
		MyLog.d(localLOGD, this, "run - stop");
	}
	
	@Override
	public void enableUserAbortBefore() {
		// Clearing the listener stops any further frame or finish callbacks from reaching the
		// caller once it asks the thread to stop.
		if ( mListener != null ) {
			mListener = null;
		}
	}
	
	@Override
	public void enableUserAbortAfter() {
		
	}
	
	@Override
	public void waitToFinishBefore() {
		if ( mListener != null ) {
			mListener = null;
		}
	}
	
	@Override
	public void waitToFinishAfter() {
		
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////// process method /////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static FileStreamFrameThread build ( RecordingInfo a_RecordingInfo, long a_lStartTime, long a_lEndTime, boolean a_bVideoFrame, OnFileStreamFrameThreadListener a_Listener ) {
		MyLog.d(localLOGD, null, "build");
		
		// Returns null instead of a thread when the recording is missing, the range is reversed or
		// there is no listener.
		if ( ( a_RecordingInfo == null ) || ( a_lStartTime > a_lEndTime ) || ( a_Listener == null ) ) {
			return null;
		}
		
		FileStreamFrameThread fileStreamFrame = new FileStreamFrameThread();
		fileStreamFrame.mRecordingInfo = a_RecordingInfo;
		fileStreamFrame.mStartTime = a_lStartTime;
		fileStreamFrame.mEndTime = a_lEndTime;
		fileStreamFrame.mVideoFrame = a_bVideoFrame;
		fileStreamFrame.mListener = a_Listener;
		
		return fileStreamFrame;
	}
	
	private void getVideoFrame ( RecordingFile a_RecordingFile ) {
		int nStreamingType = 0;
		int nWidth = 0;
		int nHeight = 0;
		int nRotation = 0;
		
		MyLog.d(localLOGD, this, "getVideoFrame");
		// Later files reuse the first file's width, height, rotation and streaming type, so all
		// files in the list are taken to share one format.
		if ( mVideoFileInfo != null ) {
			// Header already read: skip the 16-byte file header
			a_RecordingFile.setFilePointer( RecordingFile.MOVE_METHOD_FILE_BEGIN, 0x10 );
		} else {
			mVideoFileInfo = new VideoFileInfo();
			
			nStreamingType = a_RecordingFile.readInt();
			mVideoFileInfo.mStreamingType = nStreamingType;
			
			nWidth = a_RecordingFile.readInt();
			mVideoFileInfo.mWidth = nWidth;
			
			nHeight = a_RecordingFile.readInt();
			mVideoFileInfo.mHeight = nHeight;
			
			nRotation = a_RecordingFile.readInt();
			mVideoFileInfo.mRotation = nRotation;
			
			if ( ! mSPSAndPPSFrameGot ) {
				// MJPEG streams need no leading frame delivered out of range, so range filtering
				// applies from their first frame.
				if ( mVideoFileInfo.mStreamingType == RecordingFile.STREAMING_TYPE_MJPEG ) {
					mSPSAndPPSFrameGot = true;
				}
			}
		}
		
		retrieveVideoFrame(a_RecordingFile);
	}
	
	private void retrieveVideoFrame ( RecordingFile a_RecordingFile ) {
		boolean bIndependentFrame = false;
		double dLatitude = 0;
		double dLongitude = 0;
		double dAltitude = 0;
		long lTimestamp = 0;
		long lFrameSize = 0;
		byte[] baFrameData = null;
		VideoInfo videoInfo = null;
		
		MyLog.d(localLOGD, this, "retrieveVideoFrame");
		MyLog.d(localLOGD, this, "retrieveVideoFrame: start");
		MyLog.d(localLOGD, this, "mStartTime=" + mStartTime);
		MyLog.d(localLOGD, this, "mEndTime=" + mEndTime);
		MyLog.d(localLOGD, this, "FileName=" + a_RecordingFile.getFile().getName());
		
		while ( ( ! isInterrupted() ) && ( ! isUserAborted() ) ) {
			MyLog.d(localLOGD, this, "recordingFile.getFileSize()=" + a_RecordingFile.getFileSize());
			MyLog.d(localLOGD, this, "recordingFile.getFilePointer()=" + a_RecordingFile.getFilePointer());
			// Ends the walk of this file when the pointer reaches the file size; run then moves to
			// the next file.
			if ( a_RecordingFile.getFileSize() <= a_RecordingFile.getFilePointer() ) {
				break;
			}
			
			// Each record is a key-frame flag, then altitude, latitude and longitude only for key
			// frames, then a timestamp, a frame size and the frame bytes.
			bIndependentFrame = a_RecordingFile.readBoolean();
			if ( ! bIndependentFrame ) {
				dLatitude = 0;
				dLongitude = 0;
				dAltitude = 0;
			} else {
				dAltitude = a_RecordingFile.readDouble();
				dLatitude = a_RecordingFile.readDouble();
				dLongitude = a_RecordingFile.readDouble();
			}
			
			lTimestamp = a_RecordingFile.readLong();
			MyLog.d(localLOGD, this, "timestamp=" + lTimestamp);
			
			lFrameSize = a_RecordingFile.readLong();
			
			// Records are taken to be in timestamp order, so the first one after the range ends
			// this file.
			if ( ( mSPSAndPPSFrameGot ) && ( lTimestamp > mEndTime ) ) {
				break;
			}

			if ( ( mSPSAndPPSFrameGot ) && ( lTimestamp < mStartTime ) ) {
				// Skips the frame bytes relative to the current position so the next read lands on
				// the next record's flag.
				a_RecordingFile.setFilePointer( RecordingFile.MOVE_METHOD_FILE_CURRENT, (int)lFrameSize );
				continue;
			}
			
			// Set here so only the first frame of the run can bypass the range checks above.
			mSPSAndPPSFrameGot = true;

			// The stored size is a long but the buffer is sized as an int.
			baFrameData = new byte[(int)lFrameSize];
			a_RecordingFile.read(baFrameData);
			
			// The header keeps degrees; VideoInfo takes the Surface.ROTATION_* index.
			videoInfo = new VideoInfo( 0,
				mVideoFileInfo.mWidth, mVideoFileInfo.mHeight,
				0, mVideoFileInfo.mRotation / 90, bIndependentFrame, dLatitude, dLongitude, dAltitude);
			// A rotation of 270 degrees in the header becomes index 3.
			videoInfo.mTimestamp = lTimestamp;
			
			// A fresh VideoInfo and buffer are made per frame, so the listener may keep both.
			OnFileStreamFrameThreadListener listener = mListener;
			if ( listener != null ) {
				listener.onFileStreamFrameThreadFrame( baFrameData, videoInfo );
			}
		}
		MyLog.d(localLOGD, this, "retrieveVideoFrame: end");
	}
	
	private void getAudioFrame ( RecordingFile a_RecordingFile ) {
		MyLog.d(localLOGD, this, "getAudioFrame");
		
		// As with video, later audio files reuse the first file's header values.
		if ( mAudioFileInfo != null ) {
			// Header already read: skip the 16-byte file header
			a_RecordingFile.setFilePointer( RecordingFile.MOVE_METHOD_FILE_BEGIN, 0x10 );
		} else {
			mAudioFileInfo = new AudioFileInfo();
			
			mAudioFileInfo.mStreamingType = a_RecordingFile.readInt();
			mAudioFileInfo.mSampleRate = a_RecordingFile.readInt();
			mAudioFileInfo.mBitPerSample = a_RecordingFile.readInt();
			mAudioFileInfo.mChannelCount = a_RecordingFile.readInt();
		}

		retrieveAudioFrame(a_RecordingFile);
	}
	
	private void retrieveAudioFrame ( RecordingFile a_RecordingFile ) {
		long lTimestamp = 0;
		long lFrameSize = 0;
		byte[] baFrameData = null;
		AudioInfo audioInfo = null;
		int nChannelConfig = AudioFormat.CHANNEL_IN_MONO;

		MyLog.d(localLOGD, this, "retrieveAudioFrame");
		// A channel count of 1 maps to mono; any other value, including 0 or more than 2, maps to
		// stereo.
		if ( mAudioFileInfo.mChannelCount == 1 ) {
			nChannelConfig = AudioFormat.CHANNEL_IN_MONO;	
		} else {
			nChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
		}
		
		// Audio records are just a timestamp, a frame size and the frame bytes, with no flag or
		// position fields.
		while ( ( ! isInterrupted() ) && ( ! isUserAborted() ) && ( a_RecordingFile.getFileSize() > a_RecordingFile.getFilePointer() ) ) {
			lTimestamp = a_RecordingFile.readLong();
			lFrameSize = a_RecordingFile.readLong();
			
			// No first-frame exception here: every audio frame is filtered by the range.
			if ( lTimestamp > mEndTime ) {
				break;
			}
			
			if ( lTimestamp < mStartTime ) {
				// Skips the frame bytes so reading resumes at the next record's timestamp.
				a_RecordingFile.setFilePointer( RecordingFile.MOVE_METHOD_FILE_CURRENT, (int)lFrameSize );
				continue;
			}
			
			baFrameData = new byte[(int)lFrameSize];
			a_RecordingFile.read(baFrameData);
			
			audioInfo = new AudioInfo( mAudioFileInfo.mSampleRate, nChannelConfig, mAudioFileInfo.mBitPerSample );
			audioInfo.mTimestamp = lTimestamp;
			
			OnFileStreamFrameThreadListener listener = mListener;
			if ( listener != null ) {
				listener.onFileStreamFrameThreadFrame( baFrameData, audioInfo );
			}
		}
	}
}
