package com.nivx.playtime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.notify.NotificationHelper
import app.notify.SessionBridge

/**
 * Notification actions: holds the session for the UI engine to consume and removes the notification.
 * It starts no activity, as Android blocks activity starts from notification trampolines.
 */
class SessionActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra gives session 0.
        val sessionId = intent.getIntExtra("session_id", 0)
        // Any other action is ignored and leaves the notification shown.
        when (intent.action) {
            "com.example.playtime.VIEW_SESSION" -> {
                SessionBridge.pendingViewSessionId = sessionId
                // Summaries are posted at 300000 plus the session id, e.g. session 42 at 300042.
                NotificationHelper.manager(context).cancel(300000 + sessionId)
            }
            "com.example.playtime.STOP_SESSION" -> {
                SessionBridge.pendingStopSessionId = sessionId
                // The expired notification uses the session id itself, and action taps don't
                // auto-cancel it.
                NotificationHelper.manager(context).cancel(sessionId)
            }
        }
    }
}
