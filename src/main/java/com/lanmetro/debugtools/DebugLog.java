/*
 * Static debug helper driven by two flags: DEBUG sends caller-tagged messages to logcat, and
 * DEBUGLOGFile routes them to a microlog4android logger. setEnable(Context, boolean) records the
 * app files folder in fileDir, which getFileValue, writeToFile and deleteFile resolve names
 * against, so it should run before them. log and logE take caller details from a fixed stack-frame
 * index. Most helpers do nothing while DEBUG is off, but logE, dumpLog, deleteFile and
 * isEnableDebugMode act regardless.
 */
package com.lanmetro.debugtools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.config.PropertyConfigurator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * DebugLog is just used for development debug mode
 * you should turn it off when you release APP
 */
public class DebugLog {
    public final static String PREFIX_DBG="[DBG]";
    /**
     * Gates logcat output in log, stack printing in log(Throwable), strictMode, and the file read
     * and write helpers.
     */
    private static boolean DEBUG = false;
    /**
     * Gates the logger. setEnable only configures the logger when this is true, and log and logE
     * write to it only when this is true and the logger is set.
     */
    private static boolean DEBUGLOGFile = false;

    /**
     * Null until setEnable(Context, ...) runs with file logging on; every use checks for null
     * first.
     */
    private static Logger logger;
    public final static String PREFERENCES_NAME="qbu_preferences";
    public final static String PREFERENCE_DIAGNOSTIC_LOG_ENABLE_INTERNAL_DEBUG_MODE="diagnostic_log_enable_internal_debug_mode";
    /**
     * Directory used by getFileValue, writeToFile and deleteFile; setEnable(Context, ...) fills it
     * in.
     */
    private static String fileDir="";

    public static void setEnable(boolean enable) {
        DEBUG = enable;
    }

    /**
     * The logger is only configured when file logging is already on; calling this with file
     * logging off only sets the console flag and the app's files folder for the debug files.
     */
    public static void setEnable(Context context, boolean enable) {
        setEnable(enable);
        fileDir = context.getFilesDir().getPath();
        if (DEBUGLOGFile) {
            PropertyConfigurator.getConfigurator(context).configure();
            logger = LoggerFactory.getLogger();
        }
    }

    public static boolean getEnable() {
        return DEBUG;
    }

    public static void log(String msg) {
        // Returning early skips the stack-trace capture when neither output is on.
        if (!DEBUG && !DEBUGLOGFile) return;
        try {
            long id = Thread.currentThread().getId();
            // Index 3 is taken as the frame of whoever called log. Calling log through another
            // wrapper method shifts the frames, so the wrapper is reported instead of the real
            // caller.
            String fullClassName = Thread.currentThread().getStackTrace()[3].getClassName();
            // "com.lanmetro.app.MainActivity" becomes "MainActivity". A name without a dot gives
            // lastIndexOf of -1, plus 1 is 0, so the whole name is kept.
            String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
            String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
            int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
            if (DEBUG) {
                // The tag carries the thread id and Class.method():line. The message puts the
                // caller in the form of a stack-trace line above the bracketed text.
                Log.d(PREFIX_DBG+"thread: " + id + " - " + className + "." + methodName + "():" + lineNumber,
                        "at " + fullClassName + "." + methodName + "(" + className + ".java:" + lineNumber + ")\n[ " + msg + " ]");
            }
            if (DEBUGLOGFile) {
                if (logger != null) {
                    String dateStr = getCurrentDate();
                    String stack = "[" + dateStr + "] " +
                            "thread: " + id + " - " +
                            className + "." + methodName + "():" + lineNumber + " " +
                            "at " + fullClassName + "." + methodName + "(" + className + ".java:" + lineNumber + ")";
                    String message = "[" + dateStr + "] [ " + msg + " ]";
                    logger.debug(PREFIX_DBG+stack);
                    logger.debug(PREFIX_DBG+message);
                }
            }
        } catch(Exception e) {
            // Any failure while building the line goes to the Throwable overload, not back into
            // this method.
            DebugLog.log(e);
        }
    }

