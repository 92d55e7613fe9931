/*
 * Drives MainActivity's WebViewClient and WebChromeClient directly under Robolectric and checks
 * how the screen answers: button bar, progress bar, error pages, history, certificate errors,
 * full-screen video and the back key. Each test gets a freshly launched activity, with the clients
 * taken from the WebView's shadow and home already in the shadow's history. The helpers act for
 * the real WebView. follow has the app take a link, loaded records the page the app then loaded,
 * and finished reports the current page after goBack or goForward. Idling the main looper lets
 * work the app posted run before the asserts.
 */
package com.soltavio.soltavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.security.Permission;

/** Browsing through the clients that MainActivity installs in its WebView. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    /**
     * The page the launched app loads first. It is also the only entry start puts in the shadow's
     * history, so it is the page that back navigation ends at.
     */
    static final String HOME = "file:///android_asset/mainpage2/index.html";
    static final String A = "https://example.org/a";
    static final String B = "https://example.org/b";
    static final String C = "https://example.org/c";
    static final String D = "https://example.org/d";

    Activity activity;
    WebView webView;
    ShadowWebView shadow;
    WebViewClient client;
    WebChromeClient chrome;

    @Before
    public void start() throws Exception {
        activity = StartTest.launch().get();
        webView = activity.findViewById(R.id.webView);
        shadow = shadowOf(webView);
        client = shadow.getWebViewClient();
        chrome = shadow.getWebChromeClient();
        // from here on the WebView reports each load to its clients, as a real one does
        shadow.performSuccessfulPageLoadClientCallbacks();
        // The launch load is not in the shadow's history on its own, so goBack, canGoBack and
        // getUrl would have no home entry without this push.
        shadow.pushEntryToHistory(HOME);
    }

    /** A link taken in the page. */
    void follow(String url) {
        // True means the app handles the link itself rather than letting the WebView load it. For
        // a web link it then loads the URL, which loaded picks up as the last loaded URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        loaded();
    }

    /** The WebView records the page it was told to load, then reports it. */
    void loaded() {
        // Pushing the last loaded URL makes it the current history entry, so getUrl, goBack and
        // canGoBack see it.
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
    }

    /** The WebView reports the page it went back or forward to. */
    void finished() {
        client.onPageFinished(webView, webView.getUrl());
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    boolean enabled(int id) {
        // The app marks a disabled bar button by a colour filter on its image, so no filter means
        // enabled.
        return ((ImageView) activity.findViewById(id)).getColorFilter() == null;
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    void backKey() {
        // Calls the activity's handler directly, so the app's own back-key logic runs without key
        // dispatch.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The error page that a failed load of url shows. */
    String failAndShowError(String url) {
        // A host-lookup failure makes the app show its error page through loadDataWithBaseURL. The
        // failed URL as base URL is what this helper checks.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "not found", url);
        ShadowLooper.idleMainLooper();
        ShadowWebView.LoadDataWithBaseURL page = shadow.getLastLoadDataWithBaseURL();
        assertEquals(url, page.baseUrl);
        return page.data;
    }

    @Test
    public void followLink() {
        // Starting a page other than home shows both the progress bar and the button bar.
        client.onPageStarted(webView, A, null);
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        assertEquals(View.VISIBLE, visibility(R.id.barcontainer));

        follow(A);
        assertEquals(A, shadow.getLastLoadedUrl());
        // The load already finished, so the progress bar is hidden but keeps its space (INVISIBLE,
        // not GONE).
        assertEquals(View.INVISIBLE, visibility(R.id.progressBar));
        assertEquals(View.VISIBLE, visibility(R.id.barcontainer));
        assertTrue(enabled(R.id.img_back));
        assertFalse(enabled(R.id.img_forward));
        assertTrue(enabled(R.id.img_share));

        // Back on home, forward becomes possible, share is disabled and the whole bar is hidden.
        webView.goBack();
        finished();
        assertTrue(enabled(R.id.img_forward));
        assertFalse(enabled(R.id.img_share));
        assertEquals(View.GONE, visibility(R.id.barcontainer));

        webView.goForward();
        // A finish that reports about:blank is checked to leave the WebView on the home URL.
        client.onPageFinished(webView, "about:blank");
        assertEquals(HOME, webView.getUrl());
    }

    @Test
    public void mailLinkGoesToMailApp() {
        // mailto is handed to another app as ACTION_VIEW. The WebView stays on home, and the app's
        // history does not count the mail link, so A's error page still goes back to home.
        follow("mailto:someone@example.org");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:someone@example.org", mail.getDataString());
        assertEquals(HOME, shadow.getLastLoadedUrl());
        follow(A);
        assertTrue(failAndShowError(A).contains("href=\"" + HOME + "\">Back"));
    }

    @Test
    public void loadProgress() {
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        // Below 100 the bar shows the value; at 100 it is hidden but keeps its space.
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.INVISIBLE, progressBar.getVisibility());
    }

    @Test
    public void barButtons() {
        // On home there is nothing to share, so no activity starts.
        click(R.id.img_share);
        assertNull(shadowOf(activity).getNextStartedActivity());

        follow(A);
        follow(B);
        click(R.id.img_back);
        assertEquals(A, webView.getUrl());
        click(R.id.img_forward);
        assertEquals(B, webView.getUrl());

        // Share wraps an ACTION_SEND in a chooser, with the current URL as text and the page title
        // as subject.
        click(R.id.img_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(B, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(webView.getTitle(), share.getStringExtra(Intent.EXTRA_SUBJECT));

        click(R.id.img_home);
        // The home button only tells the WebView to load home; loaded makes it the current entry
        // before the bar is checked.
        loaded();
        assertEquals(HOME, webView.getUrl());
        assertEquals(View.GONE, visibility(R.id.barcontainer));
    }

    @Test
    public void errorPageFilled() {
        follow(A);
        follow(B);
        String page = failAndShowError(B);
        // No placeholder token beginning with "soltavio_" may be left unfilled. The page links the
        // failed URL B, the page before it A, home and the asset stylesheet.
        assertFalse(page.contains("soltavio_"));
        for (String url : new String[] {B, A, HOME, "file:///android_asset/mainpage2/style.css"}) {
            assertTrue(page.contains("href=\"" + url + "\""));
        }
        // a failed URL with markup in its query is shown as text
        page = failAndShowError(A + "?q=a<b>\"c\"&d");
        // Each of <, >, " and & becomes its HTML entity, so "a<b>" ends up as "a&lt;b&gt;".
        assertTrue(page.contains("href=\"" + A + "?q=a&lt;b&gt;&quot;c&quot;&amp;d\""));
        assertFalse(page.contains("<b>"));
    }

    @Test
    public void historyRules() {
        // the first page out: the page before it is home
        follow(A);
        // The error page's Back link points at the page before the failed one in the app's own
        // history.
        assertTrue(failAndShowError(A).contains("href=\"" + HOME + "\">Back"));
        // a page visited again drops what came after it
        follow(B);
        webView.goBack();
        // Going back to A makes A the visited page again, so B is dropped and C follows A.
        finished();
        follow(C);
        assertTrue(failAndShowError(C).contains("href=\"" + A + "\">Back"));
        // a redirect's target joins the history
        client.onPageFinished(webView, D);
        follow(B);
        assertTrue(failAndShowError(B).contains("href=\"" + D + "\">Back"));
    }

    @Test
    public void certificateErrorRefusesPage() {
        final boolean[] cancelled = {false};
        // The SslError is passed as null. The test passes only if the handler gets cancel, and
        // proceed fails it at once.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }

            @Override
            public void proceed() {
                fail("page with a bad certificate loaded");
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    /** The page's video goes full screen; returns the video view. */
    View showVideo() {
        View video = new View(activity);
        // A null CustomViewCallback is passed, so hiding must not depend on one.
        chrome.onShowCustomView(video, null);
        return video;
    }

    @Test
    public void fullScreenVideo() {
        follow(A);
        View video = showVideo();
        ViewGroup videoLayout = activity.findViewById(R.id.videoLayout);
        assertEquals(videoLayout, video.getParent());
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertEquals(View.INVISIBLE, visibility(R.id.nonVideoLayout));
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with the two flags ignores any other window flags. Both must be set while the
        // video shows and both cleared after.
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        // Full-screen video turns the screen to landscape and hides the bar; hiding it goes back
        // to portrait and shows the bar.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, visibility(R.id.barcontainer));

        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, visibility(R.id.nonVideoLayout));
        assertEquals(0, activity.getWindow().getAttributes().flags & flags);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, visibility(R.id.barcontainer));
    }

    @Test
    public void backKeyLeavesVideoThenGoesBackThenExits() {
        follow(A);
        follow(B);
        View video = showVideo();
        // The first press only closes the video and leaves B showing; the second goes back to A.
        backKey();
        assertNull(video.getParent());
        assertEquals(B, webView.getUrl());
        backKey();
        assertEquals(A, webView.getUrl());

        // home again: the WebView could go back, but the app's history ends there
        click(R.id.img_home);
        loaded();
        assertTrue(webView.canGoBack());
        backKey();
        // The app shows a toast asking for a second press instead of going back, so the WebView
        // stays on home.
        assertEquals("再按一次退出程序...", ShadowToast.getTextOfLatestToast());
        assertEquals(HOME, webView.getUrl());
        // The manager turns System.exit into a SecurityException that carries the status. Its
        // empty checkPermission allows everything else, including resetting it to null in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            backKey();
            fail("a second press within a second did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }
}
