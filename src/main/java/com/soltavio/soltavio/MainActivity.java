/*
 * Runs a single-WebView browser that opens on a page bundled in the app assets, with a progress
 * bar, a bottom bar of back, forward, share and home buttons, and fullscreen video through the
 * chrome client. The WebViewClient callbacks drive the flow: link clicks are added to a URL list,
 * page start and finish update the progress bar and buttons, and load errors render an asset
 * template filled with the failed and previous URLs. Downloads reuse a same-named file in the
 * download directory or fetch it on a background task with a progress dialog, then open it in an
 * external viewer.
 */
package com.soltavio.soltavio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.soltavio.utils.ApplicationUtils;
import com.soltavio.utils.FileUtil;
import com.soltavio.utils.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import name.cpr.VideoEnabledWebChromeClient;
import name.cpr.VideoEnabledWebView;

public class MainActivity extends AppCompatActivity {

    /**
     * Asset folder of the bundled pages; any URL containing it counts as local and is never
     * offered for sharing.
     */
    public static String SOLTAVIO_ROOT = "file:///android_asset/mainpage2";
    public static String HOME_PAGE = SOLTAVIO_ROOT + "/index.html";
    /**
     * Asset path, relative to the assets root, of the error page template read by onLoadErr.
     */
    public static String ERROR_PAGE_TEMPLATE = "mainpage2/error.html";

    /**
     * Placeholder words in the error template, each replaced by onLoadErr with a URL or the asset
     * root.
     */
    private static String SOLTAVIO_ASSETS_TAG = "soltavio_assets";
    private static String SOLTAVIO_HOME_TAG = "soltavio_home_url";
    private static String SOLTAVIO_ERRURL_TAG = "soltavio_err_url";
    private static String SOLTAVIO_LASTURL_TAG = "soltavio_last_url";

    private FrameLayout layout = null;
    private ProgressBar progressBar = null;
    private VideoEnabledWebView curWebView = null;
    private VideoEnabledWebChromeClient curWebChromeClient = null;

    private FrameLayout bar_container = null;
    private View bar_layout = null;
    private ImageView bar_layout_back = null;
    private ImageView bar_layout_forward = null;
    private ImageView bar_layout_share = null;
    private ImageView bar_layout_home = null;

    /**
     * Time in milliseconds of the last back press that showed the exit hint; myExit compares the
     * next press against it.
     */
    private long firstTime = 0;

    /**
     * Ordered list of visited URLs with no duplicates, since addHistory and redirectHistory append
     * only absent entries; its size gates the back key, and getHistory(-2) supplies the previous
     * page for the error template.
     */
    private List<String> history_urls = new ArrayList<>();

    /**
     * Shows a toast on each connectivity change; registered in onCreate and unregistered in
     * onDestroy.
     */
    private NetWorkBroadcastReceiver netWorkBroadcastReceiver = new NetWorkBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        layout = (FrameLayout) findViewById(R.id.container);
        bar_container = (FrameLayout) findViewById(R.id.barcontainer);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setMax(100);
        progressBar.setVisibility(View.INVISIBLE);

        // The WebView must exist before the home page is recorded and loaded.
        createWebView();
        curWebView.requestFocus();

        // Seeds the history with the home page; the back key goes back in the WebView only once
        // the list holds more than this one entry.
        addHistory(HOME_PAGE);
        curWebView.loadUrl(HOME_PAGE);

        initBar();

        // Listens for the system connectivity broadcast for as long as the activity lives.
        registerReceiver(netWorkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(netWorkBroadcastReceiver);
        // Passing the current time deletes every cache file and folder last modified before this
        // moment.
        clearCacheFolder(getCacheDir(), System.currentTimeMillis());
        super.onDestroy();
    }

    /**
     * Inflates the WebView layout, configures settings, the page client and the video-aware chrome
     * client, and adds it to the container; the same layout holds the views the chrome client
     * swaps between for fullscreen video.
     */
    private void createWebView() {
        View webview_layout = getLayoutInflater().inflate(R.layout.webview_layout, null);
        curWebView = webview_layout.findViewById(R.id.webView);
        curWebView.setScrollbarFadingEnabled(true);
        curWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        curWebView.setDrawingCacheEnabled(true);

        WebSettings webSettings = curWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Cache mode is chosen once, at creation: normal loading when online, cached copies
        // preferred when offline.
        if (Util.isNetworkAvailable(MainActivity.this)) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);        //开启Database
        webSettings.setDomStorageEnabled(true);        //开启DomStorage

