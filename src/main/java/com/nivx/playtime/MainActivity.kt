package com.nivx.playtime

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import app.notify.SessionBridge
import app.notify.SessionNotificationHandler
import channel.MethodChannel
import compat.NotificationBuilderFactory

/** Hosts the UI engine's screens and serves its notification channel. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering again under CHANNEL replaces the earlier handler, so the newest MainActivity
        // serves the calls.
        MethodChannel.setMethodCallHandler(CHANNEL, SessionNotificationHandler(this))
        // A cold start from a summary tap brings the session here; taps while running arrive
        // through onNewIntent.
        storeViewSession(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        storeViewSession(intent)
    }

    /** A session summary's tap carries the session to view; the UI engine consumes it. */
    private fun storeViewSession(intent: Intent) {
        // Without this check, getIntExtra's default would store session 0 on every plain launch.
        if (intent.hasExtra("view_session_id")) {
            SessionBridge.pendingViewSessionId = intent.getIntExtra("view_session_id", 0)
        }
    }

    /** Creates the export-progress channel (O and later). */
    fun ensureProgressChannel(manager: NotificationManager) {
        // Below O this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    NotificationBuilderFactory.PROGRESS_CHANNEL_ID, "Export progress", NotificationManager.IMPORTANCE_LOW
                )
            )
        }
    }

    companion object {
        const val CHANNEL = "com.example.playtime/notifications"
    }
}
