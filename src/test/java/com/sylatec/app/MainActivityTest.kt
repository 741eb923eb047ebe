package com.sylatec.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsHomePageWithTabBar() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("https://service.example/", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.bottomNavWrap.visibility)
        assertEquals(5, (activity.bottomNavWrap as android.view.ViewGroup).childCount)
    }
}
