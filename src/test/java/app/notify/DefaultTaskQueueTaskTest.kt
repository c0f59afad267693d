/*
 * Runs DefaultTaskQueueTask under Robolectric once for each kind number and checks what that kind
 * does. Kind 0 posts ongoing, indeterminate export progress as notification 7421. Kind 1 cancels
 * that progress and answers the reply with an EXPORT_FAILED error. Kind 2 ends a view's transition
 * before it completes the effect's callback, and any other kind reads tool output lines into
 * metadata. An argument of the wrong type is caught only when run() casts it, as a
 * ClassCastException.
 */
package app.notify

import android.app.Notification
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.nivx.playtime.MainActivity
import example.notifications
import fragment.FragmentTransitionCallback
import fragment.TransitionFragment
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import replies.Reply

@RunWith(RobolectricTestRunner::class)
class DefaultTaskQueueTaskTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets a freshly set-up
     * MainActivity as its context.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun progress() = notifications().activeNotifications.filter { it.id == 7421 }.map { it.notification }

    @Test
    fun kind0ShowsOngoingExportProgress() {
        DefaultTaskQueueTask(activity, "Exporting", "Sales report", 0).run()
        val notification = progress().single()
        assertEquals("playtime_export_progress", notification.channelId)
        assertEquals("Sales report", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    }

    @Test
    fun kind1CancelsProgressAndReportsTheFailure() {
        // Progress is posted first so that kind 1 has a notification to cancel.
        DefaultTaskQueueTask(activity, "Exporting", "Sales report", 0).run()
        val reply = Reply()
        DefaultTaskQueueTask(activity, reply, IllegalStateException("disk full"), 1).run()
        assertTrue(progress().isEmpty())
        // Reply formats an error as "error CODE: message", so the message is the exception's own
        // message.
        assertEquals("error EXPORT_FAILED: disk full", reply.toString())
    }

    @Test
    fun kind2EndsTheViewTransitionThenCompletesTheEffect() {
        val container = FrameLayout(activity)
        val view = View(activity)
        container.addView(view)
        activity.setContentView(container)
        shadowOf(Looper.getMainLooper()).idle()
        // startViewTransition keeps the view attached after removeView until its transition ends,
        // so it is still attached at this point.
        container.startViewTransition(view)
        container.removeView(view)
        var attachedAtCompletion: Boolean? = null
        var completed: TransitionFragment? = null
        val effect = TransitionFragment(FragmentTransitionCallback {
            attachedAtCompletion = view.isAttachedToWindow
            completed = it
        })
        assertTrue(view.isAttachedToWindow)
        DefaultTaskQueueTask(container, view, effect, 2).run()
        assertSame(effect, completed)
        // The callback found the view already detached, which shows the transition was ended
        // before the effect was completed.
        assertFalse(attachedAtCompletion!!)
    }

    @Test
    fun otherKindsReadTheToolOutputIntoTheMetadata() {
        // "Title: Report" yields the group value "Report"; the pages pattern has no group, so its
        // whole match "Pages: 3" is stored; "Done" matches no pattern.
        val parser = ExternalParser(mapOf(Regex("^Title: (.*)") to "title", Regex("^Pages: \\d+") to "pages"))
        val metadata = Metadata()
        DefaultTaskQueueTask(parser, "Title: Report\nPages: 3\nDone\n".byteInputStream(), metadata, 3).run()
        assertEquals("Report", metadata.get("title"))
        assertEquals("Pages: 3", metadata.get("pages"))
    }

    @Test(expected = ClassCastException::class)
    fun aValueOfTheWrongTypeFailsWhenTheTaskRuns() {
        DefaultTaskQueueTask("not an activity", "title", "text", 0).run()
    }
}
