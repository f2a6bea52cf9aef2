/*
 * Keeps a name-sorted index of the .vid and .aud files in one recording directory, and keeps free
 * disk space above a set share of the volume. build creates the directory or loads the files
 * already in it. add and delete update the index, and each add may delete the first unlocked files
 * in name order until enough space is free. getRecordingInfo groups neighbouring files that share
 * a time mark into recordings and reads a short header from the first video and audio file of
 * each. List access is synchronized on the instance, and headers are read while that lock is held.
 */
package com.ZENDAVEL.NVR.Vcam.EdgeRecording;

import com.ZENDAVEL.NVR.Vcam.StreamingInfo.AudioFileInfo;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.FileInfo;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.FileTimeInfo;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.RecordingInfo;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.VideoFileInfo;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecordingFilesList {

    public static final boolean         localLOGD =                      false;

    private File                        mPath =                          null;
    /**
     * Percent of the volume's total space that must stay free; 0 means nothing is ever deleted,
     * since the minimum is then 0.
     */
    private int                         mOverwriteFreeSpacePercentage =  0;
    /**
     * Kept sorted by file name; deletion order and grouping both depend on that order.
     */
    private List<FileInfo>              mFileInfosList =                 null;

    public RecordingFilesList() {
        MyLog.d(localLOGD, this, "RecordingFilesList");

        mFileInfosList = new ArrayList<>();
    }

    public static RecordingFilesList build(String path, int overwriteFreeSpacePercentage) {
        MyLog.d(localLOGD, null, "build: path=" + path + ", overwriteFreeSpacePercentage=" + overwriteFreeSpacePercentage);

        RecordingFilesList recordingFilesList = new RecordingFilesList();
        recordingFilesList.mPath = new File(path);
        recordingFilesList.mOverwriteFreeSpacePercentage = overwriteFreeSpacePercentage;

        // A newly created directory is empty, so neither the listing nor the space check runs.
        if(!recordingFilesList.mPath.exists()) {
            // This null is what EdgeRecordingController reports as false to its listener.
            if(!recordingFilesList.mPath.mkdirs())
                return null;
        }
        else {
            MyFilenameFilter filter = new MyFilenameFilter();
            // listFiles returns null if the path is not a readable directory, which leaves the
            // list empty.
            File[] fileArray = recordingFilesList.mPath.listFiles(filter);
            if((fileArray != null) && (fileArray.length > 0)) {
                int size = fileArray.length;
                for(int i=0;i<size;i++)
                    recordingFilesList.mFileInfosList.add(new FileInfo(fileArray[i], false));
                Collections.sort(recordingFilesList.mFileInfosList, new FileNameComparator());
            }

            recordingFilesList.checkAndReleaseStorage();
        }

        return recordingFilesList;
    }

    public void release() {
        MyLog.d(localLOGD, this, "release");

        synchronized(this) {
            mFileInfosList.clear();
        }
    }

    /**
     * Duplicates aren't checked, so adding the same file twice indexes it twice. The space check
     * runs outside the lock and can delete the file just added if it is first in name order and
     * unlocked.
     */
    public void add(File file) {
        if(file == null)
            return;

        MyLog.d(localLOGD, this,"add: name=" + file.getAbsolutePath());

        synchronized(this) {
            mFileInfosList.add(new FileInfo(file, false));
            Collections.sort(mFileInfosList, new FileNameComparator());
        }

        checkAndReleaseStorage();
    }

    /**
     * Removes only the first entry with the same absolute path and leaves the file on disk.
     */
    public void delete(File file) {
        if(file == null)
            return;

        MyLog.d(localLOGD, this,"delete: name=" + file.getAbsolutePath());

        synchronized(this) {
            int size = mFileInfosList.size();
            for(int i=0;i<size;i++) {
                if(mFileInfosList.get(i).mFile.getAbsolutePath().contentEquals(file.getAbsolutePath())) {
                    mFileInfosList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Entries whose names FileTimeInfo.build can't parse are skipped. Only neighbouring entries
     * with equal mTimeMark share a RecordingInfo, so marks A, A, B, A give three recordings. Each
     * start time comes from the first file of its group and each end time from the last.
     */
    public List<RecordingInfo> getRecordingInfo() {
        MyLog.d(localLOGD, this,"getRecordingInfo");

        List<RecordingInfo> recordingInfoList = new ArrayList<>();

        synchronized(this) {
            RecordingInfo recordingInfo = null;

            int size = mFileInfosList.size();
            for(int i=0;i<size;i++) {
                FileInfo fileInfo = mFileInfosList.get(i);
                MyLog.d(localLOGD, this,"fileInfo.mFile.getName=" + fileInfo.mFile.getName());
                FileTimeInfo fileTimeInfo = FileTimeInfo.build(fileInfo.mFile.getName());
                if(fileTimeInfo != null) {
                    if((recordingInfo == null) || (recordingInfo.mTimeMark != fileTimeInfo.mTimeMark)) {
                        recordingInfo = new RecordingInfo();
                        recordingInfo.mTimeMark = fileTimeInfo.mTimeMark;
                        recordingInfo.mStartTimestamp = fileTimeInfo.mStartTime;
                        recordingInfoList.add(recordingInfo);
                    }
                    recordingInfo.mEndTimestamp = fileTimeInfo.mEndTime;
                    // Uses contains, not endsWith as the filter does, so a name with .vid anywhere
                    // counts as video and is checked before .aud.
                    if(fileInfo.mFile.getName().contains(".vid")) {
                        recordingInfo.mFileInfoForVideoList.add(fileInfo);
                        if(recordingInfo.mVideoFileInfo == null) {
                            // Only the first video file of each recording has its header read.
                            recordingInfo.mVideoFileInfo = getVideoFileInfoFromFile(fileInfo, fileTimeInfo);
                        }
                    }
                    else if(fileInfo.mFile.getName().contains(".aud")) {
                        recordingInfo.mFileInfoForAudioList.add(fileInfo);
                        if(recordingInfo.mAudioFileInfo == null) {
                            recordingInfo.mAudioFileInfo = getAudioFileInfoFromFile(fileInfo, fileTimeInfo);
                        }
                    }
                }
            }
        }

        return recordingInfoList;
    }

    /**
     * Sums File.length over the indexed files; a missing file counts as 0.
     */
    private long getTotalRecordingFilesSize() {
        MyLog.d(localLOGD, this, "getTotalRecordingFilesSize");

        long filesSize = 0;

        synchronized(this) {
            int size = mFileInfosList.size();
            for(int i=0;i<size;i++)
                filesSize += mFileInfosList.get(i).mFile.length();
        }

        MyLog.d(localLOGD, null, "getTotalRecordingFilesSize=" + filesSize);

        return filesSize;
    }

    /**
     * Deletes unlocked files from the front of the list until free space reaches the minimum.
     * Example: a 64 GB volume at 10 percent needs 6.4 GB free, so with 6.0 GB free, files are
     * deleted until their lengths add up to at least 0.4 GB. The space figures are read before the
     * lock is taken.
     */
    private void checkAndReleaseStorage() {
        MyLog.d(localLOGD, this, "checkAndReleaseStorage");

        long totalSpaceSize = mPath.getTotalSpace();
        long freeSpaceSize = mPath.getFreeSpace();

        // File.getTotalSpace returns 0 when the partition size can't be found, and then nothing is
        // deleted.
        if(totalSpaceSize <= 0)
            return;

        long minFreeSpace = ((totalSpaceSize * mOverwriteFreeSpacePercentage) / 100);

        MyLog.d(localLOGD, this, "totalSpaceSize=" + totalSpaceSize + "\r\n" + "freeSpaceSize=" + freeSpaceSize + "\r\n" + "minFreeSpace=" + minFreeSpace);

        if(minFreeSpace <= freeSpaceSize)
            return;

        synchronized(this) {
            int size = mFileInfosList.size();
            for(int i=0;(i<size) && (minFreeSpace > freeSpaceSize);i++) {
                FileInfo fileInfo = mFileInfosList.get(i);
                // Locked files are skipped rather than waited for, so later files in the list are
                // deleted instead.
                if(!fileInfo.isFileLock()) {
                    // Free space is estimated by adding each file's length, not by asking the disk
                    // again; the length is taken before the delete, since a deleted file reports
                    // 0.
                    freeSpaceSize += fileInfo.mFile.length();
                    MyLog.d(localLOGD, this, "delete File: " + fileInfo.mFile.getAbsolutePath());

                    fileInfo.mFile.delete();
                    mFileInfosList.remove(i);
                    // Steps back so the entry that moved into slot i is examined next.
                    i--;
                    size--;
                }
            }
        }
    }

    /**
     * Reads a 17-byte header: streaming type, width, height and rotation as big-endian ints, then
     * a one-byte location flag. A header that is cut short leaves -1 or false in the fields it
     * could not fill.
     */
    private VideoFileInfo getVideoFileInfoFromFile(FileInfo fileInfo, FileTimeInfo fileTimeInfo) {
        MyLog.d(localLOGD, this, "getVideoFileInfoFromFile");

        if((fileInfo == null) || (fileTimeInfo == null))
            return null;

        VideoFileInfo videoFileInfo = null;

        // Locking keeps checkAndReleaseStorage from deleting the file while its header is read.
        fileInfo.lockFile(true);
        RecordingFile recordingFile = RecordingFile.build(fileInfo.mFile, true, false);
        if(recordingFile != null) {
            videoFileInfo = new VideoFileInfo();
            videoFileInfo.mStartTime = fileTimeInfo.mStartTime;
            videoFileInfo.mEndTime = fileTimeInfo.mEndTime;
            videoFileInfo.mStreamingType = recordingFile.readInt();
            videoFileInfo.mWidth = recordingFile.readInt();
            videoFileInfo.mHeight = recordingFile.readInt();
            videoFileInfo.mRotation = recordingFile.readInt();
            videoFileInfo.mLocation = recordingFile.readBoolean();
            recordingFile.close();
        }
        // Unlocked even when the file couldn't be opened.
        fileInfo.lockFile(false);

        return videoFileInfo;
    }


    /**
     * Reads a 16-byte header of four big-endian ints: streaming type, sample rate, bits per sample
     * and channel count.
     */
    private AudioFileInfo getAudioFileInfoFromFile(FileInfo fileInfo, FileTimeInfo fileTimeInfo) {
        MyLog.d(localLOGD, this, "getAudioFileInfoFromFile");

        if((fileInfo == null) || (fileTimeInfo == null))
            return null;

        AudioFileInfo audioFileInfo = null;

        fileInfo.lockFile(true);
        RecordingFile recordingFile = RecordingFile.build(fileInfo.mFile, true, false);
        if(recordingFile != null) {
            audioFileInfo = new AudioFileInfo();
            audioFileInfo.mStartTime = fileTimeInfo.mStartTime;
            audioFileInfo.mEndTime = fileTimeInfo.mEndTime;
            audioFileInfo.mStreamingType = recordingFile.readInt();
            audioFileInfo.mSampleRate = recordingFile.readInt();
            audioFileInfo.mBitPerSample = recordingFile.readInt();
            audioFileInfo.mChannelCount = recordingFile.readInt();
            recordingFile.close();
        }
        fileInfo.lockFile(false);

        return audioFileInfo;
    }

    private static class MyFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // Case-sensitive suffix check, so names ending in .VID or .AUD are ignored.
            return name.endsWith(".vid") || name.endsWith(".aud");
        }
    }

    private static class FileNameComparator implements Comparator<FileInfo> {
        @Override
        public int compare(FileInfo lhs, FileInfo rhs) {
            // Plain String ordering by UTF-16 code units, case-sensitive; digit names of equal
            // length sort in numeric order.
            return lhs.mFile.getName().compareTo(rhs.mFile.getName());
        }
    }

}
