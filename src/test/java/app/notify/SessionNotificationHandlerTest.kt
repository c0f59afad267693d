/*
 * Drives the notification channel as the UI engine does, through call(), and checks each method's
 * reply, the notifications posted, the alarms scheduled and the session ids held for the consume
 * calls. fire() and tap() deliver alarms and notification taps, so the broadcast receivers and
 * MainActivity.onNewIntent run as they would on a device. A fresh MainActivity is set up before
 * each test, and its onCreate registers the handler that these calls reach.
 */
package app.notify

import android.app.Notification
import channel.MethodCall
import channel.MethodCallHandler
import channel.MethodChannel
import channel.MethodResult
import com.nivx.playtime.MainActivity
import example.alarms
import example.call
import example.fire
import example.notifications
import example.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SessionNotificationHandlerTest {
    /**
     * One hour ahead of now, so scheduling calls take the path that sets an alarm rather than the
     * one that skips past times.
     */
    private val later = System.currentTimeMillis() + 3_600_000
    /**
     * A bare JSON fragment with no braces, spliced after sessionId or triggerAtMillis into each
     * argument object.
     */
    private val expired = """"title": "Up", "body": "Ended", "finishActionLabel": "Finish""""
    private val summary = """{"sessionId": 42, "title": "Done", "body": "60 minutes", "viewDetailsLabel": "View"}"""
    private lateinit var activity: ActivityController<MainActivity>

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun shown(id: Int): Notification? = notifications().activeNotifications.firstOrNull { it.id == id }?.notification

    private fun scheduled() = shadowOf(alarms()).scheduledAlarms

    @Test
    fun startRegistersTheHandlerOnTheChannel() {
        MethodChannel.setMethodCallHandler(MainActivity.CHANNEL, object : MethodCallHandler {
            override fun onMethodCall(call: MethodCall, result: MethodResult) {}
        })
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The dummy handler never answers, so its reply would read "no reply"; getting "success
        // null" shows that the new MainActivity replaced it on the channel.
        assertEquals("success null", call("consumePendingViewSession").toString())
    }

    @Test
    fun ensureChannelsCreatesTheThreeChannels() {
        assertEquals("success null", call("ensureChannels").toString())
        for (id in listOf("playtime_session_alerts", "playtime_low_stock_alerts", "playtime_license_alerts")) {
            assertNotNull(id, notifications().getNotificationChannel(id))
        }
    }

    @Test
    fun sessionExpiredIsPostedUnderItsIdWithAFinishAction() {
        call("showSessionExpired", """{"sessionId": 42, "ticker": "Over", $expired}""")
        val notification = shown(42)!!
        assertEquals("playtime_session_alerts", notification.channelId)
        assertEquals("Up", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        // The ticker argument becomes tickerText; later tests leave it out, and the notification
        // is still posted.
        assertEquals("Over", notification.tickerText)
        assertEquals("Finish", notification.actions.single().title)
    }

    @Test
    fun sessionAlarmPostsTheExpiredNotificationWhenItFires() {
        call("scheduleSessionAlarm", """{"sessionId": 43, "triggerAtMillis": $later, $expired}""")
        // The alarm's time is the triggerAtMillis argument, unchanged.
        assertEquals(later, scheduled().single().triggerAtTime)
        // fire() delivers the alarm to SessionAlarmReceiver, which posts notification 43 from the
        // alarm's extras.
        fire()
        assertEquals("Ended", shown(43)!!.extras.getCharSequence(Notification.EXTRA_TEXT))
    }

    @Test
    fun cancelSessionAlarmRemovesTheAlarmAndTheNotification() {
        call("scheduleSessionAlarm", """{"sessionId": 43, "triggerAtMillis": $later, $expired}""")
        call("showSessionExpired", """{"sessionId": 43, $expired}""")
        // One cancel call removes both the alarm and the posted notification for that session id.
        assertEquals("success null", call("cancelSessionAlarm", """{"sessionId": 43}""").toString())
        assertTrue(scheduled().isEmpty())
        assertNull(shown(43))
    }

    @Test
    fun summaryIsPostedAt300000PlusTheSessionId() {
        call("showSessionFinishedSummary", summary)
        assertEquals("View", shown(300042)!!.actions.single().title)
        // Nothing is posted under the bare id 42, so a session's summary and its expired
        // notification use different ids.
        assertNull(shown(42))
    }

    @Test
    fun viewingASummaryHoldsTheSessionOnceFromItsTapAndFromItsAction() {
        call("showSessionFinishedSummary", summary)
        // A content tap reaches MainActivity.onNewIntent, which stores view_session_id in
        // SessionBridge.
        tap(activity, 300042)
        assertEquals("success 42", call("consumePendingViewSession").toString())
        // Consuming clears the held id, so a second consume answers null.
        assertEquals("success null", call("consumePendingViewSession").toString())
        call("showSessionFinishedSummary", summary)
        // Action 1 is a broadcast to SessionActionReceiver, which holds the id and cancels
        // notification 300000 + 42 itself.
        tap(activity, 300042, 1)
        assertEquals("success 42", call("consumePendingViewSession").toString())
        assertNull(shown(300042))
    }

    @Test
    fun finishActionHoldsTheSessionToStopOnceAndRemovesTheNotification() {
        call("showSessionExpired", """{"sessionId": 42, $expired}""")
        // The finish action broadcasts STOP_SESSION; the receiver holds 42 as the session to stop
        // and cancels notification 42.
        tap(activity, 42, 1)
        assertEquals("success 42", call("consumePendingStopSession").toString())
        assertEquals("success null", call("consumePendingStopSession").toString())
        assertNull(shown(42))
    }

    @Test
    fun lowStockIsPostedAt1000000PlusTheItemIdAndCancelled() {
        call("showLowStock", """{"itemId": 7, "title": "Low stock", "body": "2 left"}""")
        // Item 7 posts at 1000000 + 7 = 1000007 on the low-stock channel, and cancelLowStock with
        // the same itemId removes it.
        assertEquals("playtime_low_stock_alerts", shown(1000007)!!.channelId)
        call("cancelLowStock", """{"itemId": 7}""")
        assertNull(shown(1000007))
    }

    @Test
    fun licenceReminderPostsWhenItFiresAndIsCancelledWithItsNotification() {
        val reminder = """{"triggerAtMillis": $later, "title": "Licence", "body": "Renew soon"}"""
        call("scheduleLicenseExpiryReminder", reminder)
        // The alarm's PendingIntent uses request code 2000001, one above the notification id
        // 2000000 that LicenseAlarmReceiver posts.
        assertEquals(2000001, shadowOf(scheduled().single().operation).requestCode)
        fire()
        assertEquals("playtime_license_alerts", shown(2000000)!!.channelId)
        // Scheduling again after the fire gives the argument-free cancel call both an alarm and a
        // notification to remove.
        call("scheduleLicenseExpiryReminder", reminder)
        call("cancelLicenseExpiryReminder")
        assertTrue(scheduled().isEmpty())
        assertNull(shown(2000000))
    }

    @Test
    fun licenceExpiringIsPostedOnTheLicenceChannel() {
        call("showLicenseExpiring", """{"title": "Licence", "body": "Ends tomorrow"}""")
        assertEquals("playtime_license_alerts", shown(2000000)!!.channelId)
    }

    @Test
    fun anotherMethodIsNotImplemented() {
        // Any method name that the handler does not serve answers notImplemented.
        assertEquals("notImplemented", call("startTournament").toString())
    }

    @Test
    fun missingOrEmptyArgumentsAnswerInvalidArgsAndPostOrScheduleNothing() {
        // Each entry breaks one rule: title, viewDetailsLabel and body are given as empty strings,
        // while triggerAtMillis, sessionId, itemId and title are left out.
        val calls = mapOf(
            "showSessionExpired" to """{"sessionId": 42, "title": "", "body": "b", "finishActionLabel": "f"}""",
            "scheduleSessionAlarm" to """{"sessionId": 42, $expired}""",
            "cancelSessionAlarm" to "{}",
            "showSessionFinishedSummary" to """{"sessionId": 42, "title": "t", "body": "b", "viewDetailsLabel": ""}""",
            "showLowStock" to """{"title": "t", "body": "b"}""",
            "cancelLowStock" to "{}",
            "scheduleLicenseExpiryReminder" to """{"triggerAtMillis": $later, "title": "t", "body": ""}""",
            "showLicenseExpiring" to """{"body": "b"}"""
        )
        for ((method, arguments) in calls) {
            // The method name serves as the assertion message; only the error code is checked, not
            // the message text.
            assertTrue(method, call(method, arguments).toString().startsWith("error INVALID_ARGS"))
        }
        // No rejected call has posted or scheduled anything.
        assertTrue(notifications().activeNotifications.isEmpty())
        assertTrue(scheduled().isEmpty())
    }

    @Test
    fun aTimeAtOrBeforeNowSchedulesNothingAndSucceeds() {
        val now = System.currentTimeMillis()
        // A trigger equal to now counts as past, so both schedule calls succeed without setting an
        // alarm.
        assertEquals("success null", call("scheduleSessionAlarm", """{"sessionId": 42, "triggerAtMillis": $now, $expired}""").toString())
        assertEquals("success null", call("scheduleLicenseExpiryReminder", """{"triggerAtMillis": $now, "title": "t", "body": "b"}""").toString())
        assertTrue(scheduled().isEmpty())
    }

    @Test
    fun schedulingASessionTwiceLeavesOneAlarmWithTheLaterExtras() {
        call("scheduleSessionAlarm", """{"sessionId": 42, "triggerAtMillis": $later, $expired}""")
        // The same sessionId replaces the first alarm rather than adding a second, and both its
        // time and its title extra come from this call.
        call("scheduleSessionAlarm", """{"sessionId": 42, "triggerAtMillis": ${later + 1000}, "title": "Later", "body": "b", "finishActionLabel": "f"}""")
        val alarm = scheduled().single()
        assertEquals(later + 1000, alarm.triggerAtTime)
        assertEquals("Later", shadowOf(alarm.operation).savedIntent.getStringExtra("title"))
    }
}
