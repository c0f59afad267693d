/*
 * Posts the licence-expiry notification, id 2000000 on the licence channel, when its alarm
 * broadcast arrives, filling title, body and ticker from the intent's extras.
 */
package com.nivx.playtime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.notify.NotificationHelper

/** The licence-expiry reminder: posts notification 2000000 from the alarm's extras. */
class LicenseAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The channels are created first so that the post lands even when none exist yet.
        NotificationHelper.ensureChannels(context)
        NotificationHelper.show(
            context,
            2000000,
            "playtime_license_alerts",
            intent.getStringExtra("title"),
            intent.getStringExtra("body"),
            intent.getStringExtra("ticker")
        )
    }
}
