/*
 * Checks MainActivity on Robolectric. Each test launches it through launch(), which pins the clock
 * and pauses the choreographer so time moves only through idle(). Tests then drive the WebView
 * host by hand through its shadow clients. Helpers stand in for the WebView's own callbacks:
 * page() fires a page's start and finish, route() asks the client whether to take over a link,
 * newWindow() asks the chrome client for a popup, and install() registers an app for a scheme on
 * the shadow package manager. Results are read back from the activity's fields, from calls the
 * shadows record and from the push_prefs preferences.
 */
package com.sylatec.app

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.JsBridge
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * With no accepted link the main WebView loads this address; tab paths are appended to it.
     */
    private val home = "https://service.example/"
    /**
     * Each launch() sets this, so a test that launches twice drives only the last activity through
     * it.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /** Launches the app on a device whose clock reads a fixed date and runs only as the test lets it. */
    private fun launch(intent: Intent? = null): MainActivity {
        SystemClock.setCurrentTimeMillis(1_800_000_000_000L)
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle(ShadowChoreographer.getFrameDelay().toMillis()) // the first frame shows the window
        // Drops starts made during launch, so started() returns only what the test itself
        // triggers.
        shadowOf(controller.get()).clearNextStartedActivities()
        return controller.get()
    }

    /**
     * Moves the paused main looper's clock by ms and runs every task and frame that falls due
     * within it.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Returns the last URL handed to loadUrl as the shadow recorded it, not a page the host
     * finished.
     */
    private fun loaded(view: WebView) = shadowOf(view).lastLoadedUrl

    /**
     * The activity keeps its token under fcm_token, its last send time under last_register_at and
     * its relink flag under need_relink in this file.
     */
    private fun prefs(a: Activity) = a.getSharedPreferences("push_prefs", Context.MODE_PRIVATE)

    /** The WebView host starts and finishes a page in the main WebView. */
    private fun MainActivity.page(url: String, finish: Boolean = true) {
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        // With finish = false only the start is reported, so whatever the activity does on a
        // finished page does not run.
        if (finish) shadowOf(webView).webViewClient.onPageFinished(webView, url)
    }

    /**
     * Returns the client's answer: true means the activity took the link itself and the WebView
     * must not load it.
     */
    private fun MainActivity.route(url: String) =
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            // Reports a tapped link in the main frame that is not a redirect.
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    /** A page opens a new window, as the WebView asks the chrome client to. */
    private fun MainActivity.newWindow(): WebView {
        // The chrome client is expected to put its new WebView into this transport, and returning
        // it gives the test the popup's WebView.
        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        // isDialog is false and isUserGesture true; the call must return true, meaning the app
        // creates the window.
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message))
        return transport.webView
    }

    private fun MainActivity.tint(id: Int) =
        (findViewById<LinearLayout>(id).getChildAt(0) as ImageView).imageTintList!!.defaultColor

    /**
     * Takes one intent from the shadow's started queue, or null once none is left, so each call
     * consumes one start.
     */
    private fun MainActivity.started() = shadowOf(this).nextStartedActivity

    /** Installs an app that views links of the scheme; later starts of nothing installed fail. */
    private fun install(scheme: String) {
        val app = RuntimeEnvironment.getApplication()
        // With checking on, starting an intent that no registered activity resolves throws.
        shadowOf(app).checkActivities(true)
        val component = ComponentName("app.$scheme", "app.$scheme.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        // The filter needs DEFAULT and BROWSABLE so that view intents carrying the browsable
        // category resolve to this component.
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme(scheme)
        })
    }

    @Test
    fun startConfiguresWebViewAndLoadsHome() {
        val a = launch()
        val settings = a.webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.supportMultipleWindows())
        assertTrue(settings.userAgentString.endsWith(" ServiceApp/1.0.0"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertEquals(home, loaded(a.webView))
        assertEquals(View.VISIBLE, a.bottomNavWrap.visibility)
        // The tab bar wrap holds five children.
        assertEquals(5, (a.bottomNavWrap as ViewGroup).childCount)
    }

    @Test
    fun splashRevealsThreeLayersAndFadesOutAtLatest() {
        val a = launch()
        val splash = a.splashLayer!!
        val layers = (0..2).map { splash.getChildAt(it) }
        val backgrounds = listOf(R.color.splash_bg, R.color.splash2_bg, R.color.splash3_bg).map { a.getColor(it) }
        // Each of the three stacked layers has its own background colour, in this order.
        assertEquals(backgrounds, layers.map { (it.background as ColorDrawable).color })
        val bars = WindowCompat.getInsetsController(a.window, a.root)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), layers.map { it.visibility })
        assertTrue(bars.isAppearanceLightStatusBars)
        // Layer 1 appears exactly 1050 ms after the first frame: it is still hidden at 1049 and
        // shown at 1050. The status bar icons leave light appearance at the same moment.
        idle(1049)
        assertEquals(View.INVISIBLE, layers[1].visibility)
        idle(1)
        assertEquals(View.VISIBLE, layers[1].visibility)
        assertFalse(bars.isAppearanceLightStatusBars)
        assertEquals(View.INVISIBLE, layers[2].visibility)
        // Layer 2 follows 500 ms later, at 1550 ms.
        idle(500)
        assertEquals(View.VISIBLE, layers[2].visibility)
        // The splash leaves at 4500 ms (1550 + 2949 + 1), even though no page has finished.
        idle(2949)
        assertNotNull(a.splashLayer)
        idle(1)
        assertNull(a.splashLayer)
        // The layer stays attached while it fades; the fade is given 1000 ms in ten steps, and
        // only then must the layer be detached from its parent.
        repeat(10) { idle(100) }
        assertNull(splash.parent)
    }

    @Test
    fun splashStaysAtLeastMinimumAfterFirstFinishedPage() {
        val a = launch()
        a.page(home)
        // The first finished page does not end the splash at once. The splash is still there at
        // 2250 ms and gone by 2300 ms, well before the 4500 ms timeout.
        idle(2250)
        assertNotNull(a.splashLayer)
        idle(50)
        assertNull(a.splashLayer)
    }

    @Test
    fun recreationSkipsSplashAndRestoresPage() {
        val first = launch()
        // Only the shadow's history changes. Saving state captures this entry, and the recreated
        // activity must load it instead of home.
        shadowOf(first.webView).pushEntryToHistory("https://service.example/cs")
        val state = Bundle().also { controller.saveInstanceState(it) }
        // Building from a saved bundle counts as recreation, so no splash is shown.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        assertNull(again.splashLayer)
        assertEquals("https://service.example/cs", loaded(again.webView))
    }

    @Test
    fun startLinkOpensOnlySiteHttpsLinks() {
        // With only the push_url extra, a subdomain https link is accepted and loaded.
        val push = Intent().putExtra("push_url", "https://m.service.example/event?id=1")
        assertEquals("https://m.service.example/event?id=1", loaded(launch(push).webView))
        // The http push_url is rejected, and the data link in the same intent loads instead.
        val badPush = Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/my")).putExtra("push_url", "http://service.example/")
        assertEquals("https://service.example/my", loaded(launch(badPush).webView))
        // A link to another host falls back to home.
        assertEquals(home, loaded(launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/"))).webView))

        val app = RuntimeEnvironment.getApplication()
        val pm = app.packageManager
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://m.service.example/a")).addCategory(Intent.CATEGORY_BROWSABLE)
        // The manifest routes browsable https links on a subdomain to MainActivity.
        assertEquals(MainActivity::class.java.name, pm.resolveActivity(link, 0)!!.activityInfo.name)
        val info = pm.getActivityInfo(ComponentName(app, MainActivity::class.java), 0)
        // With singleTop, a link that arrives while the activity is on top goes to onNewIntent
        // instead of a new instance, which the next test covers.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode)
    }

    @Test
    fun newIntentClosesPopupsAndLoadsItsLink() {
        val a = launch()
        a.newWindow()
        // An accepted link closes every popup before it loads.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/cs")))
        assertTrue(a.webViewStack.isEmpty())
        assertEquals("https://service.example/cs", loaded(a.webView))
        a.newWindow()
        // A rejected push_url changes nothing: the popup stays open and the main page is
        // unchanged.
        controller.newIntent(Intent().putExtra("push_url", "https://evil.example/"))
        assertEquals(1, a.webViewStack.size)
        assertEquals("https://service.example/cs", loaded(a.webView))
    }

    @Test
    fun linkCheckAcceptsHttpsOnSiteHostAndSubdomainsOnly() {
        val a = launch()
        assertEquals("https://service.example/a", a.sanitizeUrl("https://service.example/a"))
        assertEquals("https://shop.service.example/", a.sanitizeUrl("https://shop.service.example/"))
        // The rejected inputs are plain http, a host that only ends in the site's name, a host
        // that only starts with the site host, blank text and null.
        for (bad in listOf("http://service.example/", "https://evilservice.example/", "https://service.example.evil.com/", " ", null)) {
            // The input is the assertion message, so a failure names it.
            assertNull(bad, a.sanitizeUrl(bad))
        }
    }

    @Test
    fun tabsOpenSitePathsAndLightTheCurrentOne() {
        val a = launch()
        // This popup must be closed by the tab presses, which is checked after the loop.
        a.newWindow()
        // Maps tab view ids to the path each appends to home; the empty path is home itself.
        val tabs = mapOf(2131230832 to "buycash", 2131230834 to "", 2131230833 to "cs", 2131230835 to "my")
        for ((id, path) in tabs) {
            a.findViewById<View>(id).performClick()
            assertEquals(home + path, loaded(a.webView))
        }
        assertTrue(a.webViewStack.isEmpty())

        val accent = a.getColor(R.color.accent)
        val inactive = a.getColor(R.color.tab_inactive)
        // A finished page below a tab's path lights that tab and darkens the others.
        a.page("https://service.example/cs/notice")
        assertEquals(tabs.keys.map { if (it == 2131230833) accent else inactive }, tabs.keys.map { a.tint(it) })
        // The same path on another host lights no tab.
        a.page("https://other.example/cs")
        assertEquals(tabs.keys.map { inactive }, tabs.keys.map { a.tint(it) })

        a.findViewById<View>(2131230831).performClick()
        // With no history, this view shows a toast instead of navigating; with history, it calls
        // goBack exactly once.
        assertEquals("첫 페이지입니다", ShadowToast.getTextOfLatestToast())
        shadowOf(a.webView).setCanGoBack(true)
        a.findViewById<View>(2131230831).performClick()
        assertEquals(1, shadowOf(a.webView).goBackInvocations)
    }

    @Test
    fun systemBackGoesBackInPopupThenMainThenLeaves() {
        val a = launch()
        val popup = a.newWindow()
        shadowOf(popup).setCanGoBack(true)
        // While a popup is open, back acts on the popup first and uses its history.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(popup).goBackInvocations)
        // A popup with no history is closed instead.
        shadowOf(popup).setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.webViewStack.isEmpty())
        shadowOf(a.webView).setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(a.webView).goBackInvocations)
        // Going back inside the main WebView must not finish the activity.
        assertFalse(a.isFinishing)
        shadowOf(a.webView).setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        // Back leaves the app only when no popup is open and the main WebView has no history.
        assertTrue(a.isFinishing)
        // Back works again when the user returns to the app that it left.
        shadowOf(a.webView).setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, shadowOf(a.webView).goBackInvocations)
    }

    @Test
    fun pullToRefreshReloadsAtTopOnly() {
        val a = launch()
        // Waits past the splash's latest end at 4500 ms before touching the refresh layout.
        idle(5000)
        fun pull() {
            val t = SystemClock.uptimeMillis()
            for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f,
                    MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)) {
                // Every event shares down time t and x 100; only y moves, from 10 through 40 to
                // 400, a 390 px pull.
                a.swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
            }
        }
        // With the page scrolled 200 px down, the pull starts no refresh.
        a.webView.scrollTo(0, 200)
        pull()
        assertFalse(a.swipe.isRefreshing)
        a.webView.scrollTo(0, 0)
        pull()
        assertTrue(a.swipe.isRefreshing)
        // The spinner's settle animation, which Robolectric does not draw, then tells the listener.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(a.swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh reloads the main WebView once.
        assertEquals(1, shadowOf(a.webView).reloadInvocations)
        a.page(home)
        // A finished page stops the spinner.
        assertFalse(a.swipe.isRefreshing)
    }

    @Test
    fun linksToOtherAppsOpenThem() {
        val a = launch()
        install("toss")
        // A custom scheme with an installed handler is started with the link as its data.
        assertTrue(a.route("toss://pay?order=1"))
        assertEquals(Uri.parse("toss://pay?order=1"), a.started().data)
        assertTrue(a.route("intent://pay#Intent;scheme=toss;package=app.toss;end"))
        val opened = a.started()
        assertEquals("toss://pay", opened.dataString)
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(opened.component)
    }

    @Test
    fun urlSchemeTableKeepsWebSchemesAndFallsBack() {
        val a = launch()
        // Web and in-page schemes, matched regardless of case, return false so the WebView loads
        // them itself.
        for (url in listOf("https://x.example/", "HTTP://x.example/", "javascript:void(0)", "data:text/html,x", "blob:https://x/1", "about:blank")) {
            assertFalse(url, a.route(url))
        }
        // Installing an https handler lets store and viewer starts resolve while activity checking
        // is on.
        install("https")
        val store = "https://play.google.com/store/apps/details?id="
        assertTrue(a.route("intent://x#Intent;scheme=zz;package=app.zz;S.browser_fallback_url=https%3A%2F%2Fservice.example%2Ffb;end"))
        // With app zz missing, the fallback is percent-decoded and loaded in the main WebView.
        assertEquals("https://service.example/fb", loaded(a.webView))
        assertTrue(a.route("intent://x#Intent;scheme=zz;package=app.zz;end"))
        // With no fallback, the package's store page opens: the store prefix plus app.zz.
        assertEquals(store + "app.zz", a.started().dataString)
        // A fallback that is no web address is not loaded: the store page opens instead.
        assertTrue(a.route("intent://x#Intent;scheme=zz;package=app.zz;S.browser_fallback_url=file%3A%2F%2F%2Fsdcard%2Fx.html;end"))
        assertEquals(store + "app.zz", a.started().dataString)
        assertEquals("https://service.example/fb", loaded(a.webView))
        // A link with neither package nor fallback is still consumed.
        assertTrue(a.route("intent://x#Intent;scheme=zz;end"))
        assertTrue(a.route("market://details?id=app.bar"))
        // A market link becomes the store page for its id.
        assertEquals(store + "app.bar", a.started().dataString)
        assertTrue(a.route("market://details"))
        assertTrue(a.route("ispmobile://pay"))
        // This scheme maps to a fixed store package even with nothing else in the URL.
        assertEquals(store + "kvp.jjy.MispAndroid320", a.started().dataString)
        // Two starts were taken and two links are known to start one each, so the market link
        // without an id and the intent without a package started nothing.
        assertNull(a.started())
        assertTrue(a.route("nope://x"))
        // An unknown scheme with nothing installed is still consumed, and a toast is shown.
        assertEquals("해당 앱이 설치되어 있지 않습니다", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadsGoToAViewerOrAreDropped() {
        val a = launch()
        install("https")
        val downloads = shadowOf(a.webView).downloadListener
        downloads.onDownloadStart("https://service.example/f.pdf", "", "", "application/pdf", 10)
        // An https download is handed to a viewer with its URL as data.
        assertEquals("https://service.example/f.pdf", a.started().dataString)
        downloads.onDownloadStart("ftp://files.example/f.pdf", "", "", "application/pdf", 10)
        // An ftp download starts nothing.
        assertNull(a.started())
    }

    @Test
    fun popupOpensWithTitleAndClosesOnce() {
        val a = launch()
        val first = a.newWindow()
        val second = a.newWindow()
        assertEquals(listOf(first, second), a.webViewStack.map { it.second })
        // Each stack entry pairs the popup's layer view with its WebView, and the layer sits in
        // the activity's content view.
        val layer = a.webViewStack[0].first as ViewGroup
        assertEquals(a.content, layer.parent)
        // Child 0 of the header is the title and child 1 the close button.
        val header = layer.getChildAt(0) as ViewGroup
        shadowOf(first).webChromeClient.onReceivedTitle(first, "이벤트")
        assertEquals("이벤트", (header.getChildAt(0) as TextView).text)

        header.getChildAt(1).performClick()
        // Closing the first popup removes only its entry and detaches its layer.
        assertEquals(listOf(second), a.webViewStack.map { it.second })
        assertNull(layer.parent)
        // A repeated click on the closed popup's button closes nothing else.
        header.getChildAt(1).performClick()
        assertEquals(listOf(second), a.webViewStack.map { it.second })
        // The page's own window.close() on the last popup empties the stack.
        shadowOf(second).webChromeClient.onCloseWindow(second)
        assertTrue(a.webViewStack.isEmpty())
    }

    /** The device's WebView provider, as far as the chooser's result goes: the picked data, else nothing. */
    private fun webViewProvider(): Any {
        val loader = javaClass.classLoader
        // Every call on this proxy is answered from its first two arguments, read as a result code
        // and a result intent.
        val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            if (args[0] == Activity.RESULT_OK) (args[1] as Intent).data?.let { arrayOf(it) } else null
        }
        // Every call on the provider returns the statics proxy.
        return Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics }
    }

    @Test
    fun fileUploadGivesPickedFilesOrNothingOnce() {
        val provider = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        // The provider is set before launch so the WebView layer uses it. It is cleared at the end
        // so later tests start without it.
        provider.set(null, webViewProvider())
        val a = launch()
        // Collects every value delivered to the page's callback, so deliveries can be counted.
        val results = ArrayList<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val picked = Uri.parse("content://media/1")
        for (resultCode in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            // Returning true takes ownership of the callback; the chooser intent is started for a
            // result.
            assertTrue(shadowOf(a.webView).webChromeClient.onShowFileChooser(a.webView, { results.add(it) }, params))
            val request = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, request.action)
            shadowOf(a).receiveResult(request, resultCode, Intent().setData(picked))
            // A second delivery of the same result must not call the callback again.
            shadowOf(a).receiveResult(request, resultCode, Intent().setData(picked))
        }
        // Each chooser call delivers exactly once, despite two results each: two values in total.
        assertEquals(2, results.size)
        assertArrayEquals(arrayOf(picked), results[0])
        // The cancelled round gives null, not an empty array.
        assertNull(results[1])
        provider.set(null, null)
    }

    @Test
    fun pageLoadProgressShowsOnBar() {
        val a = launch()
        shadowOf(a.webView).webChromeClient.onProgressChanged(a.webView, 40)
        assertEquals(40, a.progressBar.progress)
        assertEquals(View.VISIBLE, a.progressBar.visibility)
        shadowOf(a.webView).webChromeClient.onProgressChanged(a.webView, 100)
        // At 100 the bar is hidden.
        assertEquals(View.GONE, a.progressBar.visibility)
    }

    @Test
    fun bridgeAnswersAndSendsTokenOnlyOnSiteHost() {
        val a = launch()
        val bridge = shadowOf(a.webView).getJavascriptInterface("AndroidBridge") as JsBridge
        assertTrue(bridge.isApp)
        assertEquals("1.0.0", bridge.appVersion)
        // On another host the token reads empty and registerPush runs no script.
        a.page("https://other.example/", finish = false)
        assertEquals("", bridge.pushToken)
        bridge.registerPush()
        assertNull(shadowOf(a.webView).lastEvaluatedJavascript)

        a.page(home, finish = false)
        // Back on the site host, the bridge exposes the stored token and registerPush posts it.
        assertEquals(prefs(a).getString("fcm_token", null), bridge.pushToken)
        bridge.registerPush()
        assertTrue(shadowOf(a.webView).lastEvaluatedJavascript.contains("/app/fcm_register.php"))
    }

    @Test
    fun pushSetsUpChannelPermissionTokenAndTopicsThenPostsToken() {
        val a = launch()
        // Launch alone creates the push channel, asks for the notification permission and stores a
        // token in prefs.
        assertNotNull(NotificationManagerCompat.from(a).getNotificationChannel("push"))
        assertArrayEquals(arrayOf("android.permission.POST_NOTIFICATIONS"), shadowOf(a).lastRequestedPermission.requestedPermissions)
        val token = prefs(a).getString("fcm_token", null)!!
        // The app subscribes to both the all and android topics.
        assertTrue(FirebaseMessaging.getInstance().topics.containsAll(listOf("all", "android")))
        a.page(home)
        val script = shadowOf(a.webView).lastEvaluatedJavascript
        // The first finished site page posts the stored token with a fetch to the register path.
        assertTrue(script.contains("fetch('/app/fcm_register.php'") && script.contains(token))
    }

    @Test
    fun tokenPostChecksHostAndSixHourThrottleUnlessForced() {
        val a = launch()
        fun lastSent() = prefs(a).getLong("last_register_at", 0L)
        a.webView.loadUrl("https://other.example/")
        // On another host no post is made, so the send time stays at 0.
        a.page("https://other.example/")
        assertEquals(0L, lastSent())
        a.webView.loadUrl(home)
        a.page(home)
        val first = lastSent()
        // A post on the site host records the clock, past the fixed start set by launch().
        assertTrue(first > 0)
        idle(3_600_000)
        a.page(home)
        // One hour later a finished page is inside the six-hour window and posts nothing.
        assertEquals(first, lastSent())
        a.registerPushToken(true)
        // A forced post ignores the window, and the send time becomes first + 3,600,000.
        assertEquals(first + 3_600_000, lastSent())
        idle(21_600_000)
        a.page(home)
        // Six hours after the forced send, at first + 25,200,000, the page posts again. The window
        // counts from the last send, and exactly six hours is enough.
        assertEquals(first + 25_200_000, lastSent())
    }

    @Test
    fun relinkExpiresPushCookiesOnResume() {
        val a = launch()
        val cookies = CookieManager.getInstance()
        val hosts = listOf("https://service.example", "https://www.service.example")
        hosts.forEach { cookies.setCookie(it, "plk_push=abc; Path=/") }
        // Without the flag, a resume keeps the cookie on both hosts.
        controller.pause().resume()
        assertTrue(hosts.all { cookies.getCookie(it).contains("plk_push=abc") })
        prefs(a).edit().putBoolean("need_relink", true).commit()
        controller.pause().resume()
        // With need_relink set, the next resume clears the flag and expires the cookie on both
        // hosts.
        assertFalse(prefs(a).getBoolean("need_relink", true))
        // Once no cookie remains, getCookie returns null, which counts as gone.
        assertTrue(hosts.none { cookies.getCookie(it)?.contains("plk_push=abc") ?: false })
    }

    @Test
    fun insetsPadContentAndKeyboardHidesTabBar() {
        val a = launch()
        fun apply(keyboard: Int) = ViewCompat.dispatchApplyWindowInsets(a.root, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, keyboard))
            .setVisible(WindowInsetsCompat.Type.ime(), keyboard > 0).build())
        apply(300)
        // With a 300 px keyboard, the bottom padding is the keyboard's 300 instead of the bars'
        // 48, and the tab bar is hidden.
        assertEquals(listOf(0, 24, 0, 300), with(a.root) { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) })
        assertEquals(View.GONE, a.bottomNavWrap.visibility)
        apply(0)
        // Once the keyboard closes, the padding returns to the 48 px bar inset and the tab bar
        // shows again.
        assertEquals(48, a.root.paddingBottom)
        assertEquals(View.VISIBLE, a.bottomNavWrap.visibility)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun activityIgnoresUserFontScaleAndDisplaySize() {
        // The font scale is raised before launch so the activity has to undo it.
        RuntimeEnvironment.setFontScale(1.3f)
        val a = launch()
        assertEquals(1f, a.resources.configuration.fontScale)
        // The activity's configuration uses the device's stable density even under xxhdpi, and
        // font scale 1.
        assertEquals(android.util.DisplayMetrics.DENSITY_DEVICE_STABLE, a.resources.configuration.densityDpi)
        assertEquals(home, loaded(a.webView))
    }

    @Test
    fun destroyClosesPopupsAndMainWebView() {
        val a = launch()
        val popup = a.newWindow()
        controller.pause().stop().destroy()
        assertTrue(a.webViewStack.isEmpty())
        // Destroy closes every popup and destroys both the popup's WebView and the main one.
        assertTrue(shadowOf(popup).wasDestroyCalled() && shadowOf(a.webView).wasDestroyCalled())
    }
}
