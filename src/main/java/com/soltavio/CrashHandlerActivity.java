/*
 * Landing screen for the crash handler: it logs its start, launches MainActivity and finishes
 * itself, so the app reopens on the main screen after a crash.
 */
package com.soltavio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.soltavio.soltavio.MainActivity;

public class CrashHandlerActivity extends Activity {
    public static final String TAG = "CrashHandler";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "CrashHandle onCreate");

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
