/*
 * Links one popup's WebView to its header and to its stack entry: titles flow into the header
 * text, and a close request from the page goes through the same stack lookup the close button
 * uses.
 */
package app.ui;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.sylatec.app.MainActivity;

/**
 * A popup's chrome client: the page's title shows in the popup's header, and the page's
 * window.close() closes that popup.
 */
public final class PopupChromeClient extends WebChromeClient {
    public final TextView title;
    public final MainActivity activity;

    public PopupChromeClient(TextView title, MainActivity activity) {
        this.title = title;
        this.activity = activity;
    }

    @Override
    public final void onReceivedTitle(WebView view, String title) {
        // Each new title replaces the header text.
        this.title.setText(title);
    }

    @Override
    public final void onCloseWindow(WebView window) {
        // Closes the popup that owns this WebView, as its close button does.
        new PopupCloseListener(this.activity, window).onClick(null);
    }
}
