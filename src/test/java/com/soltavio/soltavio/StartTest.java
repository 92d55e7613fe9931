/*
 * Starts the app as a launcher would by resolving the package's launch intent, and checks the main
 * screen's first state. That state is the app class, the home URL, the hidden bars and the
 * WebView's user agent and cache mode. launch is shared by the other test classes, so they all
 * start from the activity the manifest names rather than a fixed class. The second test shows that
 * the cache mode is picked from network state at start.
 */
package com.soltavio.soltavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app starts as a launcher starts it, and its main screen opens the home page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the manifest's MAIN/LAUNCHER activity, resolved through the package manager. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER activity, and its class
        // is then loaded by name.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, resume and the rest, so the activity is fully shown when
        // returned.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    @Test
    public void launcherOpensHomePage() throws Exception {
        Activity activity = launch().get();
        WebView webView = activity.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        boolean barShown = activity.findViewById(R.id.barcontainer).getVisibility() == View.VISIBLE;
        System.out.println("Loaded: " + url + ", bar shown: " + barShown);

        assertEquals("com.soltavio.SoltavioApp", activity.getApplication().getClass().getName());
        assertEquals("file:///android_asset/mainpage2/index.html", url);
        assertEquals(false, barShown);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        // The app appends a space and its English app name to the WebView's default user agent.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" " + activity.getString(R.string.app_eng_name)));
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
    }

    @Test
    public void offlineStartLoadsFromCache() throws Exception {
        // This must come before launch because the cache mode is chosen at start. With no active
        // network the app prefers cached pages.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        WebView webView = launch().get().findViewById(R.id.webView);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
    }
}
