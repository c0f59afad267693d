/*
 * Holds three untyped slots and an integer kind, and run picks one deferred action from kind. The
 * actions are: show an indeterminate ongoing progress notification, cancel it and report an export
 * error to a callback, end a view transition and notify the transition callback, or hand the slots
 * to ExternalParser.c. Each branch casts the slots to the types it expects, so a slot of the wrong
 * type for its kind throws ClassCastException.
 */
package app.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import com.nivx.playtime.MainActivity
import compat.NotificationBuilderFactory
import fragment.FragmentTransitionCallback
import fragment.TransitionFragment
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser
import replies.ResultCallback
import java.io.InputStream

/**
 * Runnable that performs one of several deferred actions, chosen by [kind].
 */
class DefaultTaskQueueTask(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val activity = first as MainActivity
                val title = second as String?
                val text = third as String?
                val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                activity.ensureProgressChannel(manager)
                val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationBuilderFactory.createProgress(activity.applicationContext)
                } else {
                    Notification.Builder(activity.applicationContext)
                }
                // setProgress(0, 0, true) makes the bar indeterminate, and setOnlyAlertOnce keeps
                // a repeated post under the same id from sounding again.
                val notification = builder.setSmallIcon(activity.applicationInfo.icon)
                    .setContentTitle(title).setContentText(text).setProgress(0, 0, true).setOngoing(true)
                    .setOnlyAlertOnce(true).build()
                // Ongoing progress notification; cancelled by the failure branch below.
                manager.notify(7421, notification)
            }
            1 -> {
                val context: Context = first as MainActivity
                val callback = second as ResultCallback
                val error = third as Exception
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(7421)
                callback.error("EXPORT_FAILED", error.message, null)
            }
            2 -> {
                val container = first as ViewGroup
                val view = second as View?
                val effect = third as TransitionFragment
                // The container's transition on the view is ended before the transition callback's
                // complete runs.
                container.endViewTransition(view)
                (effect.info.callback as FragmentTransitionCallback).complete(effect)
            }
            else -> ExternalParser.c(first as ExternalParser?, second as InputStream?, third as Metadata?)
        }
    }
}
