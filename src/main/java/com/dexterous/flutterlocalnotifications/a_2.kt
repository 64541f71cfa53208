package com.dexterous.flutterlocalnotifications

import android.app.NotificationChannel

object a_2 {
    fun o(channel: NotificationChannel) = channel.setShowBadge(false)
}
