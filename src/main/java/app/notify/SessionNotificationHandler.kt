/*
 * Answers named channel method calls by managing notifications and alarms for sessions, low-stock
 * items and a license reminder, replying through the result cast to ResultCallback in every
 * branch. Most branches read their arguments, reply INVALID_ARGS and return when a required one is
 * missing or empty, and only then act. Ids are kept apart by fixed values. A session alarm uses
 * the raw session id as both request code and notification id, and its summary uses 300000 plus
 * it. Low-stock items use 1000000 plus the item id, and the license reminder uses 2000000 and
 * 2000001. Unknown method names get notImplemented.
 */
package app.notify

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import channel.MethodCall
import channel.MethodCallHandler
import channel.MethodResult
import com.nivx.playtime.LicenseAlarmReceiver
import com.nivx.playtime.MainActivity
import com.nivx.playtime.SessionActionReceiver
import com.nivx.playtime.SessionAlarmReceiver
import compat.NotificationBuilderFactory
import replies.ResultCallback
import strings.StringUtils

class SessionNotificationHandler(private val context: Context) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when (call.method) {
            "consumePendingViewSession" -> {
                // The id is read and then cleared, so each pending id is handed out once; a second
                // call before a new id is set replies null.
                val id = SessionBridge.pendingViewSessionId
                SessionBridge.pendingViewSessionId = null
                (result as ResultCallback).success(id)
            }
            "consumePendingStopSession" -> {
                val id = SessionBridge.pendingStopSessionId
                SessionBridge.pendingStopSessionId = null
                (result as ResultCallback).success(id)
            }
            "ensureChannels" -> {
                NotificationHelper.ensureChannels(context)
                (result as ResultCallback).success(null)
            }
            "showSessionExpired" -> {
                // ticker is the only optional argument here. sessionId, title, body and
                // finishActionLabel must be present, and the strings must not be empty according
                // to StringUtils.isEmpty.
                val sessionId = call.argument<Int>("sessionId")
                val title = call.argument<String>("title")
                val body = call.argument<String>("body")
                val ticker = call.argument<String?>("ticker")
                val finishActionLabel = call.argument<String>("finishActionLabel")
                if (sessionId == null ||
                    title == null || StringUtils.isEmpty(title) ||
                    body == null || StringUtils.isEmpty(body) ||
                    finishActionLabel == null || StringUtils.isEmpty(finishActionLabel)
                ) {
                    (result as ResultCallback).error("INVALID_ARGS", "session notification args required", null)
                    // return leaves onMethodCall right after the error reply, so success is never
                    // sent as well.
                    return
                }
                NotificationHelper.showSessionExpired(context, sessionId, title, body, ticker, finishActionLabel)
                (result as ResultCallback).success(null)
            }
            "scheduleSessionAlarm" -> {
                // This value is compared with System.currentTimeMillis and passed to an RTC_WAKEUP
                // alarm, so it is an epoch time in milliseconds.
                val sessionId = call.argument<Int>("sessionId")
                val triggerAtMillis = call.argument<Long>("triggerAtMillis")
                val title = call.argument<String>("title")
                val body = call.argument<String>("body")
                val ticker = call.argument<String?>("ticker")
                val finishActionLabel = call.argument<String>("finishActionLabel")
                if (sessionId == null ||
                    triggerAtMillis == null ||
                    title == null || StringUtils.isEmpty(title) ||
                    body == null || StringUtils.isEmpty(body) ||
                    finishActionLabel == null || StringUtils.isEmpty(finishActionLabel)
                ) {
                    (result as ResultCallback).error("INVALID_ARGS", "session alarm args required", null)
                    return
                }
                // A time at or before now schedules nothing but still replies success; for
                // example, a trigger one millisecond in the past is not scheduled.
                if (triggerAtMillis > System.currentTimeMillis()) {
                    val alarmManager =
                        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    val intent = Intent(context, SessionAlarmReceiver::class.java).apply {
                        // The action and receiver class must match the intent built in
                        // cancelSessionAlarm, because PendingIntent lookup compares them and the
                        // request code but ignores extras.
                        action = "com.example.playtime.SESSION_ALARM"
                        putExtra("session_id", sessionId)
                        // The session id doubles as the notification id, which cancelSessionAlarm
                        // relies on when it cancels notification sessionId.
                        putExtra("notification_id", sessionId)
                        putExtra("title", title)
                        putExtra("body", body)
                        putExtra("ticker", ticker)
                        putExtra("finish_action_label", finishActionLabel)
                    }
                    // The request code sessionId keeps one alarm per session; FLAG_UPDATE_CURRENT
                    // replaces the extras of an earlier alarm for the same session instead of
                    // adding a second one.
                    val pending = PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    try {
                        // setExactAndAllowWhileIdle can throw SecurityException when the app may
                        // not schedule exact alarms. The fallback still fires while the device is
                        // idle, but the system may delay it.
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pending)
                    } catch (e: SecurityException) {
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pending)
                    }
                }
                (result as ResultCallback).success(null)
            }
            "cancelSessionAlarm" -> {
                // Only sessionId is needed; if it is missing, the branch replies INVALID_ARGS and
                // leaves every alarm and notification in place.
                val sessionId = call.argument<Int>("sessionId") ?: run {
                    (result as ResultCallback).error("INVALID_ARGS", "sessionId required", null)
                    return
                }
                val alarmManager =
                    context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // No extras are needed here, since this intent with request code sessionId matches
                // the one scheduled for that session and yields the same PendingIntent.
                val intent = Intent(context, SessionAlarmReceiver::class.java).apply {
                    action = "com.example.playtime.SESSION_ALARM"
                }
                val pending = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // The alarm is removed first, then the PendingIntent itself is cancelled so it can
                // no longer be sent. Finally, any notification posted under id sessionId is
                // dismissed.
                alarmManager.cancel(pending)
                pending.cancel()
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel(sessionId)
                (result as ResultCallback).success(null)
            }
            "showSessionFinishedSummary" -> {
                val sessionId = call.argument<Int>("sessionId")
                val title = call.argument<String>("title")
                val body = call.argument<String>("body")
                val viewDetailsLabel = call.argument<String>("viewDetailsLabel")
                if (sessionId == null ||
                    title == null || StringUtils.isEmpty(title) ||
                    body == null || StringUtils.isEmpty(body) ||
                    viewDetailsLabel == null || StringUtils.isEmpty(viewDetailsLabel)
                ) {
                    (result as ResultCallback).error("INVALID_ARGS", "summary notification args required", null)
                    return
                }
                // Channels are ensured before the summary notification is built and posted.
                NotificationHelper.ensureChannels(context)
                val nm = NotificationHelper.manager(context)
                // Worked example: sessionId 7 gives notification id 300007, content request code
                // 300007 and view-action request code 300008, all offset from the raw id the
                // session alarm uses.
                val notifId = 300000 + sessionId
                val contentIntent = Intent(context, MainActivity::class.java).apply {
                    // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity at
                    // the top instead of stacking a new one, so view_session_id reaches the
                    // running instance.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra("view_session_id", sessionId)
                }
                val contentPending = PendingIntent.getActivity(
                    context, notifId, contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val viewIntent = Intent(context, SessionActionReceiver::class.java).apply {
                    action = "com.example.playtime.VIEW_SESSION"
                    putExtra("session_id", sessionId)
                }
                // The action button goes to SessionActionReceiver as a broadcast, which is
                // separate from tapping the body, since that opens MainActivity directly.
                val viewPending = PendingIntent.getBroadcast(
                    context,
                    sessionId + 300001,
                    viewIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // The builder depends on the OS version: from O it comes from
                // NotificationBuilderFactory.create, the same split DefaultTaskQueueTask uses for
                // its progress notification.
                val builder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationBuilderFactory.create(context)
                } else {
                    Notification.Builder(context)
                })
                    .setSmallIcon(context.applicationInfo.icon)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setContentIntent(contentPending)
                    .setDefaults(Notification.DEFAULT_ALL)
                // The action gets a null icon, so only viewDetailsLabel identifies the button.
                builder.addAction(
                    Notification.Action.Builder(
                        null,
                        viewDetailsLabel,
                        viewPending
                    ).build()
                )
                // setAutoCancel removes this notification when its body is tapped. Posting again
                // for the same session replaces it, because the id is fixed per session.
                nm.notify(notifId, builder.build())
                (result as ResultCallback).success(null)
            }
            "showLowStock" -> {
                val itemId = call.argument<Int>("itemId")
                val title = call.argument<String>("title")
                val body = call.argument<String>("body")
                val ticker = call.argument<String?>("ticker")
                // ticker stays optional here too; a missing itemId or an empty title or body stops
                // the branch before anything is posted.
                if (itemId == null ||
                    title == null || StringUtils.isEmpty(title) ||
                    body == null || StringUtils.isEmpty(body)
                ) {
                    (result as ResultCallback).error("INVALID_ARGS", "low stock notification args required", null)
                    return
                }
                // Example: itemId 42 gives notification id 1000042. cancelLowStock derives the
                // same id, so it dismisses exactly this notification.
                val nid = 1000000 + itemId
                // Posts on the low-stock channel id, separate from the license channel that
                // showLicenseExpiring uses.
                NotificationHelper.show(
                    context,
                    nid,
                    "playtime_low_stock_alerts",
                    title,
                    body,
                    ticker
                )
                (result as ResultCallback).success(null)
            }
            "cancelLowStock" -> {
                val itemId = call.argument<Int>("itemId") ?: run {
                    (result as ResultCallback).error("INVALID_ARGS", "itemId required", null)
                    return
                }
                val nid = 1000000 + itemId
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel(nid)
                (result as ResultCallback).success(null)
            }
            "scheduleLicenseExpiryReminder" -> {
                val triggerAtMillis = call.argument<Long>("triggerAtMillis")
                val title = call.argument<String>("title")
                val body = call.argument<String>("body")
                val ticker = call.argument<String?>("ticker")
                // Unlike the session alarm, this branch takes no id argument, so only one license
                // reminder exists at a time.
                if (triggerAtMillis == null ||
                    title == null || StringUtils.isEmpty(title) ||
                    body == null || StringUtils.isEmpty(body)
                ) {
                    (result as ResultCallback).error("INVALID_ARGS", "license reminder args required", null)
                    return
                }
                // Channels are ensured even when the trigger time has passed and nothing gets
                // scheduled.
                NotificationHelper.ensureChannels(context)
                if (triggerAtMillis > System.currentTimeMillis()) {
                    val alarmManager =
                        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    val intent = Intent(context, LicenseAlarmReceiver::class.java).apply {
                        action = "com.example.playtime.LICENSE_EXPIRY_REMINDER"
                        putExtra("title", title)
                        putExtra("body", body)
                        putExtra("ticker", ticker)
                    }
                    // The fixed request code 2000001 means a new call replaces any earlier
                    // reminder's extras and alarm rather than adding a second one.
                    // cancelLicenseExpiryReminder rebuilds the same intent and code.
                    val pending = PendingIntent.getBroadcast(
                        context,
                        2000001,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    // Same exact-then-inexact fallback as in scheduleSessionAlarm.
                    try {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pending)
                    } catch (e: SecurityException) {
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pending)
                    }
                }
                (result as ResultCallback).success(null)
            }
            "cancelLicenseExpiryReminder" -> {
                val alarmManager =
                    context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, LicenseAlarmReceiver::class.java).apply {
                    action = "com.example.playtime.LICENSE_EXPIRY_REMINDER"
                }
                val pending = PendingIntent.getBroadcast(
                    context,
                    2000001,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // Cancels the alarm and the PendingIntent, then dismisses notification 2000000,
                // the id that showLicenseExpiring posts under.
                alarmManager.cancel(pending)
                pending.cancel()
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel(2000000)
                (result as ResultCallback).success(null)
            }
            "showLicenseExpiring" -> {
                val title = call.argument<String>("title")
                val body = call.argument<String>("body")
                val ticker = call.argument<String?>("ticker")
                if (title == null || StringUtils.isEmpty(title) ||
                    body == null || StringUtils.isEmpty(body)
                ) {
                    (result as ResultCallback).error("INVALID_ARGS", "license notification args required", null)
                    return
                }
                NotificationHelper.ensureChannels(context)
                // The id is fixed at 2000000, so a new license notification replaces the earlier
                // one and cancelLicenseExpiryReminder can dismiss it.
                val nid = 2000000
                NotificationHelper.show(
                    context,
                    nid,
                    "playtime_license_alerts",
                    title,
                    body,
                    ticker
                )
                (result as ResultCallback).success(null)
            }
            else -> (result as ResultCallback).notImplemented()
        }
    }
}
