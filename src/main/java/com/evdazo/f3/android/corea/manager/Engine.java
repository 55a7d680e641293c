/*
 * Opens a URL through an ACTION_VIEW intent that carries the title as EXTRA_TITLE.
 */
package com.evdazo.f3.android.corea.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Engine {

    /**
     * 以 title 为标题打开网页 url
     */
    public static void viewUrl(Context context, String url, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra(Intent.EXTRA_TITLE, title);
        // A new task is needed when the context is not an Activity, as with the Application the
        // tests pass in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
