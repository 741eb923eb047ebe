/*
 * Sets up the notification channel that pushes are posted to. Senders must use the same channel
 * id, and high importance lets the notifications appear as heads-up alerts.
 */
package com.sylatec.app

import android.content.Context

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat

object PushService {
    /** 푸시 알림용 채널을 만든다. 이미 있으면 이름만 갱신된다. */
    fun createNotificationChannel(context: Context) {
        val channel = NotificationChannelCompat.Builder("push", NotificationManagerCompat.IMPORTANCE_HIGH)
            .setName("알림")
            .build()
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }
}
