/*
 * Checks three app-wide parts through a launched activity. A connectivity broadcast shows a toast
 * while the activity lives. The default uncaught-exception handler starts CrashHandlerActivity in
 * a new task and kills the process, and that activity then starts MainActivity and finishes.
 * Destroying the activity deletes old files from the cache's "pages" folder. The network test sets
 * each network type's state separately, since the receiver's answer depends on which type is
 * connected.
 */
package com.soltavio.soltavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import com.soltavio.CrashHandlerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The network receiver, the crash restart and the cache cleanup, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class JoinedPartsTest {

    static void setNetwork(ShadowConnectivityManager connManager, int type, boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // The state is set per type with setNetworkInfo rather than as the active network.
        connManager.setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true, state));
    }

    static String toastOnNetworkChange(Activity activity) {
        // Resetting first makes a broadcast that shows no toast return null instead of an older
        // toast.
        ShadowToast.reset();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void networkChangeToasts() throws Exception {
        ActivityController<? extends Activity> controller = StartTest.launch();
        Activity activity = controller.get();
        ShadowConnectivityManager connManager = shadowOf(activity.getSystemService(ConnectivityManager.class));
        setNetwork(connManager, ConnectivityManager.TYPE_WIFI, false);
        setNetwork(connManager, ConnectivityManager.TYPE_MOBILE, false);
        assertEquals("网络连接已断开", toastOnNetworkChange(activity));
        setNetwork(connManager, ConnectivityManager.TYPE_WIFI, true);
        // Wi-Fi and mobile give different numbers after the colon, 1 and 2.
        assertEquals("网络连接成功:1", toastOnNetworkChange(activity));
        setNetwork(connManager, ConnectivityManager.TYPE_WIFI, false);
        setNetwork(connManager, ConnectivityManager.TYPE_MOBILE, true);
        assertEquals("网络连接成功:2", toastOnNetworkChange(activity));

        controller.destroy();
        // After destroy no toast appears, so the receiver lives only as long as the activity.
        assertEquals(null, toastOnNetworkChange(activity));
    }

    @Test
    public void crashRestartsMainScreen() throws Exception {
        Activity activity = StartTest.launch().get();
        // Calls the installed default handler directly, as an uncaught exception on this thread
        // would.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
        Intent restart = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(CrashHandlerActivity.class.getName(), restart.getComponent().getClassName());
        // NEW_TASK is required because the restart is started from the application, not from an
        // activity.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Building the crash activity from the captured intent checks the second half of the
        // restart.
        CrashHandlerActivity crashHandler = Robolectric.buildActivity(CrashHandlerActivity.class, restart).create().get();
        assertEquals(MainActivity.class.getName(), shadowOf(crashHandler).getNextStartedActivity().getComponent().getClassName());
        assertTrue(crashHandler.isFinishing());
    }

    @Test
    public void destroyClearsOldCacheFiles() throws Exception {
        ActivityController<? extends Activity> controller = StartTest.launch();
        File folder = new File(controller.get().getCacheDir(), "pages");
        folder.mkdirs();
        File old = new File(folder, "old.html");
        File fresh = new File(folder, "fresh.html");
        new FileOutputStream(old).close();
        new FileOutputStream(fresh).close();
        // One file a minute older and one a minute newer than now. Destroy must delete the first
        // and keep the second.
        old.setLastModified(System.currentTimeMillis() - 60000);
        fresh.setLastModified(System.currentTimeMillis() + 60000);

        controller.destroy();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
