/*
 * Hands each download the WebView starts to an external app as a VIEW intent on its URL, so
 * nothing is saved by the WebView itself. The user agent, content disposition, MIME type and
 * length are not used.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.sylatec.app.MainActivity;

public final class ExternalDownloadListener implements DownloadListener {
    public final MainActivity activity;

    public ExternalDownloadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Context mainContext = this.activity;
        try {
            mainContext.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // 앱이 없는 경우 무시
        }
    }
}
