/*
 * Groups the video and audio files of one recording under their shared time mark; both lists start
 * empty and the two header fields stay null until a caller fills them.
 */
package com.ZENDAVEL.NVR.Vcam.StreamingInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One recording: the files sharing a time mark, with the header of its first video and audio file.
 */
public class RecordingInfo {
	public long mTimeMark;
	public long mStartTimestamp;
	public long mEndTimestamp;
	public List<FileInfo> mFileInfoForVideoList = new ArrayList<>();
	public List<FileInfo> mFileInfoForAudioList = new ArrayList<>();
	public VideoFileInfo mVideoFileInfo;
	public AudioFileInfo mAudioFileInfo;
}
