/*
 * Stand-in for the name.cpr VideoEnabledWebView library class, which no registry serves:
 * a small replacement written from this app's calls. It is the WebView that the layout inflates.
 */
package name.cpr;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Unlike the library class, this adds no JavaScript interface.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