    /**
     * Unlike log, this is not gated by DEBUG and always writes to logcat at error level. Its file
     * copy omits PREFIX_DBG.
     */
    public static void logE(String msg) {
        try {
            long id = Thread.currentThread().getId();
            String fullClassName = Thread.currentThread().getStackTrace()[3].getClassName();
            String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
            String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
            int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();

            Log.e(PREFIX_DBG+className + "." + methodName + "():" + lineNumber,
                    "at " + fullClassName + "." + methodName + "(" + className + ".java:" + lineNumber + ")\n[ " + msg + " ]");

            if (DEBUGLOGFile) {
                if (logger != null) {
                    String dateStr = getCurrentDate();
                    String stack = "[" + dateStr + "] " +
                            "thread: " + id + " - " +
                            className + "." + methodName + "():" + lineNumber + " " +
                            "at " + fullClassName + "." + methodName + "(" + className + ".java:" + lineNumber + ")";
                    String message = "[" + dateStr + "] [ " + msg + " ]";
                    logger.debug(stack);
                    logger.debug(message);
                }
            }
        } catch(Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Takes effect only if DEBUG is already on. The thread policy logs disk and network access on
     * the calling thread, and the VM policy kills the process when a leaked SQLite object is
     * detected.
     */
    public static void strictMode() {
        if (DEBUG){
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }
    }

    /**
     * Does nothing when no logger was configured. An IOException from closing is only printed.
     */
    public static void close(){
        if(logger!=null){
            try {
                logger.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null input is ignored. The file output wraps each frame between begin and end markers tagged
     * with the thread id, all sharing one timestamp taken once. The threadId string already holds
     * that date, so marker lines show it twice.
     */
    public static void log(Throwable e) {
        if(e==null) return;

        if(DEBUG){
            e.printStackTrace();
        }

        if (DEBUGLOGFile) {
            if(logger!=null){
                String dateStr = getCurrentDate();
                String threadId = "[" + dateStr + "] thread: " + Thread.currentThread().getId();
                logger.debug("[" + dateStr + "] -----stack trace begin: " + threadId);
                logger.debug("[" + dateStr + "] " + e.toString());
                StackTraceElement[] stack = e.getStackTrace();
                if (stack != null) {
                    for (StackTraceElement element : stack) {
                        logger.debug("[" + dateStr + "] at " + element);
                    }
                }
                logger.debug("[" + dateStr + "] -----stack trace end: " + threadId);
            }
        }

    }

    private static String getCurrentDate(){
        // A new formatter is built on each call. Single S prints milliseconds without padding, so
        // 7 ms prints as 7 and 123 ms as 123.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.S");
        return dateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     *
     * @param filename (ie: runtime.block)
     * @return null:file not found,string of file value
     */
    public static String getFileValue(String filename){
        // Returns null when DEBUG is off, the file is missing or reading fails. Every line gets a
        // trailing newline, so a file holding "a" then "b" yields "a\nb\n".
        if(!DEBUG) return null;
        try{
            StringBuffer sb = new StringBuffer();
            File file = new File(fileDir, filename);
            if(file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(fis);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
                reader.close();

                return sb.toString();
            }
        }catch(IOException e){
        }
        return null;
    }

    public static boolean appendFileValue(String filename,String message){
        // MODE_APPEND makes writeToFile open the FileWriter in append mode.
        return writeToFile(filename,message,Context.MODE_APPEND);
    }

    public static boolean setFileValue(String filename,String message){
        // MODE_PRIVATE makes writeToFile truncate the file and rewrite it.
        return writeToFile(filename, message, Context.MODE_PRIVATE);
    }

    /**
     * Not gated by DEBUG. It uses the external cache and falls back to the internal cache when
     * getExternalCacheDir returns null.
     */
    public static void dumpLog(Context context){
        File cacheFile = context.getExternalCacheDir();
        if (cacheFile == null) {
            cacheFile = context.getCacheDir();
        }

        // kk is the hour of day from 1 to 24.
        final String filename = "logcat_" + DateFormat.format("yyyy_MM_dd_kk_mm_ss",System.currentTimeMillis()) + ".txt";
        final File file = new File(cacheFile, filename);

        // The dialog shows the path before the dump runs, so it appears even if writing fails.
        new AlertDialog.Builder(context)
                .setMessage("the log file is " + file.getAbsolutePath())
                .setPositiveButton("ok", null).show();

        try {
            // run logcat and read its output
            Process logcatProc = Runtime.getRuntime().exec("logcat -d");

            BufferedReader logcatOutput = new BufferedReader
                    (new InputStreamReader(logcatProc.getInputStream()));

            StringBuilder logcatSb = new StringBuilder();
            String line = "";
            while ((line = logcatOutput.readLine()) != null) {

                logcatSb.append(line + "\n");

            }
            logcatProc.destroy();

            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(new FileOutputStream(file));
            myOutWriter.write(logcatSb.toString());
            myOutWriter.flush();
            myOutWriter.close();

        }catch(IOException e){
            e.printStackTrace();
        }
        return;
    }

    /**
     * Accepts only MODE_PRIVATE (overwrite) or MODE_APPEND; any other mode returns false without
     * touching the file. Each entry gets a timestamp prefix and a trailing newline, and true is
     * returned only after close succeeds.
     */
    public static boolean writeToFile(String filename,String message,int mode){
        if(!DEBUG) return false;
        if(mode!=Context.MODE_PRIVATE&&mode!=Context.MODE_APPEND) return false;

        try{
            File file = new File(fileDir, filename);
            if(!file.exists()){
                file.createNewFile();
            }

            String dateStr = getCurrentDate();
            message = "["+dateStr+"] "+message;

            BufferedWriter writer = new BufferedWriter(new FileWriter(file, mode==Context.MODE_APPEND));
            writer.write(message);
            writer.newLine();
            writer.flush();
            writer.close();

            return true;
        }catch (IOException e){

        }
        return false;
    }

    /**
     * Not gated by DEBUG; the result of delete is ignored.
     */
    public static void deleteFile(String filename){
        File file = new File(fileDir, filename);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * Returns true whenever the preference key exists, whatever value is stored, so a stored false
     * still yields true. Otherwise it returns checkStatus unchanged.
     */
    public static boolean isEnableDebugMode(Context context, boolean checkStatus){
        SharedPreferences preferences = context.getSharedPreferences(
                DebugLog.PREFERENCES_NAME, Context.MODE_PRIVATE);
        boolean result = checkStatus;
        if (preferences.contains(DebugLog.PREFERENCE_DIAGNOSTIC_LOG_ENABLE_INTERNAL_DEBUG_MODE)) {
            result = true;
        }

        return result;
    }

}
