/*
 * Exposes methods that page JavaScript can call through the JavascriptInterface annotation. The
 * push token and push registration are gated on the activity's onAllowedHost flag, which
 * AppWebViewClient updates on each page start and finish.
 */
package app.ui;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.sylatec.app.MainActivity;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final String getAppVersion() {
        return "1.0.0";
    }

    @JavascriptInterface
    public final String getPushToken() {
        if (this.activity.onAllowedHost) {
            MainActivity mainActivity = this.activity;
            String token = mainActivity.getSharedPreferences("push_prefs", Context.MODE_PRIVATE).getString("fcm_token", null);
            // Returns an empty string, never null, both when no token is stored and when the host
            // is not allowed.
            return token == null ? "" : token;
        }
        return "";
    }

    @JavascriptInterface
    public final boolean isApp() {
        return true;
    }

    @JavascriptInterface
    public final void registerPush() {
        if (!this.activity.onAllowedHost) {
            return;
        }
        // JavascriptInterface methods run on a WebView background thread, so the registration is
        // posted to the UI thread.
        this.activity.runOnUiThread(() -> this.activity.registerPushToken(true));
    }
}
