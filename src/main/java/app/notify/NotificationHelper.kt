package app.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.nivx.playtime.MainActivity
import com.nivx.playtime.SessionActionReceiver
import compat.NotificationBuilderFactory

/** The app's notification helper: its channels, its manager, and the notifications that it posts. */
object NotificationHelper {
    /**
     * FLAG_UPDATE_CURRENT makes a re-created PendingIntent carry the newer extras; API 31 and
     * later require an explicit mutability flag.
     */
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /** Creates the session, low-stock and licence channels (O and later). */
    fun ensureChannels(context: Context) {
        // Channels exist only from O on, so earlier versions need nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Creating a channel whose id already exists keeps the user's settings for it, so this can
        // run before every post.
        manager(context).createNotificationChannels(
            listOf(
                NotificationChannel(
                    NotificationBuilderFactory.SESSION_CHANNEL_ID, "Play sessions", NotificationManager.IMPORTANCE_HIGH
                ),
                NotificationChannel("playtime_low_stock_alerts", "Low stock", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel("playtime_license_alerts", "Licence", NotificationManager.IMPORTANCE_DEFAULT)
            )
        )
    }

    fun manager(context: Context): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Posts notification [sessionId] for an expired session, with an action that finishes it. */
    fun showSessionExpired(
        context: Context, sessionId: Int, title: String?, body: String?, ticker: String?, finishActionLabel: String?
    ) {
        val stopIntent = Intent(context, SessionActionReceiver::class.java).apply {
            action = "com.example.playtime.STOP_SESSION"
            putExtra("session_id", sessionId)
        }
        // PendingIntent identity ignores extras, so the request code sessionId keeps each
        // session's stop intent apart. The same id reuses it and updates its session_id.
        val stopPending = PendingIntent.getBroadcast(context, sessionId, stopIntent, FLAGS)
        val notification = content(context, NotificationBuilderFactory.SESSION_CHANNEL_ID, sessionId, title, body, ticker)
            .addAction(Notification.Action.Builder(null, finishActionLabel, stopPending).build())
            .build()
        // Posting under the session id replaces any earlier notification for that session.
        manager(context).notify(sessionId, notification)
    }

    /** Posts a plain notification [id] on [channelId]. */
    fun show(context: Context, id: Int, channelId: String, title: String?, body: String?, ticker: String?) {
        manager(context).notify(id, content(context, channelId, id, title, body, ticker).build())
    }

    /** A builder on [channelId] (O and later) with title, text and ticker, and a tap that opens MainActivity. */
    private fun content(
        context: Context, channelId: String, id: Int, title: String?, body: String?, ticker: String?
    ): Notification.Builder {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channelId)
        } else {
            Notification.Builder(context)
        }
        // Every tap intent is the same Intent; the request code id keeps them separate
        // PendingIntents.
        val open = PendingIntent.getActivity(context, id, Intent(context, MainActivity::class.java), FLAGS)
        return builder.setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setTicker(ticker)
            .setAutoCancel(true)
            .setContentIntent(open)
    }
}
