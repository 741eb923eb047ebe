/*
 * Reacts to navigation in the activity's WebViews. Start and finish events from the main WebView
 * recompute the activity's onAllowedHost flag, which JsBridge checks before exposing the push
 * token, and keep the tab selection in step with the URL. A finished main-WebView page also hides
 * the splash, stops the pull-to-refresh spinner and registers the push token.
 * shouldOverrideUrlLoading leaves web and in-page schemes to the WebView and sends every other
 * scheme to another app, the store page or a toast.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sylatec.app.MainActivity;

import java.net.URISyntaxException;
import java.util.Locale;

import kotlin.text.StringsKt;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        MainActivity mainActivity = this.activity;
        WebView webView = mainActivity.webView;
        // Events from any other WebView using this client skip these UI updates.
        if (view == webView) {
            this.activity.hideSplash(false);
            SwipeRefreshLayout swipeRefreshLayout = this.activity.swipe;
            swipeRefreshLayout.setRefreshing(false);
            // The flag is set again on finish because the URL a page finishes on can differ from
            // the one it started on.
            mainActivity.onAllowedHost = mainActivity.isAllowedHost(Uri.parse(url).getHost());
            this.activity.updateTabSelection(url);
            // JsBridge.registerPush calls the same method with true.
            this.activity.registerPushToken(false);
        }
        // Runs for every WebView using this client, so cookies are written to persistent storage
        // after each page.
        CookieManager.getInstance().flush();
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap bitmap) {
        super.onPageStarted(view, url, bitmap);
        MainActivity mainActivity = this.activity;
        WebView webView = mainActivity.webView;
        if (view == webView) {
            mainActivity.onAllowedHost = mainActivity.isAllowedHost(Uri.parse(url).getHost());
            this.activity.updateTabSelection(url);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        MainActivity mainContext = this.activity;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // A URL with no scheme, such as a relative one, falls through to return false and loads in
        // the WebView.
        if (scheme != null) {
            String lowerCase = scheme.toLowerCase(Locale.ROOT);
            if (!lowerCase.equals("http") && !lowerCase.equals("https")) {
                // These schemes are handled inside the page, so they return false and the WebView
                // keeps them.
                switch (lowerCase) {
                    case "javascript":
                    case "data":
                    case "blob":
                    case "about":
                        return false;
                }
                if (lowerCase.equals("intent")) {
                    try {
                        // Adding BROWSABLE and clearing component and selector lets the intent
                        // resolve only through browsable filters. A malformed URI throws
                        // URISyntaxException, which opens nothing but still reaches return true,
                        // so the WebView never loads it.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory("android.intent.category.BROWSABLE");
                        intent.setComponent(null);
                        intent.setSelector(null);
                        try {
                            mainContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app handles the intent: use the fallback URL, else the package's store page.
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            // A fallback URL that is not http or https counts as missing. With
                            // neither a fallback nor a package, nothing happens.
                            if (!URLUtil.isNetworkUrl(fallbackUrl)) {
                                String packageName = intent.getPackage();
                                if (packageName != null && !StringsKt.isBlank(packageName)) {
                                    mainContext.openPlayStore(packageName);
                                }
                            } else {
                                view.loadUrl(fallbackUrl);
                            }
                        }
                    } catch (URISyntaxException e) {
                    }
                } else if (lowerCase.equals("market")) {
                    String appId = uri.getQueryParameter("id");
                    if (appId != null) {
                        mainContext.openPlayStore(appId);
                        return true;
                    }
                } else {
                    try {
                        // Any other scheme, such as tel:, goes to whatever app handles it as a
                        // VIEW intent.
                        mainContext.startActivity(new Intent("android.intent.action.VIEW", uri));
                    } catch (ActivityNotFoundException e) {
                        // For this one scheme, a missing app sends the user to the store page of a
                        // fixed package. Other schemes show a short toast.
                        if (lowerCase.equals("ispmobile")) {
                            mainContext.openPlayStore("kvp.jjy.MispAndroid320");
                        } else {
                            Toast.makeText(mainContext, "해당 앱이 설치되어 있지 않습니다", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // Each non-web scheme that reaches here is consumed, whether or not an app was
                // opened.
                return true;
            }
        }
        return false;
    }
}
