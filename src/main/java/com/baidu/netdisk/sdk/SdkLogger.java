/*
 * Sends SDK messages to logcat under one fixed tag, prefixed with the caller's tag and filtered by
 * severity flags fixed at class load. A separate path appends formatted lines to a log file on
 * external storage: writeLog opens the stream lazily through openLogFile, and rotateLogFile
 * archives the current file and reopens a fresh one. logStream and fileReady are shared static
 * state; openLogFile and rotateLogFile are synchronized, writeLog is not.
 */
package com.baidu.netdisk.sdk;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SdkLogger
{
    private static final boolean enabled = isEnabled();
    /**
     * Larger values are more severe, and a group is enabled when logLevel is at or below its
     * level, so 2 enables all four groups while 8 would keep only warn and error.
     */
    private static int logLevel = 2;
    private static int defaultLevel = 2;
    private static int errorLevel = 16;
    private static int warnLevel = 8;
    private static int infoLevel = 4;
    private static int verboseLevel = 2;
    /**
     * Evaluated once during static initialization, so later changes to logLevel do not affect
     * these flags.
     */
    private static boolean verboseEnabled = (logLevel <= verboseLevel);
    private static boolean infoEnabled = (logLevel <= infoLevel);
    private static boolean warnEnabled = (logLevel <= warnLevel);
    private static boolean errorEnabled = (logLevel <= errorLevel);
    private static final String TAG = "NetDiskSDK";
    private static final String LOG_FILE_NAME = "NetDiskSDK.log";
    /**
     * Arguments are the same Date twice, for %tF (yyyy-MM-dd) and %tT (HH:mm:ss), followed by
     * level, tag and message.
     */
    private static final String LOG_FORMAT = "[%tF %tT][%s][%s]%s";
    private static PrintStream logStream;
    private static boolean fileReady = false;

    private static boolean isEnabled()
    {
        return true;
    }

    public static void verbose(String tag, String msg)
    {
        if (verboseEnabled)
        {
            Log.v(TAG, tag + " : " + msg);
        }
    }

    public static void verbose(String tag, String msg, Throwable t)
    {
        if (verboseEnabled)
        {
            Log.v(TAG, tag + " : " + msg, t);
        }
    }

    /**
     * Debug output shares the verbose flag rather than having its own level.
     */
    public static void debug(String tag, String msg)
    {
        if (verboseEnabled)
        {
            Log.d(TAG, tag + " : " + msg);
        }
    }

    private static void debug(String tag, String msg, Throwable t)
    {
        if (verboseEnabled)
        {
            Log.d(TAG, tag + " : " + msg, t);
        }
    }

    public static void info(String tag, String msg)
    {
        if (infoEnabled)
        {
            Log.i(TAG, tag + " : " + msg);
        }
    }

    private static void info(String tag, String msg, Throwable t)
    {
        if (infoEnabled)
        {
            Log.i(TAG, tag + " : " + msg, t);
        }
    }

    private static void warn(String tag, String msg)
    {
        if (warnEnabled)
        {
            Log.w(TAG, tag + " : " + msg);
        }
    }

    public static void warn(String tag, String msg, Throwable t)
    {
        if (warnEnabled)
        {
            Log.w(TAG, tag + " : " + msg, t);
        }
    }

    public static void error(String tag, String msg)
    {
        if (errorEnabled)
        {
            Log.e(TAG, tag + " : " + msg);
        }
    }

    public static void error(String tag, String msg, Throwable t)
    {
        if (errorEnabled)
        {
            Log.e(TAG, tag + " : " + msg, t);
        }
    }

    private static void writeLog(String level, String tag, String msg, Throwable t)
    {
        if (!fileReady)
            openLogFile();
        // checkError flushes and reports whether the stream has failed; a missing or failed stream
        // clears fileReady so the next call retries opening.
        if ((logStream != null) && (!logStream.checkError()))
        {
            Date date = new Date();
            logStream.printf(LOG_FORMAT, date, date, level, tag, " : " + msg);
            logStream.println();
            if (t != null)
            {
                t.printStackTrace(logStream);
                logStream.println();
            }
        }
        else
        {
            fileReady = false;
        }
    }

    private static synchronized void openLogFile()
    {
        try
        {
            // Re-checked under the lock because writeLog tests fileReady without it, so two
            // threads can both get here.
            if (fileReady) {
                return;
            }

            File extDir = Environment.getExternalStorageDirectory();
            if (extDir != null)
            {
                File logFile = new File(extDir, LOG_FILE_NAME);
                // createNewFile leaves an existing file alone and the stream appends with
                // auto-flush, so earlier content is kept; any previous stream is closed first.
                logFile.createNewFile();
                if (logStream != null) {
                    logStream.close();
                }
                logStream = new PrintStream(new FileOutputStream(logFile, true), true);
                fileReady = true;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "catch root error", e);
        }
    }

    @Override
    protected final void finalize()
            throws Throwable
    {
        if (logStream != null) {
            logStream.close();
        }
        super.finalize();
    }

    // Moves the current log file aside under a timestamped name and starts a fresh one
    private static synchronized String rotateLogFile()
    {
        try
        {
            File extDir = Environment.getExternalStorageDirectory();
            if (extDir == null) {
                return null;
            }

            File logFile = new File(extDir, LOG_FILE_NAME);
            // The archive name has second resolution, so two rotations within one second target
            // the same name. The renameTo result is not checked, and delete plus createNewFile
            // then leave an empty file. The method returns the archive path, or null without
            // external storage or on IOException.
            String timeStr = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            File newFile = new File(extDir, "NetDiskSDK_" + timeStr + ".log");
            logFile.renameTo(newFile);
            logFile.delete();
            logFile.createNewFile();
            if (logStream != null) {
                logStream.close();
            }
            logStream = new PrintStream(new FileOutputStream(logFile, true), true);
            return newFile.getAbsolutePath();
        }
        catch (IOException e) {
        }
        return null;
    }
}
