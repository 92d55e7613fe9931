package com.soltavio;

import android.app.Application;
import android.content.Context;

public class SoltavioApp extends Application {

    private static SoltavioApp instance = null;
    private Context mContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        instance = this;
    }

    public static SoltavioApp app() {
        return instance;
    }

    public Context context() {
        return mContext;
    }
}