        // 设置自定义UserAgent
        String ua = webSettings.getUserAgentString();
        // Appends the app's name string to the default user agent so served pages can tell they
        // run inside this app.
        ua = ua + " " + getString(R.string.app_eng_name);
        webSettings.setUserAgentString(ua);

        curWebView.setDownloadListener(new MyWebViewDownLoadListener());

        curWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Mail and phone links are handed to the system; every other URL is recorded in
                // the history list and loaded in this same WebView, and returning true tells the
                // WebView the load was handled here.
                if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                    onMailTo(url);
                    return true;
                }
                addHistory(url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar stays hidden only on the home page; back is enabled while forward and
                // share wait until the page finishes.
                showHideProgress(true);
                showHideBar(url);
                updateBarPageStarted();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Trims or extends the history to match the page that actually finished, covering
                // back navigation and redirects.
                redirectHistory(url);
                showHideProgress(false);
                showHideBar(url);
                updateBarPageFinished();

                // A blank page is skipped by stepping back to the previous entry.
                if (url.equals("about:blank")) {
                    curWebView.goBack();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // reject pages with invalid certificates
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Hides the progress bar and replaces the failed page with the filled error
                // template.
                showHideProgress(false);
                onLoadErr(view, errorCode, description, failingUrl);
            }

        });


        View nonVideoLayout = webview_layout.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = webview_layout.findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

        // Chrome client that moves video into the video layout for fullscreen and reports page
        // load progress.
        curWebChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, curWebView) {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress arrives as a percentage from 0 to 100; 100 fills and hides the bar, any
                // other value shows it at that level.
                if (progress == 100) {
                    progressBar.setProgress(100);
                    showHideProgress(false);
                } else {
                    showHideProgress(true);
                    progressBar.setProgress(progress);
                }
            }
        };

        curWebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Entering fullscreen hides the bottom bar, sets the fullscreen and keep-screen-on
                // window flags, dims the system bars and forces landscape; leaving it clears those
                // flags, restores the bar and returns to portrait.
                showHideBar(!fullscreen);

                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        //noinspection all
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        //noinspection all
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
        curWebView.setWebChromeClient(curWebChromeClient);

        webview_layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layout.addView(webview_layout);
    }

    /**
     * Builds the bottom bar with back, forward and share greyed out and home enabled; the
     * container stays gone until a non-home page starts loading.
     */
    private void initBar() {
        bar_layout = getLayoutInflater().inflate(R.layout.bar_layout, null);
        bar_layout_back = bar_layout.findViewById(R.id.img_back);
        bar_layout_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Greyed buttons still receive clicks, so each handler checks whether its action
                // is possible.
                if (curWebView.canGoBack()) {
                    curWebView.goBack();
                }
            }
        });
        disableImageView(bar_layout_back);

        bar_layout_forward = bar_layout.findViewById(R.id.img_forward);
        bar_layout_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (curWebView.canGoForward()) {
                    curWebView.goForward();
                }
            }
        });
        disableImageView(bar_layout_forward);

        bar_layout_share = bar_layout.findViewById(R.id.img_share);
        bar_layout_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = curWebView.getUrl();
                // Only remote pages are shared; local asset pages and a null URL are ignored.
                if (url != null && !url.contains(SOLTAVIO_ROOT)) {
                    ApplicationUtils.sharePage(MainActivity.this, curWebView.getTitle(), url);
                }
            }
        });
        disableImageView(bar_layout_share);

        bar_layout_home = bar_layout.findViewById(R.id.img_home);
        bar_layout_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the home page directly; it is already in the history from onCreate, so no
                // entry is added.
                curWebView.loadUrl(HOME_PAGE);
            }
        });
        enableImageView(bar_layout_home);

        bar_layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        bar_container.addView(bar_layout);
        bar_container.setVisibility(View.GONE);
    }

    /**
     * The bar is shown on every page except an exact match of the home page URL.
     */
    void showHideBar(String url) {
        showHideBar(!url.equals(HOME_PAGE));
    }

    /**
     * Visibility is changed only when it differs from the requested state.
     */
    void showHideBar(boolean show) {

        if (show) {
            if (bar_container.getVisibility() != View.VISIBLE) {
                bar_container.setVisibility(View.VISIBLE);
            }
        } else {
            if (bar_container.getVisibility() != View.GONE) {
                bar_container.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Enabled look: no tint and the button background drawable.
     */
    void enableImageView(ImageView v) {
        v.clearColorFilter();
        v.setBackgroundResource(R.drawable.btn_bg);
    }

    /**
     * Disabled look: grey multiply tint on a transparent background; clicks are not blocked.
     */
    void disableImageView(ImageView v) {
        v.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        v.setBackgroundResource(R.color.transparent);
    }

    void updateBarPageStarted() {
        enableImageView(bar_layout_back);
        disableImageView(bar_layout_forward);
        disableImageView(bar_layout_share);
    }

    /**
     * Forward follows the WebView's forward history; share is enabled only for URLs outside the
     * asset root.
     */
    void updateBarPageFinished() {
        if (curWebView.canGoForward()) {
            enableImageView(bar_layout_forward);
        } else {
            disableImageView(bar_layout_forward);
        }

        enableImageView(bar_layout_share);

        String url = curWebView.getUrl();
        if (url == null || url.contains(SOLTAVIO_ROOT)) {
            disableImageView(bar_layout_share);
        } else {
            enableImageView(bar_layout_share);
        }
    }

    /**
     * The hidden state is INVISIBLE rather than GONE, so the bar keeps its space in the layout.
     */
    void showHideProgress(boolean show) {
        if (show) {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (progressBar.getVisibility() != View.INVISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns a history entry by position, counting from the end for negative indices, or the home
     * page when out of range; with [home, a, b], index -2 gives 3 - 2 = 1, which is a, while with
     * two entries -2 gives 0, which the real_index > 0 check turns away, so the home page comes
     * back.
     */
    private String getHistory(int index) {
        int size = history_urls.size();

        if (index >= 0) {
            if (size > index) {
                return history_urls.get(index);
            }
        } else if (index < 0) {
            int real_index = size + index;
            if (size > real_index && real_index > 0) {
                return history_urls.get(real_index);
            }
        }

        return HOME_PAGE;
    }

    /**
     * Appends url only if no equal entry exists, keeping the list free of duplicates.
     */
    private void addHistory(String url) {
        int size = history_urls.size();
        int findIndex = -1;
        for (int i = 0; i < size; i++) {
            if (history_urls.get(i).equals(url)) {
                findIndex = i;
                break;
            }
        }

        if (findIndex == -1) {
            history_urls.add(url);
        }
    }

    /**
     * Called when a page finishes: if url is already listed, everything after it is dropped, so
     * going back from [home, a, b] to a leaves [home, a]; otherwise url is appended, which records
     * pages reached by redirects or without a click.
     */
    private void redirectHistory(String url) {
        int size = history_urls.size();
        int findIndex = -1;
        for (int i = 0; i < size; i++) {
            if (history_urls.get(i).equals(url)) {
                findIndex = i;
                break;
            }
        }

        if (findIndex != -1) {
            history_urls = history_urls.subList(0, findIndex + 1);
        } else {
            history_urls.add(url);
        }
    }

    /**
     * Opens the mailto or tel URI with whatever app handles ACTION_VIEW for it, such as a mail
     * client or dialer.
     */
    private void onMailTo(String url) {
        Intent sendMail = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(sendMail);
    }

    /**
     * Builds the error page from the asset template: the home tag becomes the home page, the error
     * tag the failed URL, the last-URL tag the previous history entry and the assets tag the asset
     * root, with both URLs HTML-escaped before insertion.
     */
    private void onLoadErr(WebView webView, int errCode, String desc, String url) {
        String errHtml = FileUtil.ReadFileContentFromAsset(MainActivity.this, ERROR_PAGE_TEMPLATE);

        errHtml = errHtml.replace(SOLTAVIO_HOME_TAG, HOME_PAGE);
        errHtml = errHtml.replace(SOLTAVIO_ERRURL_TAG, TextUtils.htmlEncode(url));
        errHtml = errHtml.replace(SOLTAVIO_LASTURL_TAG, TextUtils.htmlEncode(getHistory(-2)));
        errHtml = errHtml.replace(SOLTAVIO_ASSETS_TAG, SOLTAVIO_ROOT);
        // Line breaks are stripped from the finished markup before it is loaded.
        errHtml = errHtml.replace("\n", "");

        // Relative references in the error page resolve against the failed URL.
        webView.loadDataWithBaseURL(url, errHtml, "text/html", "utf-8", null);
    }

    /**
     * On Wi-Fi the download starts at once; on other connections a dialog showing the formatted
     * content length asks first, and only its positive button starts the task.
     */
    private void doDownload(String url, String mimetype, long contentLength) {
        if (Util.isWifi(MainActivity.this)) {
            DownloaderTask task = new DownloaderTask(mimetype);
            task.execute(url);
        } else {
            String fSize = Util.formatFileSize(contentLength);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle("您当前不是WIFI，确定继续下载(" + fSize + ")吗？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    DownloaderTask task = new DownloaderTask(mimetype);
                    task.execute(url);
                }
            });

            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog ad = builder.create();
            ad.setCancelable(true);
            ad.setCanceledOnTouchOutside(true);

            builder.create().show();
        }
    }

    /**
     * A file already in the download directory is opened directly instead of being fetched again.
     */
    private void useLocalFile(String downloadPath, String mimetype, long contentLength) {
        startDownloadFile(downloadPath, mimetype);
    }

    /**
     * Derives the local path from the last URL path segment, URL-decoded and cut to its final name
     * component: a segment a%2Fb.apk decodes to a/b.apk and becomes b.apk in the download root.
     */
    private String getLocalPathByUrl(String url) {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        fileName = URLDecoder.decode(fileName);
        fileName = new File(fileName).getName();

        String downloadDir = Util.getDownloadStorageRoot();

        String downloadPath = downloadDir + "/" + fileName;

        return downloadPath;
    }

    /**
     * Opens the file at path in an external viewer through an ACTION_VIEW intent with a file URI
     * and the given MIME type, in a new task.
     */
    private void startDownloadFile(String path, String mimetype) {
        File file = new File(path);
        Uri uri = Uri.fromFile(file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, mimetype);
        startActivity(intent);
    }

    /**
     * Handles WebView download requests: it requires external storage and a download directory,
     * then either opens a same-named local file or downloads it.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            if (!Util.hasStorage()) {
                Toast.makeText(MainActivity.this, "错误：没有找到SD卡", Toast.LENGTH_LONG).show();
            } else {
                String downloadDir = Util.getDownloadStorageRoot();
                if (!Util.createDir(downloadDir)) {
                    Toast.makeText(MainActivity.this, "错误：创建下载目录失败", Toast.LENGTH_LONG).show();
                } else {
                    String localPath = getLocalPathByUrl(url);
                    File file = new File(localPath);
                    if (file.exists()) {
                        useLocalFile(localPath, mimetype, contentLength);
                    } else {
                        doDownload(url, mimetype, contentLength);
                    }
                }
            }
        }
    }

    /**
     * Single download progress dialog; null when none is shown, which keeps showProgressDialog
     * from opening a second one.
     */
    private ProgressDialog mDialog = null;

    /**
     * Downloads one URL in the background: bytes go to a uniquely named temp file in the download
     * directory, which is renamed to the final name on success; the result is that final path or
     * null on any failure, and onPostExecute opens it or shows a failure toast.
     */
    private class DownloaderTask extends AsyncTask<String, Integer, String> {
        /**
         * MIME type passed on to the viewer intent once the download finishes.
         */
        private String downloadMimetype = "*/*";

        public DownloaderTask(String mimetype) {
            downloadMimetype = mimetype;
        }

        @Override
        protected String doInBackground(String... params) {
            String sUrl = params[0];
            String fileName = sUrl.substring(sUrl.lastIndexOf("/") + 1);
            fileName = URLDecoder.decode(fileName);
            fileName = new File(fileName).getName();

            String downloadDir = Util.getDownloadStorageRoot();

            String downloadPath = downloadDir + "/" + fileName;
            File file = new File(downloadPath);

            // The temp name uses the current time so partial data never sits under the final name,
            // which the download listener treats as already downloaded.
            String tmpPath = downloadDir + "/" + "soltavio_" + System.currentTimeMillis() + ".tmp";
            File tmpFile = new File(tmpPath);

            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(sUrl);
                URLConnection connection = url.openConnection();
                connection.connect();

                // This is -1 when the server sends no length, in which case no progress is
                // published.
                int fileLength = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(tmpPath);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress, when the length is known....
                    if (fileLength > 0) {
                        // Percent done from bytes read: 512 of 2048 bytes gives 51200 / 2048 = 25;
                        // total is a long so the multiplication does not overflow on large files.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                tmpFile.renameTo(file);

                return downloadPath;

            } catch (Exception e) {
                // On failure both streams are closed quietly, the partial temp file is removed and
                // null is returned.
                e.printStackTrace();

                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (tmpFile.exists()) {
                    tmpFile.delete();
                }

                downloadPath = null;
            }

            return downloadPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the download starts, showing the progress dialog.
            showProgressDialog();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Forwards each published percentage to the dialog.
            showProgressChanged(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            closeProgressDialog();

            if (result == null) {
                Toast.makeText(MainActivity.this, "下载失败, 请稍后再试！", Toast.LENGTH_LONG).show();
            } else {
                startDownloadFile(result, downloadMimetype);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Creates and shows a horizontal 0 to 100 dialog only if none is open; the dismiss listener
     * clears mDialog when the user cancels it.
     */
    private void showProgressDialog() {
        if (mDialog == null) {
            mDialog = new ProgressDialog(this);
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setMessage("正在下载，请等待...");
            mDialog.setMax(100);
            mDialog.setProgress(0);
            mDialog.setIndeterminate(false);
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(false);

            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialog = null;
                }
            });

            mDialog.show();
        }
    }

    /**
     * Does nothing when no dialog is shown.
     */
    private void closeProgressDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void showProgressChanged(int value) {
        if (mDialog != null) {
            mDialog.setProgress(value);
        }
    }

    @SuppressWarnings({"UnusedReturnValue"})
    private int clearCacheFolder(File dir, long beforeTime) {
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                for (File child : dir.listFiles()) {
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, beforeTime);
                    }
                    if (child.lastModified() < beforeTime) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deletedFiles;
    }

    /**
     * Animation listener that, when the animation ends, clears the view's animation and leaves it
     * visible or invisible according to the show flag.
     */
    public class MyAnimationListener implements Animation.AnimationListener {
        View mV = null;
        WebView mWv = null;
        boolean mShow = true;

        public MyAnimationListener(View v, WebView wv, boolean show) {
            mV = v;
            mWv = wv;
            mShow = show;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mV != null) {
                mV.clearAnimation();

                if (mShow) {
                    mV.setVisibility(View.VISIBLE);
                } else {
                    mV.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Exits only on a second back press within 1000 ms of the previous one; otherwise it shows a
     * hint and records the press time.
     */
    private void myExit() {
        long secondTime = System.currentTimeMillis();
        if (secondTime - firstTime > 1000) {                                         //如果两次按键时间间隔大于1000毫秒，则不退出
            Toast.makeText(this, "再按一次退出程序...", Toast.LENGTH_SHORT).show();
            firstTime = secondTime;//更新firstTime
        } else {                                                    //两次按键小于1秒时，退出应用
            // Terminates the whole process instead of only finishing the activity.
            System.exit(0);
        }
    }

    @Override
    @SuppressWarnings("all")
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed; other keys get the default handling.
        boolean val = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The chrome client gets the back key first, to leave fullscreen video; then the
            // WebView goes back if it can and the history list holds more than the home page,
            // otherwise the double-press exit check runs.
            if (!curWebChromeClient.onBackPressed()) {
                if (curWebView.canGoBack() && history_urls.size() > 1) {
                    curWebView.goBack();
                } else {
                    myExit();
                }
            }
        } else {
            val = super.onKeyDown(keyCode, event);
        }
        return val;
    }

    /**
     * On each connectivity broadcast, shows a toast saying disconnected, or connected with code 1
     * for Wi-Fi or 2 for mobile, where mobile wins if both are connected.
     */
    class NetWorkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int success = 0;
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                success = 1;
            }
            if (connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
                success = 2;
            }

            if (success == 0) {
                Toast.makeText(MainActivity.this, "网络连接已断开", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(MainActivity.this, "网络连接成功:" + success, Toast.LENGTH_LONG).show();
            }
        }
    }
}
