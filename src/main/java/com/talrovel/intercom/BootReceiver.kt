/*
 * Starts the call listener service. startService is what the dashboard calls once signed in; as a
 * receiver registered for BOOT_COMPLETED it does the same after a reboot, but only while a session
 * is stored, so calls still ring without opening the app.
 */
package com.talrovel.intercom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.talrovel.intercom.utils.PrefsManager

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && PrefsManager(context).isLoggedIn()) {
            startService(context)
        }
    }

    companion object {
        /**
         * Starts CallListenerService as a foreground service; stopService by class ends it.
         */
        fun startService(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, CallListenerService::class.java))
        }
    }
}
