/*
 * Application class that keeps a static reference to itself and its application context, and
 * installs a default uncaught-exception handler that prints the trace, launches
 * CrashHandlerActivity (which restarts the main screen) and then kills the current process.
 */
package com.soltavio;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class SoltavioApp extends Application {

    private static SoltavioApp instance = null;
    private Context mContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        instance = this;

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                e.printStackTrace();
                Intent intent = new Intent(mContext, CrashHandlerActivity.class);
                // Required because the activity is started from the application context rather
                // than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Process.killProcess(Process.myPid());
            }
        });
    }

    public static SoltavioApp app() {
        return instance;
    }

    public Context context() {
        return mContext;
    }
}
