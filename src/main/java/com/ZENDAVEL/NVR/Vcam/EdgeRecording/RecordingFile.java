/*
 * Wraps one recording file as a java.io.File plus a RandomAccessFile opened for reading, or for
 * reading and writing. The build methods open it and return null on failure. After that, each
 * accessor works on the open RandomAccessFile and reports failure with false or -1 instead of
 * throwing. setFilePointer turns its three move methods into one bounded seek. close drops the
 * RandomAccessFile, so reads, writes and seeks then fail while getFile and getFileSize still work.
 */
package com.ZENDAVEL.NVR.Vcam.EdgeRecording;

import com.ZENDAVEL.common.Log.MyLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RecordingFile {

    private static final boolean    localLOGD =                          false;

    /**
     * Video codes are 0 and 1 and audio codes start at 256, so the two ranges don't overlap.
     */
    public static final int         STREAMING_TYPE_MJPEG =                  0;
    public static final int         STREAMING_TYPE_H264 =                   1;

    public static final int         STREAMING_TYPE_MU_LAW =               256;
    public static final int         STREAMING_TYPE_AAC_LC =               257;

    /**
     * Origins for setFilePointer: absolute from the start, counted back from the end, or relative
     * to the current pointer.
     */
    public static final int         MOVE_METHOD_FILE_BEGIN =                0;
    public static final int         MOVE_METHOD_FILE_END =                  1;
    public static final int         MOVE_METHOD_FILE_CURRENT =              2;

    /**
     * Kept after close, so getFile and getFileSize still answer.
     */
    private File                    mFile =                              null;
    /**
     * Null after close or a failed open; each read, write and seek checks it first.
     */
    private  RandomAccessFile       mRandomAccessFile =                  null;

    public RecordingFile() {
        MyLog.d(localLOGD, this, "RecordingFile");
    }

    /**
     * Joins path and fileName with a slash. With write set, RandomAccessFile creates the file if
     * it is missing; read-only mode needs an existing file, otherwise FileNotFoundException yields
     * null.
     */
    public static RecordingFile build(String path, String fileName, boolean readEnabled, boolean writeEnabled) {
        MyLog.d(localLOGD, null, "RecordingFile");

        RecordingFile recordingFile = new RecordingFile();
        recordingFile.mFile = new File(path + "/" + fileName);

        try {
            // Modes come out as "r", "rw" or "". RandomAccessFile has no write-only mode, so
            // writing opens "rw"; "" throws IllegalArgumentException and gives null.
            String mode = "";
            if(readEnabled)
                mode += "r";
            if(writeEnabled)
                mode = "rw";

            recordingFile.mRandomAccessFile = new RandomAccessFile(recordingFile.mFile, mode);
        } catch (FileNotFoundException | IllegalArgumentException e) {
            e.printStackTrace();
            recordingFile = null;
        }

        return recordingFile;
    }

    /**
     * Same mode rule and null-on-failure as the path-based build, but starting from a File object.
     */
    public static RecordingFile build(File file, boolean readEnabled, boolean writeEnabled) {
        MyLog.d(localLOGD, null, "RecordingFile");

        RecordingFile recordingFile = new RecordingFile();
        recordingFile.mFile = file;

        try {
            String mode = "";
            if(readEnabled)
                mode += "r";
            if(writeEnabled)
                mode = "rw";

            recordingFile.mRandomAccessFile = new RandomAccessFile(recordingFile.mFile, mode);
        } catch (FileNotFoundException | IllegalArgumentException e) {
            e.printStackTrace();
            recordingFile = null;
        }

        return recordingFile;
    }

    /**
     * A second call does nothing because the field is already null; if close throws, the field
     * stays set.
     */
    public void close() {
        MyLog.d(localLOGD, null, "close");

        try {
            if(mRandomAccessFile != null) {
                mRandomAccessFile.close();
                mRandomAccessFile = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public File getFile() {
        MyLog.d(localLOGD, null, "getFile");

        return mFile;
    }

    public RandomAccessFile getRandomAccessFile() {
        MyLog.d(localLOGD, null, "getRandomAccessFile");

        return mRandomAccessFile;
    }

    public long getFileSize() {
        MyLog.d(localLOGD, null, "getFileSize");

        // File.length gives 0 for a file that doesn't exist as well.
        return (mFile == null)? 0 : mFile.length();
    }

    public long getFilePointer() {
        MyLog.d(localLOGD, null, "getFilePointer");

        // -1 can serve as the error value because a real file pointer is never negative.
        if(mRandomAccessFile == null)
            return -1;

        try {
            return mRandomAccessFile.getFilePointer();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Returns the new file pointer, or -1 for an unknown method, a target outside the file, a
     * closed file or a seek error. Targets must lie in [0, fileSize), except that FILE_END with
     * move 0 reaches fileSize itself. On an empty file every call fails.
     */
    public long setFilePointer(int moveMethod, long move) {
        MyLog.d(localLOGD, null, "setFilePointer: moveMethod=" + moveMethod + ", distanceToMove=" + move);

        long filePointer = getFilePointer();
        if(filePointer == -1)
            return -1;

        long fileSize = getFileSize();

        // move is turned into a distance relative to the current file pointer
        switch (moveMethod) {
            case MOVE_METHOD_FILE_BEGIN:
                if(move < 0)
                    return -1;
                if(move >= fileSize)
                    return -1;
                // Example: with the pointer at 100, move 40 becomes -60, and the seek goes to 100
                // - 60 = 40.
                move = 0 - (filePointer - move);
                break;
            case MOVE_METHOD_FILE_END:
                if(move < 0)
                    return -1;
                if(move >= fileSize)
                    return -1;
                // The target is fileSize - move. Example: size 1000, pointer 100 and move 200 give
                // 700, so the seek goes to 800; move 0 targets the end of the file.
                move = (fileSize - move) - filePointer;
                break;
            case MOVE_METHOD_FILE_CURRENT:
                long position = filePointer + move;
                if(position < 0)
                    return -1;
                if(position >= fileSize)
                    return -1;
                // move is already relative, so it stays as given.
                break;
            default:
                return -1;
        }

        // The target equals the current position, so no seek is made.
        if(move == 0)
            return filePointer;

        try {
            mRandomAccessFile.seek(filePointer + move);
            // Reads the pointer back instead of returning the computed target.
            return getFilePointer();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * readFully either fills the whole buffer or throws; at end of file it throws EOFException, so
     * a short read returns false after consuming the bytes that were there.
     */
    public boolean read(byte[] buffer) {
        MyLog.d(localLOGD, null, "read");

        if((buffer == null) || (mRandomAccessFile == null))
            return false;

        try {
            mRandomAccessFile.readFully(buffer);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Gives -1 for a closed file or on IOException, including EOFException at end of file; a
     * stored byte can hold the same value.
     */
    public byte readByte() {
        MyLog.d(localLOGD, null, "readByte");

        if(mRandomAccessFile == null)
            return -1;

        try {
            return  mRandomAccessFile.readByte();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Reads one byte, and any nonzero byte is true; false also stands for failure.
     */
    public boolean readBoolean() {
        MyLog.d(localLOGD, null, "readBoolean");

        if(mRandomAccessFile == null)
            return false;

        try {
            return mRandomAccessFile.readBoolean();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads four bytes, high byte first; -1 on failure.
     */
    public int readInt() {
        MyLog.d(localLOGD, null, "readInt");

        if(mRandomAccessFile == null)
            return -1;

        try {
            return mRandomAccessFile.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Reads eight bytes, high byte first; -1 on failure.
     */
    public long readLong() {
        MyLog.d(localLOGD, null, "readLong");

        if(mRandomAccessFile == null)
            return -1;

        try {
            return mRandomAccessFile.readLong();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Reads an eight-byte IEEE 754 double; -1.0 on failure.
     */
    public double readDouble() {
        MyLog.d(localLOGD, null, "readDouble");

        if(mRandomAccessFile == null)
            return -1;

        try {
            return mRandomAccessFile.readDouble();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Writes at the current pointer, overwriting existing bytes and extending the file past its
     * end, and moves the pointer forward by buffer.length. On a file opened read-only,
     * RandomAccessFile throws IOException and false is returned.
     */
    public boolean write(byte[] buffer) {
        MyLog.d(localLOGD, null, "write");

        if((buffer == null) || (mRandomAccessFile == null))
            return false;

        try {
            mRandomAccessFile.write(buffer);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean writeByte(byte value) {
        MyLog.d(localLOGD, null, "writeByte: value=" + value);

        if(mRandomAccessFile == null)
            return  false;

        try {
            mRandomAccessFile.writeByte(value);
            return  true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stored as one byte: 1 for true, 0 for false.
     */
    public boolean writeBoolean(boolean value) {
        MyLog.d(localLOGD, null, "writeBoolean: value=" + value);

        if(mRandomAccessFile == null)
            return  false;

        try {
            mRandomAccessFile.writeBoolean(value);
            return  true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Four bytes, high byte first, matching readInt.
     */
    public boolean writeInt(int value) {
        MyLog.d(localLOGD, null, "writeInt: value=" + value);

        if(mRandomAccessFile == null)
            return  false;

        try {
            mRandomAccessFile.writeInt(value);
            return  true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean writeLong(long value) {
        MyLog.d(localLOGD, null, "writeLong: value=" + value);

        if(mRandomAccessFile == null)
            return  false;

        try {
            mRandomAccessFile.writeLong(value);
            return  true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean writeDouble(double value) {
        MyLog.d(localLOGD, null, "writeDouble: value=" + value);

        if(mRandomAccessFile == null)
            return  false;

        try {
            mRandomAccessFile.writeDouble(value);
            return  true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

}
