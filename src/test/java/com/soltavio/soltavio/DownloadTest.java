/*
 * Tests the app's download handling against a local HttpServer on a free port. The server serves
 * 5000 known bytes for any path ending in "/my file.bin", sends 404 for anything else, and counts
 * requests. Each test gets mounted fake external storage, a freshly launched activity and the
 * WebView's DownloadListener, which download calls as a page would. finish polls the main looper
 * until the app opens the file or shows a toast. Together they cover opening on Wi-Fi, asking
 * first off Wi-Fi, skipping files already present, and the failure toasts.
 */
package com.soltavio.soltavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** Downloads through the DownloadListener that MainActivity installs, from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Filled with i mod 256 in start, so the byte-by-byte comparison catches truncated, shifted or
     * reordered output.
     */
    static final byte[] BYTES = new byte[5000];

    HttpServer server;
    AtomicInteger requests = new AtomicInteger();
    Activity activity;
    DownloadListener listener;
    File folder;

    @Before
    public void start() throws Exception {
        for (int i = 0; i < BYTES.length; i++) {
            BYTES[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, which url reads back; a backlog of 0 means
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", exchange -> {
            requests.incrementAndGet();
            // getPath decodes the request path, so the "%20" the tests send matches the space
            // here.
            boolean found = exchange.getRequestURI().getPath().endsWith("/my file.bin");
            // A length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? BYTES.length : -1);
            if (found) {
                exchange.getResponseBody().write(BYTES);
            }
            exchange.close();
        });
        server.start();
        // Mounted storage is needed for any download; errorsToast unmounts it to check the SD-card
        // error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = StartTest.launch().get();
        listener = shadowOf((WebView) activity.findViewById(R.id.webView)).getDownloadListener();
        // The folder the app is expected to save into, the same path Util.getDownloadStorageRoot
        // builds.
        folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    void onWifi() {
        ConnectivityManager connManager = activity.getSystemService(ConnectivityManager.class);
        // Makes the active network connected Wi-Fi. Without this call the default network is taken
        // as not Wi-Fi, which offWifiAsksFirst relies on.
        shadowOf(connManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    void download(String name) {
        // The content length of 5000 is what the confirmation dialog shows as a size.
        listener.onDownloadStart(url(name), "agent", "", "application/octet-stream", BYTES.length);
    }

    /** Runs the main looper until the download has opened its file or told of a failure. */
    Intent finish() throws InterruptedException {
        // Up to 200 rounds of 25 ms, about 5 s. Sleeping lets the transfer progress off the main
        // thread, and idling runs what it posted back. The loop stops at the first started
        // activity or any toast.
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // Consumes the started intent; null means the download ended in a failure toast instead.
        return shadowOf(activity).getNextStartedActivity();
    }

    void assertOpened(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/octet-stream", intent.getType());
        // The saved file keeps the decoded name "my file.bin".
        assertEquals(new File(folder, "my file.bin").getPath(), intent.getData().getPath());
    }

    @Test
    public void onWifiDownloadsThenOpens() throws Exception {
        onWifi();
        download("my%20file.bin");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertOpened(finish());
        assertFalse(dialog.isShowing());
        assertArrayEquals(BYTES, Files.readAllBytes(new File(folder, "my file.bin").toPath()));

        // already there: opened at once, with no download
        int served = requests.get();
        download("my%20file.bin");
        // The file exists, so the app opens it straight away without finish, and the request count
        // shows the server was not asked again.
        assertOpened(shadowOf(activity).getNextStartedActivity());
        assertEquals(served, requests.get());
    }

    @Test
    public void offWifiAsksFirst() throws Exception {
        download("my%20file.bin");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // 5000 bytes / 1024 = 4.88, shown as "4.9KB" by one-decimal formatting.
        assertTrue(shadowOf(dialog).getTitle().toString().contains("(4.9KB)"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining must not even contact the server.
        assertEquals(0, requests.get());

        download("my%20file.bin");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOpened(finish());
    }

    @Test
    public void errorsToast() throws Exception {
        onWifi();
        download("missing.bin");
        assertNull(finish());
        assertEquals("下载失败, 请稍后再试！", ShadowToast.getTextOfLatestToast());
        // The 404 leaves no partial file behind.
        assertEquals(0, folder.list().length);

        Files.delete(folder.toPath());
        // A plain file now stands where the download folder was, so the folder can neither be
        // found as a directory nor created.
        new FileOutputStream(folder).close();
        download("my%20file.bin");
        assertEquals("错误：创建下载目录失败", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        download("my%20file.bin");
        // With storage unmounted, the SD-card error is reported instead of the folder error.
        assertEquals("错误：没有找到SD卡", ShadowToast.getTextOfLatestToast());
    }
}
