/*
 * Drives one launch of MainActivity without assertions. The activity is built from a launcher or
 * view intent, page events are faked for whatever URL it loaded, and time is stepped in
 * frame-sized slices. The result is then reported from the activity's own fields and from its
 * drawn window.
 */
package com.sylatec.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.widget.ImageView
import android.widget.LinearLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/**
 * Starts the app on Robolectric's device, as the home screen does, or as a link does with
 * -Dlink=URL; not a test, so the normal test run skips it. The WebView host reports the first page
 * as loaded, the main looper runs -Dms milliseconds, then the state is printed and the window is
 * written to target/screen.png. Run: mvn test -Dtest=Launch [-Dlink=URL] [-Dms=5000]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()) // the device's clock reads today
        ShadowChoreographer.setPaused(true) // frames run only as the looper's clock moves
        val link = System.getProperty("link")
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // A link turns the intent into a view of that URI; without one, the intent matches a tap
        // on the launcher icon.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        else intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = activity.webView
        // Whatever the activity chose to load, whether home or the link, is treated as the page
        // that starts and finishes.
        val url = shadowOf(webView).lastLoadedUrl
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        // Progress 100 is reported between start and finish, in the order a real load reports it.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        // The run is whole 16 ms steps: the default 5000 gives 312 steps, which is 4992 ms, and
        // any value under 16 runs no step.
        repeat(System.getProperty("ms", "5000").toInt() / 16) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

        val accent = activity.getColor(2131034196)
        // A tab counts as lit when its icon's tint default colour equals accent. An icon with no
        // tint list yields null and is never lit.
        val lit = mapOf(2131230832 to "buy", 2131230834 to "home", 2131230833 to "cs", 2131230835 to "my")
            .filter { (id, _) ->
                val icon = activity.findViewById<LinearLayout>(id).getChildAt(0) as ImageView
                icon.imageTintList?.defaultColor == accent
            }.values
        println("loaded: $url")
        // ifEmpty prints none when no tab is lit.
        println("lit tab: ${lit.joinToString().ifEmpty { "none" }}")
        println("popups: ${activity.webViewStack.size}")
        println("splash: ${if (activity.splashLayer == null) "gone" else "shown"}")

        val decor = activity.window.decorView
        // The bitmap is sized to the decor view as laid out after the run.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // use closes the stream after writing. The target directory must already exist, because a
        // file output stream does not create parent directories.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png (${decor.width}x${decor.height})")
    }
}
