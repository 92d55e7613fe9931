/*
 * Shares a page by opening the system chooser for a plain-text ACTION_SEND intent, with the title
 * as subject and chooser heading and the URL as body.
 */
package com.soltavio.utils;

import android.app.Activity;
import android.content.Intent;

public class ApplicationUtils {

    public static void sharePage(Activity activity, String title, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
