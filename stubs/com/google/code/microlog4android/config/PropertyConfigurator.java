/*
 * A small working replacement for the outside library microlog4android, written from its callers
 * here (com.lanmetro.debugtools.DebugLog): only the members they use.
 */
package com.google.code.microlog4android.config;

import android.content.Context;

import com.google.code.microlog4android.LoggerFactory;

import java.io.File;

/**
 * Points the logger at the file "microlog.txt" in the app's external files folder, or in its
 * internal files folder when there is no external storage.
 */
public class PropertyConfigurator {
    private static final String FILE_NAME = "microlog.txt";

    private final Context mContext;

    private PropertyConfigurator(Context context) {
        mContext = context;
    }

    public static PropertyConfigurator getConfigurator(Context context) {
        return new PropertyConfigurator(context);
    }

    /**
     * Reads no settings, unlike microlog4android, which configures itself from microlog.properties
     * in the app's assets.
     */
    public void configure() {
        File dir = mContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = mContext.getFilesDir();
        }
        LoggerFactory.getLogger().setFile(new File(dir, FILE_NAME));
    }
}
