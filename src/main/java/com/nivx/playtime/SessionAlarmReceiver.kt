/*
 * Posts a session's expired notification, with its finish action, when that session's alarm
 * broadcast arrives, building it from the alarm's extras.
 */
package com.nivx.playtime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.notify.NotificationHelper

/** A session's alarm: posts its session-expired notification from the alarm's extras. */
class SessionAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing session_id extra reads as 0, so the notification posts under id 0.
        NotificationHelper.showSessionExpired(
            context,
            intent.getIntExtra("session_id", 0),
            intent.getStringExtra("title"),
            intent.getStringExtra("body"),
            intent.getStringExtra("ticker"),
            intent.getStringExtra("finish_action_label")
        )
    }
}
