package app.ui;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sylatec.app.MainActivity;

/** The main WebView's chrome client (file chooser, progress, new windows) and root's insets listener. */
public final class WindowCallbacks extends WebChromeClient implements ActivityResultCallback<ActivityResult>, OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public WindowCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult res) {
        // parseResult gives null when the chooser was cancelled, and that null is still passed on
        // so the page's request finishes.
        Uri[] uris = WebChromeClient.FileChooserParams.parseResult(res.getResultCode(), res.getData());
        MainActivity mainActivity = this.activity;
        ValueCallback valueCallback = mainActivity.filePathCallback;
        if (valueCallback != null) {
            valueCallback.onReceiveValue(uris);
        }
        // Cleared after every result, so one callback never receives two results.
        mainActivity.filePathCallback = null;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        // While the keyboard is visible the bottom navigation is hidden, and it is shown again
        // when it is not.
        boolean visible = insets.isVisible(WindowInsetsCompat.Type.ime());
        MainActivity mainActivity = this.activity;
        mainActivity.bottomNavWrap.setVisibility(visible ? View.GONE : View.VISIBLE);
        // Left, top and right always come from the system bars. The bottom switches to the keyboard's
        // inset while that type is visible.
        view.setPadding(bars.left, bars.top, bars.right, visible ? ime.bottom : bars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        this.activity.filePathCallback = callback;
        this.activity.getFileChooserLauncher().launch(params.createIntent());
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        this.activity.progressBar.setProgress(newProgress);
        // The bar shows only while a page loads.
        this.activity.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The page's new window is handed the popup's WebView, which then loads its URL.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(this.activity.openPopupWebView());
        resultMsg.sendToTarget();
        return true;
    }
}
