package com.nivx.playtime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.media.session.a_2

/** The licence-expiry reminder: posts notification 2000000 from the alarm's extras. */
class LicenseAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        a_2.s(context)
        a_2.V(
            context,
            2000000,
            "playtime_license_alerts",
            intent.getStringExtra("title"),
            intent.getStringExtra("body"),
            intent.getStringExtra("ticker")
        )
    }
}
