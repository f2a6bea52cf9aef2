/*
 * A small working replacement for the outside library microlog4android, written from its callers
 * here (com.lanmetro.debugtools.DebugLog): only the members they use.
 */
package com.google.code.microlog4android;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes each message to logcat and, once PropertyConfigurator.configure has set a file, appends
 * it to that file as one line.
 */
public class Logger {
    private static final String TAG = "microlog";

    private File mFile = null;
    private Writer mWriter = null;

    Logger() {
    }

    /**
     * Used by PropertyConfigurator.configure; later messages are appended to file.
     */
    public synchronized void setFile(File file) {
        mFile = file;
    }

    public synchronized void debug(String message) {
        Log.d(TAG, message);
        if (mFile == null) {
            return;
        }
        try {
            // Opened on first use and after close, always appending.
            if (mWriter == null) {
                mWriter = new BufferedWriter(new FileWriter(mFile, true));
            }
            mWriter.write(message);
            mWriter.write('\n');
            mWriter.flush();
        } catch (IOException e) {
            Log.e(TAG, "cannot write to " + mFile, e);
        }
    }

    /**
     * Closes the log file; a later debug call opens it again.
     */
    public synchronized void close() throws IOException {
        if (mWriter != null) {
            Writer writer = mWriter;
            mWriter = null;
            writer.close();
        }
    }
}
