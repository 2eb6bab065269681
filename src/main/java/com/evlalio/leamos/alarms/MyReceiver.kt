/*
 * Turns an alarm broadcast into one notification whose body and buttons all lead back to
 * MainActivity. onReceive makes sure the shared SessionManager is ready, drops broadcasts with the
 * wrong extra or a stored opt-out, registers the channel where the platform needs one, then posts.
 * mainIntent builds each PendingIntent.
 */
package com.evlalio.leamos.alarms

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.evlalio.leamos.R
import com.evlalio.leamos.models.User
import com.evlalio.leamos.screens.MainActivity
import com.evlalio.leamos.utils.SessionManager

/**
 * Target of the welcome alarm that MainActivity sets 24 hours ahead (extra notification_value 0).
 * It shows the welcome notification, unless the user turned notifications off. Its actions
 * open MainActivity with a MyActions action: read (extra bookIsbn, the current book) or disable.
 */
class MyReceiver : BroadcastReceiver() {

    enum class MyActions {
        read,
        disable
    }

    override fun onReceive(context: Context, intent: Intent) {
        val session = SessionManager.shared
        // A broadcast can reach a process where nothing has set up the session yet. The
        // application context is passed so the session does not keep the receiver's context.
        if (!session.isInit) session.initialize(context.applicationContext)

        // A missing extra reads as -1, so an intent without it is ignored like any other non-zero
        // value.
        if (intent.getIntExtra("notification_value", -1) != 0) return
        // "1" once the user chose disable
        if (session.disableNotis == "1") return

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O, and creating one again with the same id does not add
        // a second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT))
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(context.getString(R.string.welcome_notification_title))
            .setContentText(context.getString(R.string.welcome_notification_text))
            .setAutoCancel(true)
            .setContentIntent(mainIntent(context, MyActions.read, 1))
            .addAction(0, context.getString(R.string.welcome_notification_read), mainIntent(context, MyActions.read, 1))
            .addAction(0, context.getString(R.string.welcome_notification_disable), mainIntent(context, MyActions.disable, 2))
            .build()
        // Because the id is fixed, a later welcome notification replaces a shown one instead of
        // stacking.
        manager.notify(NOTIFICATION_ID, notification)
    }

    private fun mainIntent(context: Context, action: MyActions, requestCode: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            this.action = action.toString()
            // With no current book, the intent carries no bookIsbn extra.
            User.getCurrentBook()?.isbn?.let { putExtra("bookIsbn", it) }
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    companion object {
        private const val CHANNEL_ID = "leamos_welcome"
        private const val NOTIFICATION_ID = 1
    }
}
