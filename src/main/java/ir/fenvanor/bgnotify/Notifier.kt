/*
 * Posts system notifications on a single channel and reports whether this app's process is in the
 * foreground. show checks the notification permission on API 33+ and creates the channel on API
 * 26+. It then builds a notification that opens the app's launch activity and posts it under the
 * given tag with id 0.
 */
package ir.fenvanor.bgnotify

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

// Posts notices as system notifications; inForeground reports whether this
// app's process is currently in the foreground.
internal object Notifier {
    private const val CHANNEL = "fenvanor_news"

    fun inForeground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list is treated as not being in the foreground.
        val procs = am.runningAppProcesses ?: return false
        return procs.any {
            it.processName == context.packageName &&
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }

    /**
     * [tag] scopes the notification's collapsing coordinate (the id is always 0)
     * so notifications with different tags stack separately in the shade instead
     * of the newer one replacing the older.
     */
    fun show(context: Context, tag: String, title: String, text: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Without the granted permission, the notice is dropped silently.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) return
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists doesn't add a second one, so repeating
            // this on every show leaves a single channel.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "اخبار دوزاری", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // With no launch intent the notification has no tap action. Request code 0 with
        // FLAG_UPDATE_CURRENT makes every notification share one PendingIntent.
        val pending = launch?.let {
            PendingIntent.getActivity(
                context, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        val notif = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(text)
            // BigText so a longer body isn't line-clamped.
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pending)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(tag, 0, notif)
    }
}
