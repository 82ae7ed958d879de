package com.elvato.plugin;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records an uncaught exception in the plug-in's log folder (the one writeLogs uses), then hands
 * it on to the handler that was in place before, so the app still ends as Android ends it.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final String activityName;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public ExceptionHandler(Activity activity) {
        activityName = activity != null ? activity.getClass().getName() : "";
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        File folder = new File(VideoInfo.VideosLocation + "/../logs");
        folder.mkdirs();
        String date = new SimpleDateFormat("yy.MM.dd-HH.mm.ss", Locale.FRANCE).format(new Date());
        File crashFile = new File(folder, "crash" + date + ".log");
        try (PrintWriter writer = new PrintWriter(new FileWriter(crashFile))) {
            writer.println("crash in " + activityName + " on thread " + thread.getName());
            throwable.printStackTrace(writer);
            Log.e(Constants.LOG_TAG, "crash recorded in " + crashFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e(Constants.LOG_TAG, "can't record the crash: " + e);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
