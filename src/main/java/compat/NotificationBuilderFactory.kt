package compat

import android.app.Notification
import android.content.Context

/** Notification builders bound to the app's channels (O and later). */
object NotificationBuilderFactory {
    const val SESSION_CHANNEL_ID = "playtime_session_alerts"
    const val PROGRESS_CHANNEL_ID = "playtime_export_progress"

    /**
     * This Builder constructor exists only from API 26; the id must match a channel already
     * created.
     */
    fun create(context: Context): Notification.Builder = Notification.Builder(context, SESSION_CHANNEL_ID)

    fun createProgress(context: Context): Notification.Builder = Notification.Builder(context, PROGRESS_CHANNEL_ID)
}
