/*
 * Records this app's logcat output into dated files under the app's external "Log" folder, and
 * zips, checks or deletes those files on request. A private preference flag decides whether
 * recording runs. The static setters store that flag and then start or stop the one shared
 * recorder. StartRecord launches a background thread that repeatedly runs logcat, filters each
 * line and appends it to the current file. The thread moves to a new file when the date changes,
 * when the file passes the size cap or when the file disappears. The current file name, running
 * size, thread reference and cancel flag live in the singleton and are shared between the calling
 * thread and the writer thread.
 */
package com.lanmetro.debugtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogReporter {

    /**
     * Created lazily by sharedInstance; every static helper starts and stops recording through it,
     * so only one writer thread is tracked at a time.
     */
    private static LogReporter mSingleInstance;
    /**
     * Set once when the class is initialised, so it holds the pid of the process that loaded the
     * class.
     */
    private static final String processId = Integer.toString(android.os.Process.myPid());

    /**
     * Path of the file being written; the writer thread sets it at the start of each pass and on
     * every rollover.
     */
    private String mLogFile = "";
    /**
     * Volatile so the writer thread's `mThread == this` checks see a replacement thread or the
     * null set by StopRecord.
     */
    private volatile Thread mThread = null;
    /**
     * StartRecord clears this flag before starting a thread; StopRecord or interrupt sets it, and
     * the writer loops end when they see it.
     */
    private volatile boolean bCanceledThread = false;
    /**
     * Running size of the current file, counted in characters rather than encoded bytes:
     * getLogFileName seeds it from an existing file's length, and each written line adds its
     * length plus one.
     */
    private long mFileSize = 0;
    private boolean bStorageFull = false;
    /**
     * StartRecord stores this before starting the thread, which needs it for file names and the
     * package name.
     */
    Context mContext = null;
    /**
     * Handle to the most recent logcat process that the writer thread launched.
     */
    private Process mProcess = null;

    /**
     * A file longer than 10,485,760 bytes is left behind in favour of the next indexed name.
     */
    private static long MAX_LOG_FILE_SIZE = 1024 * 1024 * 10;     // 10MB
    /**
     * Writing pauses while free external storage is below 52,428,800 bytes.
     */
    private static long MIN_DEVICE_FREE_SIZE = 1024 * 1024 * 50;  // 50MB

    public static final String PREFERENCE_LOGREPORT_NAME = "QBU_LOGREPORT_PROPERTY";
    public static final String PREFERENCE_LOGREPORT_KEY = "bEnableLogReport";
    public static final String PREFERENCE_LOGREPORT_SHOW = "logreport_show";

    /**
     * Synchronized so that two concurrent first calls cannot create two instances.
     */
    public static synchronized LogReporter sharedInstance() {
        if (mSingleInstance == null) {
            mSingleInstance = new LogReporter();
            mSingleInstance.bStorageFull = false;
        }
        return mSingleInstance;
    }

    /**
     *
     * @param context context
     * @return application enable debug log using preference Settings
     */
    public static boolean getLogReporterEnabled( Context context ) {
        // Only reads the flag, with false as the default; unlike isLogReporterEnabled, it neither
        // starts nor stops recording.
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_LOGREPORT_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREFERENCE_LOGREPORT_KEY, false);
    }

    /**
     *
     * @param context context
     * @return enable debug log using preference Settings and start log reporter immediately.
     */
    public static boolean isLogReporterEnabled( Context context ) {
        return isLogReporterEnabled(context, "");
    }

    /**
     * Re-applies the stored flag: true starts recording with the given filter, false stops it. Any
     * exception is reported as disabled.
     */
    public static boolean isLogReporterEnabled( Context context, String filterLog ) {
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFERENCE_LOGREPORT_NAME, Context.MODE_PRIVATE);
            boolean bEnabledDebug = settings.getBoolean(PREFERENCE_LOGREPORT_KEY, false);
            if ( bEnabledDebug )
                LogReporter.sharedInstance().StartRecord(context, filterLog);
            else
                LogReporter.sharedInstance().StopRecord();

            return bEnabledDebug;
        }
        catch (Exception e ) {
            e.printStackTrace();
            return false;
        }
    }

    public static void showLogReportUI( Context context ) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_LOGREPORT_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFERENCE_LOGREPORT_SHOW, true);
        // commit writes the preference synchronously before returning.
        editor.commit();
    }

    public static void closeLogReportUI( Context context ) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_LOGREPORT_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFERENCE_LOGREPORT_SHOW, false);
        editor.commit();
        // Closing the UI also stores false and stops recording.
        setLogReporter(context, false );
    }


    public static boolean isShowLogReportUI( Context context ) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_LOGREPORT_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREFERENCE_LOGREPORT_SHOW, false);
    }


    /**
     * An empty filter keeps every line except the dalvikvm and AbsListView lines that the writer
     * always drops.
     */
    public static boolean setLogReporter( Context context, boolean bEnable ) {
        return setLogReporter(context, bEnable, "");
    }

    /**
     *
     * @param context context
     * @param bEnable true then start log report.
     * @return return true if success otherwise return false
     */
    public static boolean setLogReporter( Context context, boolean bEnable, String filterLog ) {

        if ( context  == null )
            return false;

        try {
            SharedPreferences settings = context.getSharedPreferences(PREFERENCE_LOGREPORT_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The flag is stored before start or stop, so a later isLogReporterEnabled call
            // restores the same state.
            editor.putBoolean(PREFERENCE_LOGREPORT_KEY, bEnable);
            editor.commit();

            if ( bEnable ) {
                LogReporter.sharedInstance().StartRecord(context, filterLog);
            }
            else {
                LogReporter.sharedInstance().StopRecord();
            }

            // True means the flag was stored and start or stop was requested; it does not tell
            // whether a new thread actually started.
            return true;
        }
        catch (Exception e ) {
            e.printStackTrace();
            return false;
        }
    }


    private boolean isOverDeviceFreeSize() {
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());

        // Casting before multiplying keeps the product in long; for example, 4096-byte blocks
        // times 10,000 available blocks gives 40,960,000 bytes, which is below the minimum, so the
        // method returns true.
        long sizeFree = (long)fs.getBlockSize() * (long)fs.getAvailableBlocks();

        if ( sizeFree < MIN_DEVICE_FREE_SIZE ) {

            Log.d("LogReporter", "Storage is full, device free size is:" + sizeFree + ", which is < " + MIN_DEVICE_FREE_SIZE);

            return true;
        }
        return false;
    }

    /**
     * Formats epoch milliseconds as month-day and time with milliseconds, in the default locale.
     */
    private String transferTimeFormat( long timeStamp ) {
        Date date = new Date(timeStamp);
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
        return format.format(date);
    }

    /**
     * Starts from <Log dir>/<label>-<yyyy-MM-dd>.log and steps through the suffixes -1, -2 and so
     * on until a name does not exist or its file is at most the cap. The loop condition stores
     * each existing file's length in mFileSize. For example, if the base file is 12 MB and -1 is 3
     * MB, the method returns the -1 name and mFileSize holds 3 MB.
     */
    private String getLogFileName(Context context) {
        // The label is looked up through its resource id, so it must be a string resource.
        String appLabel = context.getString(context.getApplicationInfo().labelRes);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(System.currentTimeMillis());

        String fileName = context.getExternalFilesDir("Log") + "/" + appLabel + "-" + format.format(date) + ".log";

        File f = new File(fileName);

        int index = 0;

        // skip today's files that already exceed the size limit
        while ( f.exists() &&
                (mFileSize = f.length()) > MAX_LOG_FILE_SIZE ) {
            index++;
            fileName = context.getExternalFilesDir("Log") + "/" +
                    appLabel + "-" + format.format(date) + (index == 0 ? "" : ("-" + index)) + ".log";
            f = new File(fileName);
        }

        return fileName;
    }


    /**
     * If the previous thread is still alive, the method returns false and changes nothing. Once
     * StopRecord has nulled the reference, a new thread starts at once, and the old one exits when
     * it sees that mThread no longer points to it.
     */
    public synchronized boolean StartRecord(Context context, String filterLog) {

        if( mThread!=null && mThread.isAlive() ) {
            return false;
        }

        mContext = context;

        mThread = new WriteLogThread(filterLog);

        // Cleared before start so that the new thread's loop condition passes.
        bCanceledThread = false;

        mThread.start();

        return true;
    }



    /**
     * Returns false only when no thread is referenced. The method does not wait for the thread to
     * finish.
     */
    public synchronized boolean StopRecord() {
        try {

            if ( mThread == null ) {
                return false;
            }

            bCanceledThread = true;
            // This wakes the thread from Thread.sleep, but a readLine blocked on the logcat stream
            // keeps waiting until the next line arrives, after which the loop checks the flag.
            mThread.interrupt();
            mThread = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }


    /**
     * Copies every file in the Log folder into a temporary zip in the external cache directory. It
     * returns a file Uri, or null when the folder is empty or any step throws.
     */
    public static Uri zipLogger(Context context ) {

        try {
            String loggerFolder = context.getExternalFilesDir("Log") + "/";
            File f = new File(loggerFolder);

            File[] files = f.listFiles();

            if (files.length == 0) {
                return null;
            }

            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 );

            String appLabel = context.getString(context.getApplicationInfo().labelRes);
            String versionName = pinfo.versionName;

            File externalCacheDirectory = context.getExternalCacheDir();
            // createTempFile inserts a unique part between the prefix and ".zip", so repeated
            // exports do not overwrite one another.
            File ftempZipFile = File.createTempFile( appLabel + "-" + versionName + "-" + Build.MANUFACTURER + "." + Build.MODEL + "-" + Build.VERSION.RELEASE + "-Log-", ".zip", externalCacheDirectory);

            FileOutputStream fosZip = new FileOutputStream(ftempZipFile);

            ZipOutputStream outputStream = new ZipOutputStream(fosZip);


            for (int i = 0; i < files.length; i++) {
                byte[] buffer = new byte[1024];

                FileInputStream fisSrc = new FileInputStream(files[i]);
                // Each entry uses only the file's name, so the archive is flat.
                outputStream.putNextEntry(new ZipEntry(files[i].getName()));

                int count = 0;
                while ((count = fisSrc.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, count);
                }

                outputStream.closeEntry();
                fisSrc.close();
            }


            // Closing the zip stream writes the archive's central directory and closes fosZip as
            // well.
            outputStream.close();

            return Uri.fromFile(ftempZipFile);
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Deletes each entry in the Log folder; the boolean result of delete is ignored.
     */
    public static void cleanLoggerFile( Context context) {
        if ( context == null)
            return;

        File f = context.getExternalFilesDir("Log");

        File[] files = f.listFiles();
        for (File file : files) {
            try {
                file.delete();
            }
            catch(Exception e ){
                e.printStackTrace();
            }
        }
    }


    /**
     * True only when listing the Log folder returns at least one entry; a null listing or an
     * exception gives false.
     */
    public static boolean isExistLoggerFile( Context context) {

        boolean bExist = false;
        if (context == null )
            return false;

        try {
            File f = context.getExternalFilesDir("Log");
            File[] files = f.listFiles();

            if (files != null && files.length > 0 ) {
                bExist = true;
            }
        }
        catch(Exception e ) {
            e.printStackTrace();
        }

        return bExist;
    }



    /**
     * An inner class, so it reads and writes the recorder's fields directly.
     */
    private class WriteLogThread extends Thread {

        private String mPreviousLogTime = "";
        /**
         * A comma-separated list of substrings; a line that contains any one of them is kept.
         */
        private String mFilterString = "";

        public WriteLogThread(String filterString) {
            mFilterString = filterString;
            setName("WriteLogThread");
        }

        @Override
        public void run() {
            super.run();

            // The loop runs until bCanceledThread is set by StopRecord or interrupt(), or until a
            // later StartRecord has replaced this thread. Each pass picks a log file, runs one
            // logcat process and copies its output; when logcat's stream ends, the pass finishes,
            // logcat is destroyed and a new pass starts.
            while( bCanceledThread == false && mThread == this ) {

                // Returning here ends the thread instead of retrying.
                if(mContext == null ) {
                    return;
                }

                try {
                    // The file is chosen afresh on each pass, so a new pass resumes the newest
                    // file that is still under the cap.
                    mLogFile = getLogFileName(mContext);

                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    // Remembers the date the file was chosen for; each line compares against it to
                    // detect a change of day.
                    String currentDate = format.format(new Date(System.currentTimeMillis()));

                    if (isOverDeviceFreeSize()) {
                        // wait before checking again, as after a pass, rather than spin
                        Thread.sleep(1000);
                        continue;
                    }
                    else {
                        bStorageFull = false;
                    }

                    // Time of the last check that the file still exists; the check runs at most
                    // once every 2 seconds.
                    long lastCheckFileMS = System.currentTimeMillis();

                    Process process = null;
                    BufferedWriter bw = null;
                    try {

                        int pid = android.os.Process.myPid();
                        String logcatName = mContext.getPackageName();

                        String[] command ;

                        // Above API 23, --pid limits the output to this process; older releases
                        // get every entry that logcat lets the app read.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            command = new String[] { "logcat", "--pid", String.valueOf(pid), "-v", "time" };
                        }
                        else {
                            command = new String[] { "logcat", "-v", "time" };
                        }

                        // Opened in append mode so that a new pass continues an existing file.
                        bw = new BufferedWriter(new FileWriter(mLogFile, true));
                        mProcess = process = Runtime.getRuntime().exec(command);

                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));

                        // Split once per pass; for example, "Net,Http" gives the two substrings
                        // "Net" and "Http".
                        String[] arrFilter = mFilterString.split(",");
                        String line;
                        while ((line = br.readLine()) != null && bCanceledThread == false && mThread == this ) {

                            // with a filter set, only keep lines that match it, System.err or the package name
                            if ( mFilterString != null && !mFilterString.isEmpty() ) {

                                boolean bSkip = false;

                                for( String filter : arrFilter ) {
                                    if ( line.contains(filter) ) {
                                        bSkip = true;
                                        break;
                                    }
                                }

                                if ( line.contains("System.err") ) {
                                    bSkip = true;
                                }

                                if ( line.contains(logcatName) ) {
                                    bSkip = true;
                                }

                                if (!bSkip)
                                    continue;
                            }


                            Date fileDate = new Date(System.currentTimeMillis());

                            // While storage is low, lines are still read but thrown away rather
                            // than written.
                            if (isOverDeviceFreeSize()) {
                                continue;
                            }

                            // Every 2 seconds the code confirms the file still exists; if it was
                            // deleted, for instance by cleanLoggerFile, a new file is chosen and
                            // its count starts at zero.
                            if (System.currentTimeMillis() - lastCheckFileMS > 1000 * 2) {
                                File file = new File(mLogFile);

                                if( !file.exists()) {
                                    DebugLog.log("171013 - debug log not exist");
                                    bw.flush();
                                    bw.close();


                                    currentDate = format.format(fileDate);
                                    mLogFile = getLogFileName(mContext);
                                    mFileSize = 0;
                                    bw = new BufferedWriter(new FileWriter(mLogFile, true));
                                }

                                lastCheckFileMS = System.currentTimeMillis();
                            }

                            // Compares the yyyy-MM-dd strings, so the first line after midnight
                            // closes the file and opens one named for the new date.
                            if ( currentDate.compareTo(format.format(fileDate)) !=0 ) {
                                bw.flush();
                                bw.close();
                                currentDate = format.format (fileDate);
                                mLogFile = getLogFileName(mContext);
                                mFileSize = 0;
                                bw = new BufferedWriter(new FileWriter(mLogFile, true));
                            }

                            // Size is checked before writing, so a file can pass the cap by one
                            // line; getLogFileName then skips it because its length is over the
                            // cap.
                            if ( mFileSize > MAX_LOG_FILE_SIZE ) {

                                // create a file to catcher log
                                bw.flush();
                                bw.close();
                                mLogFile = getLogFileName(mContext);
                                mFileSize = 0;
                                bw = new BufferedWriter(new FileWriter(mLogFile, true));
                            }

                            // Lines that contain dalvikvm or AbsListView are never written.
                            boolean bDump = line.contains("dalvikvm");
                            if ( !bDump ) {
                                bDump = line.contains("AbsListView");
                            }

                            if (!bDump ) {

                                bw.append(line);
                                bw.newLine();

                                // Plus one for the newline.
                                mFileSize += line.length() + 1;
                                // Flushed after every line so that written lines reach the file
                                // without waiting for the pass to end.
                                bw.flush();
                            }
                        }

                        bw.flush();
                        bw.close();

                        // Records when the pass finished.
                        mPreviousLogTime = transferTimeFormat(System.currentTimeMillis());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        // Destroying logcat also closes its output, which br reads.
                        if (process != null) {
                            process.destroy();
                        }
                        try {
                            if (bw != null) {
                                bw.close();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                // Waits one second between passes unless cancelled; an interrupt cuts the wait
                // short, and the loop condition then ends the thread.
                if ( bCanceledThread == false ) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            } //end of while
        }

        /**
         * Overridden so that any interrupt of this thread also sets the cancel flag.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            bCanceledThread = true;
        }
    }


}
