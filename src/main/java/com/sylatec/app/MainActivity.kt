/*
 * Runs a web app inside one Activity, with the main WebView as the app's main content and
 * full-screen popup WebViews stacked over it. onCreate builds the views, shows a three-layer
 * animated splash on a fresh start, configures the main WebView and picks the first URL through
 * sanitizeUrl. Popups are pushed onto webViewStack by openPopupWebView and removed only through
 * closePopupAt, which goBack, onNewIntent, openSitePath and onDestroy all use. The "push_prefs"
 * SharedPreferences file is shared by setupPushNotifications (stores the token), clearPushCookies
 * (consumes need_relink) and registerPushToken (reads the token and throttles with
 * last_register_at). Host checks in isAllowedHost decide which URLs load and where push
 * registration and tab highlighting apply.
 */
package com.sylatec.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.google.firebase.messaging.FirebaseMessaging

import app.model.SplashLayer
import app.ui.AppWebViewClient
import app.ui.BottomNavClickListener
import app.ui.ExternalDownloadListener
import app.ui.HomeHostSupplier
import app.ui.HomeUrlSupplier
import app.ui.JsBridge
import app.ui.PopupChromeClient
import app.ui.PopupCloseListener
import app.ui.SplashPalette
import app.ui.SplashRevealRunnable
import app.ui.SplashTimeoutRunnable
import app.ui.WindowCallbacks

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    // ─── Views ────────────────────────────────────────────────────────────────
    lateinit var root: View
    /**
     * Popup layers are added to and removed from this container, so the main WebView stays
     * underneath them.
     */
    lateinit var content: FrameLayout   // WebView + popup 컨테이너
    /**
     * A refresh reloads only the main WebView, and the gesture is available only while the main
     * WebView's scrollY is 0.
     */
    lateinit var swipe: SwipeRefreshLayout
    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var splashView: View
    lateinit var bottomNavWrap: View

    /**
     * Lazy, so the supplier runs only on the first read of value; openSitePath keeps this URI's
     * scheme and host and replaces its path.
     */
    @JvmField
    val baseUrlProvider: Lazy<Uri> = lazy(HomeUrlSupplier())
    /**
     * The host that isAllowedHost and initDensityFix compare against; it is computed once on first
     * use and then reused.
     */
    val domainProvider: Lazy<String> = lazy(HomeHostSupplier(this))

    /**
     * Pending file chooser answer; fileChooserLauncher delivers the result to it once and then
     * clears it.
     */
    @JvmField
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    var launchTime: Long = 0L

    @Volatile
    @JvmField
    var onAllowedHost = false
    /**
     * Non-null only while the splash is on screen; hideSplash clears it before fading, so later
     * calls return at once.
     */
    @JvmField
    var splashLayer: FrameLayout? = null
    /**
     * Wall-clock time when the splash was attached; hideSplash measures its 2300 ms minimum from
     * here.
     */
    var splashStartMillis = 0L

    // 팝업 스택: 메인 WebView 위에 쌓이는 팝업 레이어와 그 WebView
    @JvmField
    val webViewStack = ArrayList<Pair<View, WebView>>()

    // ─── Permission launchers ──────────────────────────────────────────────────

    val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started.
     */
    val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            filePathCallback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            )
            // Cleared so a later result cannot reach a callback that has already been answered.
            filePathCallback = null
        }

    // ─── Activity Lifecycle ────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()

        super.onCreate(savedInstanceState)
        setContentView(2131427356)

        root = findViewById(2131230852)

        // The lateinit view fields are assigned here; reading any of them before this point
        // throws.
        content = findViewById(2131230796)
        swipe = findViewById(2131230882)
        webView = findViewById(2131230919)
        progressBar = findViewById(2131230845)
        splashView = findViewById(2131230789)
        bottomNavWrap = findViewById(2131230768)

        // 스플래시가 없을 때만 밝은 배경용 시스템 바 아이콘
        WindowCompat.getInsetsController(window, root).apply {
            isAppearanceLightStatusBars = splashLayer == null
            isAppearanceLightNavigationBars = splashLayer == null
        }

        // The same WindowCallbacks class also serves as the main WebView's chrome client in
        // configureWebView.
        ViewCompat.setOnApplyWindowInsetsListener(root, WindowCallbacks(this))

        // 네이티브 탭바 리스너
        findViewById<View>(2131230831).setOnClickListener(BottomNavClickListener(this, 0))
        // Five tab views get listeners with indexes 0 through 4; updateTabSelection tints only
        // four of them.
        findViewById<View>(2131230832).setOnClickListener(BottomNavClickListener(this, 1))
        findViewById<View>(2131230834).setOnClickListener(BottomNavClickListener(this, 2))
        findViewById<View>(2131230833).setOnClickListener(BottomNavClickListener(this, 3))
        findViewById<View>(2131230835).setOnClickListener(BottomNavClickListener(this, 4))

        // The custom splash runs only on a fresh start; a recreated activity goes straight to the
        // restored page.
        if (savedInstanceState == null) {
            setupSplash()
        }

        // Settings and clients are applied before restoreState or loadUrl so the first page
        // already uses them; initDensityFix needs webView assigned.
        configureWebView(webView)
        initDensityFix()
        // A JavaScript interface takes effect from the next page load, so it is added before the
        // first load; popup WebViews do not get it.
        webView.addJavascriptInterface(JsBridge(this), "AndroidBridge")
        setupSwipeRefresh()
        setupPushNotifications()

        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            val pushUrl = intent.getStringExtra("push_url")
            var homeUrl: String? = null

            // The start URL is chosen in order: the push_url extra, then the intent data, then the
            // fixed home URL, each stage used only if sanitizeUrl accepts it. For example, a
            // push_url with an http scheme yields null, so the intent data is tried next.
            if (pushUrl == null || sanitizeUrl(pushUrl).also { homeUrl = it } == null) {
                val fallbackUri = intent.data
                val fallbackUrl = fallbackUri?.toString()
                homeUrl = if (fallbackUri == null || fallbackUrl == null) null else sanitizeUrl(fallbackUrl)
                if (homeUrl == null) {
                    homeUrl = "https://service.example/"
                }
            }

            // Every branch above leaves homeUrl non-null, so the assertion cannot fail here.
            webView.loadUrl(homeUrl!!)
        }

        // The callback disables itself before re-dispatching, so the second dispatch skips it and
        // reaches the default handler instead of looping back here. It is enabled again afterwards
        // for when the user returns to the app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Returns true when a popup or the main WebView handled the back press; only otherwise
            // does the default behavior run.
            override fun handleOnBackPressed() {
                if (!goBack()) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    /**
     * Pins font scale to 1 and density to the device's stable density, so native layout sizes
     * ignore the user's font size and display size settings.
     */
    override fun attachBaseContext(newBase: Context) {
        val configuration = Configuration(newBase.resources.configuration)
        configuration.fontScale = 1f
        configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }

    /**
     * A new push or deep link replaces the current page. push_url takes priority over the intent
     * data, and a URL that sanitizeUrl rejects leaves everything unchanged.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later reads of intent see this intent rather than the one that started the
        // activity.
        setIntent(intent)
        val url = intent.getStringExtra("push_url") ?: intent.data?.toString() ?: return
        val safe = sanitizeUrl(url) ?: return
        // Closes popups from the top down, so each index stays valid while the stack shrinks.
        while (webViewStack.isNotEmpty()) closePopupAt(webViewStack.size - 1)
        webView.loadUrl(safe)
    }

    override fun onResume() {
        super.onResume()
        // Resumes the main WebView's timers and media.
        webView.onResume()
        // Runs on every resume, but does work only when the need_relink flag is set.
        clearPushCookies()
    }

    override fun onPause() {
        super.onPause()
        // Writes cookies to storage so the session survives if the process is killed while paused.
        CookieManager.getInstance().flush()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the main WebView's history is saved; popups are not restored after recreation.
        webView.saveState(outState)
    }

    override fun onDestroy() {
        // Popups are destroyed before the main WebView so no popup outlives the activity.
        while (webViewStack.isNotEmpty()) closePopupAt(webViewStack.size - 1)
        webView.destroy()
        super.onDestroy()
    }

    // ─── Splash ────────────────────────────────────────────────────────────────

    private fun setupSplash() {
        // 3개 스플래시를 겹쳐 그리고 시간차로 원형 reveal
        val dp = resources.displayMetrics.density

        // 전체 스플래시 컨테이너
        val container = window.decorView as ViewGroup
        // The splash root goes into the window's decor view, so it covers everything
        // setContentView added.
        val splash = FrameLayout(this)

        // 3개 스플래시 생성 (색만 다름)
        val palette1 = createSplashPalette(1)
        // Palettes 1 to 3 give three identically built layers that differ only in color.
        val palette2 = createSplashPalette(2)
        val palette3 = createSplashPalette(3)
        val s1 = buildSplashScreen(palette1)
        val s2 = buildSplashScreen(palette2)
        val s3 = buildSplashScreen(palette3)

        // 3개 모두 추가 (s1이 아래, s2, s3가 위에 reveal)
        s2.root.visibility = View.INVISIBLE  // 초기에는 숨김
        s3.root.visibility = View.INVISIBLE
        // Children added later draw on top, so s1 is the bottom layer and s3 the top one.
        splash.addView(s1.root, FrameLayout.LayoutParams(-1, -1))
        splash.addView(s2.root, FrameLayout.LayoutParams(-1, -1))
        splash.addView(s3.root, FrameLayout.LayoutParams(-1, -1))

        container.addView(splash, ViewGroup.LayoutParams(-1, -1))
        splashLayer = splash
        // Recorded after attaching, so hideSplash's minimum counts from the moment the splash is
        // visible.
        splashStartMillis = System.currentTimeMillis()

        // 상태바 아이콘 스타일
        updateSystemBarStyle(palette1.background)

        // 콘텐츠 애니메이션 (s1의 시퀀스)
        val decelerate = DecelerateInterpolator(2f)
        // The overshoot gives each falling ball a small bounce past its resting place.
        val overshoot = OvershootInterpolator(1.6f)

        // 로고 페이드인 (0~380ms)
        s1.logo.alpha = 0f
        // The logo starts 8 dp low and fully transparent, then rises and fades in over 380 ms.
        s1.logo.translationY = 8 * dp
        s1.logo.animate().alpha(1f).translationY(0f).setDuration(380).setInterpolator(decelerate).start()

        // 공 드롭 + 착지 바운스 (220ms부터 120ms 간격)
        for ((i, ball) in s1.balls.withIndex()) {
            // Ball 0 starts at 220 ms and ball 1 at 340 ms; each drops from 46 dp above over 460
            // ms, so ball 1 lands at 800 ms.
            ball.alpha = 0f
            ball.translationY = -46 * dp
            ball.animate().alpha(1f).translationY(0f).setStartDelay((220 + i * 120).toLong())
                .setDuration(460).setInterpolator(overshoot).start()
        }

        // 바 트랙 (500ms)
        s1.track.alpha = 0f
        // The track fades in from 500 to 800 ms, together with the notice text.
        s1.track.animate().alpha(1f).setStartDelay(500).setDuration(300).start()

        // 안내 문구 (500ms)
        s1.notice.alpha = 0f
        // The notice fades only to 0.8, matching the resting alpha set in buildSplashScreen.
        s1.notice.animate().alpha(0.8f).setStartDelay(500).setDuration(300).start()

        // s1 → s2 reveal
        splash.postDelayed(SplashRevealRunnable(this, splash, s1, s2, palette2, 0), 1050)

        // s2 → s3 reveal
        splash.postDelayed(SplashRevealRunnable(this, splash, s2, s3, palette3, 1), 1550)

        // 스플래시 종료 (~4.5s)
        splash.postDelayed(SplashTimeoutRunnable(this, 0), 4500)
    }

    /**
     * A background with luminance above 0.5 gets dark system bar icons: white (1.0) gives true and
     * black (0.0) gives false.
     */
    fun updateSystemBarStyle(backgroundColor: Int) {
        val isLight = ColorUtils.calculateLuminance(backgroundColor) > 0.5
        WindowCompat.getInsetsController(window, root).apply {
            isAppearanceLightStatusBars = isLight
            isAppearanceLightNavigationBars = isLight
        }
    }

    /**
     * Palette 1 takes its background from splash_bg but numbered names for the rest; palettes 2
     * and 3 use numbered names for all five colors.
     */
    fun createSplashPalette(id: Int): SplashPalette {
        if (id == 1) {
            return SplashPalette(
                getColorResource("splash_bg"),
                getColorResource("splash1_ink"),
                getColorResource("splash1_sub"),
                getColorResource("splash1_ball1"),
                getColorResource("splash1_ball2")
            )
        }
        return SplashPalette(
            getColorResource("splash${id}_bg"),
            getColorResource("splash${id}_ink"),
            getColorResource("splash${id}_sub"),
            getColorResource("splash${id}_ball1"),
            getColorResource("splash${id}_ball2")
        )
    }

    fun getColorResource(name: String): Int {
        // If the name has no color resource, getIdentifier returns 0 and getColor throws
        // Resources.NotFoundException.
        return getColor(resources.getIdentifier(name, "color", packageName))
    }

    /**
     * Grows the target layer from a circle the size of the anchor to one that covers the whole
     * container. The radius ends at the container's diagonal, for example about 2577 px for 1080
     * by 2340. The center is taken in window coordinates, while the reveal uses the layer's own
     * coordinates; the two agree while the layer sits at the window origin.
     */
    fun revealLayer(
        anchor: View,
        to: SplashLayer,
        container: FrameLayout,
        onStart: () -> Unit
    ) {
        // anchor 중심 좌표 계산
        val fromPos = IntArray(2)
        anchor.getLocationInWindow(fromPos)
        val centerX = fromPos[0] + anchor.width / 2
        val centerY = fromPos[1] + anchor.height / 2

        val maxRadius = Math.hypot(
            container.width.toDouble(),
            container.height.toDouble()
        ).toFloat()

        // to를 보이게
        val layer = to.root
        // The layer must be visible when the reveal starts, or the animation shows nothing.
        layer.visibility = View.VISIBLE

        // anchor 크기에서 화면 전체로 원형 확장
        val reveal = ViewAnimationUtils.createCircularReveal(
            layer,
            centerX,
            centerY,
            anchor.width / 2f,
            maxRadius
        )
        reveal.duration = 420
        reveal.interpolator = AccelerateDecelerateInterpolator()

        // onStart runs before the reveal begins, in the same frame.
        onStart()
        reveal.start()
        // The anchor grows to 1.6 times its size in 220 ms while the new layer spreads out from
        // it.
        anchor.animate().scaleX(1.6f).scaleY(1.6f).setDuration(220).start()
    }

    /**
     * Builds one splash layer from dp-based sizes. At density 3 the logo is 792 by 127 px and each
     * ball is 62 px, and ball 2 starts at 686 px, so it ends at 748 px, inside the logo width.
     */
    fun buildSplashScreen(palette: SplashPalette): SplashLayer {
        val dp = resources.displayMetrics.density
        val container = FrameLayout(this)
        val bgColor = palette.background
        val subColor = palette.sub

        container.setBackgroundColor(bgColor)
        // Clickable so touches stop at the splash instead of reaching the page beneath it.
        container.isClickable = true

        // 로고 + 공
        val lockup = FrameLayout(this)
        // Lifts the logo and balls 10 dp above the exact center.
        lockup.translationY = -10 * dp
        val logo = ImageView(this)
        logo.setImageResource(2131165327)
        logo.imageTintList = ColorStateList.valueOf(palette.ink)
        val logoW = (264 * dp).toInt()
        val logoH = (42.5f * dp).toInt()
        lockup.addView(logo, FrameLayout.LayoutParams(logoW, logoH))

        // 로고 위 공 2개
        val ballColors = intArrayOf(palette.ball1, palette.ball2)
        val ball1Left = 67.2f
        val ball2Left = 228.7f
        val ballTops = intArrayOf((8.5f * dp).toInt(), (8.5f * dp).toInt())
        val balls = ArrayList<View>()

        for (i in 0..1) {
            val ball = ImageView(this)
            ball.setImageResource(2131165323)
            ball.imageTintList = ColorStateList.valueOf(ballColors[i])
            val ballSize = (20.9f * dp).toInt()
            val param = FrameLayout.LayoutParams(ballSize, ballSize)
            // The left margins place the balls relative to the lockup's left edge, and both share
            // the same top margin.
            param.leftMargin = ((if (i == 0) ball1Left else ball2Left) * dp).toInt()
            param.topMargin = ballTops[i]
            lockup.addView(ball, param)
            balls.add(ball)
        }
        // The lockup is centered with the same size as the logo, so the ball margins line up with
        // the logo image.
        container.addView(lockup, FrameLayout.LayoutParams(logoW, logoH, Gravity.CENTER))

        // 바 트랙
        val track = ImageView(this)
        track.setImageResource(2131165325)
        track.imageTintList = ColorStateList.valueOf(subColor)
        val trackW = (150 * dp).toInt()
        val trackH = (13.2f * dp).toInt()
        // The track stays centered horizontally and sits 32 dp below the center.
        track.translationY = 32 * dp
        container.addView(track, FrameLayout.LayoutParams(trackW, trackH, Gravity.CENTER))

        val notice = TextView(this)
        notice.text = "19세 미만 청소년은 복권을 구매할 수 없습니다"
        notice.textSize = 10f
        notice.setTextColor(subColor)
        notice.alpha = 0.8f
        // Wraps its text and is pinned to the bottom center, 44 dp above the edge.
        val noticeParams = FrameLayout.LayoutParams(-2, -2, Gravity.CENTER or Gravity.BOTTOM)
        noticeParams.bottomMargin = (44 * dp).toInt()
        container.addView(notice, noticeParams)
        // The returned SplashLayer holds the views that setupSplash and revealLayer animate.
        return SplashLayer(container, logo, balls, track, notice)
    }

    /** 최소 2.3초가 지나기 전에는 force가 아니면 남은 시간만큼 미룬다. */
    fun hideSplash(force: Boolean) {
        // Example: a non-forced call 1500 ms after the start leaves 800 ms, so it reposts itself
        // as forced 800 ms later; the 4500 ms timeout is already past the minimum and hides at
        // once.
        val s = splashLayer ?: return
        val remaining = 2300 - (System.currentTimeMillis() - splashStartMillis)
        if (!force && remaining > 0) {
            s.postDelayed({ hideSplash(true) }, remaining)
            return
        }
        splashLayer = null
        // The view is removed from its parent only after the 350 ms fade ends.
        s.animate().alpha(0f).setDuration(350)
            .withEndAction { (s.parent as? ViewGroup)?.removeView(s) }
            .start()
        // System bar icons are set to the dark style when the splash hides, whatever the palette
        // was.
        WindowCompat.getInsetsController(window, root).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }

    // ─── WebView Configuration ─────────────────────────────────────────────────

    @Suppress("SetJavaScriptEnabled")
    fun configureWebView(view: WebView) {
        // Applied to the main WebView and to every popup WebView.
        val settings = view.settings

        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        // With multiple windows supported, window.open and target=_blank reach the chrome client's
        // onCreateWindow instead of loading in place.
        settings.setSupportMultipleWindows(true)
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.allowFileAccess = false
        settings.allowContentAccess = true
        // 시스템 글자 크기 설정과 무관하게 일정하게 고정 — fontScale 1f 보강
        settings.textZoom = 100
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        // Appends to the current agent string, so each freshly created WebView gets the suffix
        // once.
        settings.userAgentString = settings.userAgentString + " ServiceApp/1.0.0"

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are enabled per WebView, so each popup gets this call too.
            setAcceptThirdPartyCookies(view, true)
        }

        view.webViewClient = AppWebViewClient(this)
        // Popups replace this chrome client with PopupChromeClient right after this method
        // returns.
        view.webChromeClient = WindowCallbacks(this)
        view.setDownloadListener(ExternalDownloadListener(this))
    }

    /** 실제 밀도와 고정 밀도가 다르면 문서 시작 시 zoom을 주입해 크기를 맞춘다. */
    private fun initDensityFix() {
        // Resources.getSystem reports the real display density, while this activity's own
        // resources were pinned to the stable density in attachBaseContext.
        val dispDpi = Resources.getSystem().displayMetrics.densityDpi
        val stableDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
        // Example: a stable density of 420 and a real density of 480 give a zoom of 0.875; a zoom
        // within 1 percent of 1 leaves pages alone.
        val zoom = if (dispDpi > 0 && stableDpi > 0) stableDpi.toFloat() / dispDpi else 1f
        if (Math.abs(zoom - 1f) < 0.01f) return

        // On WebViews without document-start scripts, no zoom adjustment is made.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            val zoomScript = "document.documentElement.style.zoom='$zoom';"
            // Matches the home host and any subdomain over https, the same host rule that
            // isAllowedHost uses.
            val rules = setOf(
                "https://" + domainProvider.value,
                "https://*." + domainProvider.value
            )
            // Installed on the main WebView only, so popups render without the zoom.
            WebViewCompat.addDocumentStartJavaScript(webView, zoomScript, rules)
        }
    }

    // ─── Swipe to Refresh ──────────────────────────────────────────────────────

    private fun setupSwipeRefresh() {
        swipe.setColorSchemeColors(getColor(2131034196)) // accent
        swipe.setOnRefreshListener {
            // Reloads the main WebView, whatever popups are open.
            webView.reload()
        }
        // 스크롤이 맨 위가 아닐 때는 SwipeRefresh 비활성
        swipe.setOnChildScrollUpCallback { _, _ ->
            webView.scrollY > 0
        }
    }

    // ─── Popup Window ──────────────────────────────────────────────────────────
    // 메인 WebView 위에 [얇은 헤더(제목+닫기) + WebView] 레이어를 쌓는다.

    fun openPopupWebView(): WebView {
        // 팝업 레이어 = 꽉 찬 컨테이너 [얇은 헤더 + WebView]
        val container = LinearLayout(this).apply {
            // Clickable so taps on the popup never fall through to the main WebView below it.
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            isClickable = true
        }

        // 얇은 헤더
        val header = FrameLayout(this).apply { setBackgroundColor(Color.WHITE) }.apply {
            elevation = dpToPx(2).toFloat()
        }
        val headerTitle = TextView(this).apply {
            text = ""
            textSize = 15f
            setTextColor(Color.parseColor("#222222"))
            maxLines = 1
            // The 56 dp right padding keeps the title clear of the 52 dp close button on the
            // right.
            setPadding(dpToPx(16), 0, dpToPx(56), 0)
            gravity = Gravity.CENTER_VERTICAL
        }
        val closeBtn = ImageView(this).apply {
            setImageResource(2131165300)
            imageTintList = ColorStateList.valueOf(Color.parseColor("#444444"))
            val pad = dpToPx(14)
            setPadding(pad, pad, pad, pad)
            contentDescription = "닫기"
            setBackgroundResource(android.R.drawable.list_selector_background)
        }
        header.addView(headerTitle, FrameLayout.LayoutParams(-1, -1))
        header.addView(closeBtn, FrameLayout.LayoutParams(dpToPx(52), dpToPx(52), Gravity.END or Gravity.CENTER_VERTICAL))

        // Starts from the shared configuration, then swaps in a chrome client that can write the
        // page title into the header.
        val wv = WebView(this).apply {
            configureWebView(this)
            webChromeClient = PopupChromeClient(headerTitle, this@MainActivity)
        }

        val headerHeight = dpToPx(52)
        container.addView(header, LinearLayout.LayoutParams(-1, headerHeight))
        // Zero height with weight 1 lets the WebView fill everything below the 52 dp header.
        container.addView(wv, LinearLayout.LayoutParams(-1, 0, 1f))

        // Added last, so it draws above the main WebView and any earlier popups.
        content.addView(container, FrameLayout.LayoutParams(-1, -1))
        // The last stack entry is the topmost popup, which goBack and closePopupAt rely on.
        webViewStack.add(Pair(container, wv))

        closeBtn.setOnClickListener(PopupCloseListener(this, wv))

        // The returned WebView has loaded nothing yet; the caller decides what goes into it.
        return wv
    }

    /**
     * Removes the entry from the stack and the view tree, then stops and destroys its WebView; an
     * index out of range throws IndexOutOfBoundsException.
     */
    fun closePopupAt(index: Int) {
        val entry = webViewStack.removeAt(index)
        content.removeView(entry.first)
        entry.second.stopLoading()
        entry.second.destroy()
    }

    /** 최상단 팝업, 없으면 메인 WebView에서 뒤로 간다. 처리했으면 true. */
    fun goBack(): Boolean {
        // Examples: a top popup that has history goes back one page; a top popup with no history
        // is closed; with no popups and no main history it returns false, and the back callback
        // falls through to the default behavior.
        val top = webViewStack.lastOrNull()
        if (top != null) {
            val popup = top.second
            if (popup.canGoBack()) {
                popup.goBack()
                return true
            }
            if (webViewStack.isNotEmpty()) closePopupAt(webViewStack.size - 1)
            return true
        }
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    // ─── Bottom Tab Bar ────────────────────────────────────────────────────────

    /** 현재 URL 경로에 맞는 탭만 강조색으로 칠한다. */
    fun updateTabSelection(url: String) {
        val uri = Uri.parse(url)
        // URLs on other hosts give a null path and so select no tab; a missing path counts as the
        // root.
        val path = if (uri != null && isAllowedHost(uri.host)) uri.path ?: "/" else null
        val selectedId = when {
            path == null -> 0
            // Prefix matches: a path like /mypage selects the /my tab, and /index.php selects the
            // same tab as the root.
            path.startsWith("/buycash") -> 2131230832
            path.startsWith("/cs") -> 2131230833
            path.startsWith("/my") -> 2131230835
            path == "/" || path == "" || path.startsWith("/index") -> 2131230834
            else -> 0
        }
        val activeColor = getColor(2131034196)
        val inactiveColor = getColor(2131034195)
        // Each tab must have an ImageView as its first child and a TextView as its second, or the
        // casts below throw ClassCastException.
        for (id in intArrayOf(2131230832, 2131230834, 2131230833, 2131230835)) {
            val tab = findViewById<LinearLayout>(id)
            val color = if (id == selectedId) activeColor else inactiveColor
            (tab.getChildAt(0) as ImageView).imageTintList = ColorStateList.valueOf(color)
            (tab.getChildAt(1) as TextView).setTextColor(color)
        }
    }

    /** 팝업을 모두 닫고 사이트의 해당 경로를 연다. */
    fun openSitePath(path: String) {
        // The path is used as already encoded, and the base URI's scheme and host are kept.
        while (webViewStack.isNotEmpty()) closePopupAt(webViewStack.size - 1)
        webView.loadUrl(baseUrlProvider.value.buildUpon().encodedPath(path).build().toString())
    }

    fun openPlayStore(appId: String) {
        try {
            // Tries the store app's market scheme first and falls back to the web page when no app
            // handles it.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appId")))
        }
    }

    // ─── Push Notifications ────────────────────────────────────────────────────

    private fun setupPushNotifications() {
        // The channel is created before the permission request and the token fetch.
        PushService.createNotificationChannel(this)

        // POST_NOTIFICATIONS 은 런타임 요청 (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
        ) {
            // The permission result is ignored by the launcher's empty callback; the request only
            // asks.
            notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
        }

        // The token arrives asynchronously, and registerPushToken returns early until it has been
        // stored here.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            getSharedPreferences("push_prefs", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply()
        }
        // Subscribes to two topics on every activity creation.
        FirebaseMessaging.getInstance().subscribeToTopic("all")
        FirebaseMessaging.getInstance().subscribeToTopic("android")
    }

    /** need_relink 플래그가 있으면 사이트의 plk_push 쿠키를 만료시키고 플래그를 내린다. */
    fun clearPushCookies() {
        val prefs = getSharedPreferences("push_prefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("need_relink", false)) return
        val cm = CookieManager.getInstance()
        val base = "https://service.example/".trimEnd('/')
        cm.setCookie(base, "plk_push=; Max-Age=0; Path=/")
        cm.setCookie(base.replace("://", "://www."), "plk_push=; Max-Age=0; Path=/")
        cm.flush()
        // The flag is cleared only after both cookies are set and flushed.
        prefs.edit().putBoolean("need_relink", false).apply()
    }

    /**
     * 저장된 FCM 토큰을 WebView 세션으로 /app/fcm_register.php 에 POST한다.
     * 허용 호스트의 페이지일 때만, forceRelink가 아니면 6시간에 한 번만 보낸다.
     */
    fun registerPushToken(forceRelink: Boolean) {
        // Sends nothing without a stored token, without a current URL, or when the page is not on
        // an allowed host.
        val token = getSharedPreferences("push_prefs", Context.MODE_PRIVATE).getString("fcm_token", null) ?: return
        val url = webView.url ?: return
        if (!isAllowedHost(Uri.parse(url).host)) return
        // 21600000 ms is 6 hours; for example, a non-forced call 5 hours after the last send is
        // skipped.
        if (!forceRelink && System.currentTimeMillis() -
            getSharedPreferences("push_prefs", Context.MODE_PRIVATE).getLong("last_register_at", 0L) < 21600000L
        ) return

        val payload = JSONObject()
        payload.put("token", token)
        payload.put("platform", "android")
        payload.put("app_version", "1.0.0")
        payload.put("device_model", Build.MODEL)
        payload.put("os_version", Build.VERSION.RELEASE)
        payload.put("push_enabled", if (NotificationManagerCompat.from(this).areNotificationsEnabled()) 1 else 0)
        // The JSON text is placed into the script as an object literal, and the page turns it back
        // into a string for the request body.
        val body = payload.toString()
        val script = """
            (function(){
              try {
                fetch('/app/fcm_register.php', {
                  method: 'POST',
                  credentials: 'include',
                  headers: {'Content-Type': 'application/json'},
                  body: JSON.stringify($body)
                }).catch(function(){});
              } catch(e) {}
            })();
        """.trimIndent()
        webView.evaluateJavascript(script, null)
        // The timestamp is stored when the script is handed to the WebView, whether or not the
        // request succeeds, since page errors are swallowed.
        getSharedPreferences("push_prefs", Context.MODE_PRIVATE).edit()
            .putLong("last_register_at", System.currentTimeMillis()).apply()
    }

    // ─── Load / Navigate ───────────────────────────────────────────────────────

    fun isAllowedHost(host: String?): Boolean {
        // Matches the exact host or a dot-separated subdomain: with a domain d, m.d passes but xd
        // does not; a null host fails.
        return host == domainProvider.value || host?.endsWith(".${domainProvider.value}") == true
    }

    fun sanitizeUrl(url: String?): String? {
        // Null, empty or blank input returns null.
        if (url.isNullOrBlank()) return null
        val uri = Uri.parse(url)
        // The URL is rebuilt around the checked host and port, so the WebView loads the host that
        // passed the check. Any scheme other than https is rejected.
        val port = if (uri.port == -1) "" else ":${uri.port}"
        return if (uri.scheme == "https" && isAllowedHost(uri.host)) {
            // Rebuilding the authority from host and port drops any user info, so a URL with user@
            // before the host comes back without it; the path, query and fragment are kept.
            uri.buildUpon().encodedAuthority(Uri.encode(uri.host) + port).build().toString()
        } else null
    }

    /**
     * Truncates toward zero, so 2 dp at density 2.625 gives 5 px.
     */
    fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()
}
