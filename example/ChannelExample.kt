// The start: plays the UI engine and the device against the MainActivity that Robolectric starts.
// Each line of -Dcalls=FILE (default example/calls.txt) is `METHOD {json arguments}`, `fire` or
// `tap ID [N]`; after each, the reply, the notifications shown and the alarms scheduled are printed.
package example

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import channel.MethodChannel
import com.nivx.playtime.MainActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import replies.Reply
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChannelExample {
    @Test
    fun run() {
        // setup() runs the activity to resumed, so MainActivity has registered its channel handler
        // before the first call line is read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        println("started ${activity.get().javaClass.simpleName}")
        for (line in File(System.getProperty("calls", "example/calls.txt")).readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            // A limit of 2 keeps the JSON whole even when it holds spaces, e.g. `showLowStock
            // {"itemId": 7, "title": "t"}` gives ["showLowStock", the whole object].
            val words = line.trim().split(Regex("\\s+"), limit = 2)
            println("> $line")
            when (words[0]) {
                "fire" -> fire()
                "tap" -> {
                    // IDs must be separated by one space, since a doubled space yields "" and
                    // toInt throws; `tap` with no ID throws on words[1].
                    val ids = words[1].split(" ").map { it.toInt() }
                    tap(activity, ids[0], ids.getOrElse(1) { 0 })
                }
                else -> println("  reply: ${call(words[0], words.getOrElse(1) { "{}" })}")
            }
            // Lists every active notification after each line, not only those the line posted.
            for (shown in notifications().activeNotifications) {
                val extras = shown.notification.extras
                val actions = shown.notification.actions.orEmpty().joinToString { it.title }
                println("  notification ${shown.id} [${shown.notification.channelId}] " +
                    "${extras.getCharSequence(Notification.EXTRA_TITLE)} / ${extras.getCharSequence(Notification.EXTRA_TEXT)} actions: $actions")
            }
            for (alarm in shadowOf(alarms()).scheduledAlarms) {
                val intent = shadowOf(alarm.operation).savedIntent
                println("  alarm at ${alarm.triggerAtTime} ${intent.action} ${describe(intent.extras)}")
            }
        }
    }
}

/**
 * extras!! is reached only when extras is non-null, since a null Bundle gives an empty key list.
 */
@Suppress("DEPRECATION")
private fun describe(extras: Bundle?) = extras?.keySet().orEmpty().sorted().joinToString(", ", "{", "}") { "$it=${extras!!.get(it)}" }

fun notifications() =
    RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun alarms() = RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager

/** The UI engine calls [method] on the channel that MainActivity registered. */
fun call(method: String, json: String = "{}"): Reply {
    val arguments = JSONObject(json)
    // JSON null becomes Kotlin null rather than JSONObject.NULL, so a handler sees a null value
    // and an absent key alike.
    val values = arguments.keys().asSequence().associateWith { if (arguments.isNull(it)) null else arguments.get(it) }
    return MethodChannel.invokeMethod(MainActivity.CHANNEL, method, values)
}

/** Sends every scheduled alarm, as AlarmManager does when its time comes. */
fun fire() {
    val shadow = shadowOf(alarms())
    // The list is copied first so that alarms that firing adds or removes don't change the list
    // being walked.
    shadow.scheduledAlarms.toList().forEach { shadow.fireAlarm(it) }
    // Runs the queued broadcasts, so receivers have posted before the results are printed.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps notification [id]: its content, or its [action]th action; an activity intent reaches onNewIntent. */
fun tap(activity: ActivityController<MainActivity>, id: Int, action: Int = 0) {
    val notification = notifications().activeNotifications.first { it.id == id }.notification
    // The action number is 1-based, with 0 meaning the content tap; `tap 42 1` sends actions[0].
    val pending = if (action == 0) notification.contentIntent else notification.actions[action - 1].actionIntent
    // As the system does, auto-cancel removes the notification only on a content tap; an action
    // tap leaves its removal to the receiver.
    if (action == 0 && notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notifications().cancel(id)
    val shadow = shadowOf(pending)
    // An activity intent goes to the running activity's onNewIntent instead of starting a second
    // activity.
    if (shadow.isActivity) activity.newIntent(shadow.savedIntent) else pending.send()
    shadowOf(Looper.getMainLooper()).idle()
}
