/*
 * Registers the app's two notification channels when the process starts, so the service's
 * persistent notification and its call and info alerts always have a channel to post to. The
 * service channel uses low importance so it stays quiet. The calls channel uses high importance so
 * incoming calls and info alerts pop up as heads-up notifications with vibration and lights.
 */
package com.talrovel.intercom

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

class TalroVelApp : Application() {

    companion object {
        const val CHANNEL_SERVICE = "talrovel_service_v1"
        const val CHANNEL_CALLS   = "talrovel_calls_v1"
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Low-priority silent service channel
        val serviceChannel = NotificationChannel(
            CHANNEL_SERVICE,
            "TalroVel Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps TalroVel running so you never miss a visitor"
        }

        // High-importance channel for incoming calls + notifications (heads-up popups)
        val callsChannel = NotificationChannel(
            CHANNEL_CALLS,
            "Calls & Notifications",
            NotificationManager.IMPORTANCE_HIGH   // High = sound + pop-over heads-up
        ).apply {
            description           = "Shows alerts for incoming calls and voice notes"
            enableVibration(true)
            enableLights(true)
            setShowBadge(true)
            lockscreenVisibility  = NotificationCompat.VISIBILITY_PUBLIC  // show on lock screen
        }

        // Creating a channel that already exists is allowed on every launch. The system then keeps
        // its existing importance, which the user may have changed, so a new importance here
        // applies only to channels not yet created.
        nm.createNotificationChannel(serviceChannel)
        nm.createNotificationChannel(callsChannel)
    }
}
