/*
 * Builds and posts a notification from a string data map, creating its channel on demand and
 * adding an optional HTTPS image and up to two action buttons. Taps go through
 * RenvatecClickActivity and swipes through RenvatecDismissReceiver, each carrying the notification
 * id. Request codes derived from the id's hash keep the content, action and delete PendingIntents
 * of one notification apart. The image is downloaded on the thread that calls show.
 */
package ir.renvatec.sdk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL

/** رندر اعلان data-only با پشتیبانی از تصویر و حداکثر دو اکشن. */
object NotificationRenderer {
    fun ensureChannel(c: Context, cfg: RenvatecConfig) =
        ensureChannel(c, cfg.defaultChannelId, cfg.defaultChannelName)

    fun show(c: Context, cfg: RenvatecConfig, d: Map<String, String>) {
        // Messages without an id are dropped without posting anything.
        val id = d["irn_id"] ?: return
        val channel = d["channel"]?.takeIf(String::isNotBlank) ?: cfg.defaultChannelId
        // A custom channel uses its own id as its user-visible name.
        ensureChannel(c, channel, if (channel == cfg.defaultChannelId) cfg.defaultChannelName else channel)
        // A deeplink is preferred over url; if both are blank the target is empty, and the click
        // activity then opens the host app's launch activity.
        val target = d["deeplink"]?.takeIf(String::isNotBlank) ?: d["url"].orEmpty()
        val body = d["body"].orEmpty()
        val builder = NotificationCompat.Builder(c, channel)
            .setSmallIcon(cfg.smallIcon)
            .setContentTitle(d["title"].orEmpty())
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(click(c, id, target, null, 0))
            .setDeleteIntent(dismiss(c, id))

        // Only https images are fetched; if the download or decoding fails, the big-text style set
        // above stays. The cast picks the Bitmap overload so the large icon is hidden when
        // expanded.
        d["image"]?.takeIf { it.startsWith("https://") }?.let(::download)?.let {
            builder.setLargeIcon(it)
                .setStyle(NotificationCompat.BigPictureStyle().bigPicture(it).bigLargeIcon(null as Bitmap?))
        }
        // Malformed actions JSON is treated as no actions.
        val actions = runCatching { JSONArray(d["actions"] ?: "[]") }.getOrDefault(JSONArray())
        for (i in 0 until actions.length().coerceAtMost(2)) {
            val action = actions.getJSONObject(i)
            // Action i gets request offset i+1 (1 or 2), content uses 0, delete uses 99; an action
            // without a url falls back to the notification target.
            builder.addAction(0, action.optString("title"), click(
                c,
                id,
                action.optString("url").ifEmpty { target },
                action.optString("id"),
                i + 1,
            ))
        }
        if (NotificationManagerCompat.from(c).areNotificationsEnabled()) {
            // The notify id is the id's hash, so a repeated id replaces the shown notification; a
            // SecurityException, such as a missing notification permission, is ignored.
            try { NotificationManagerCompat.from(c).notify(id.hashCode(), builder.build()) } catch (_: SecurityException) {}
        }
    }

    private fun ensureChannel(c: Context, id: String, name: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = c.getSystemService(NotificationManager::class.java)
        // An existing channel is left unchanged.
        if (manager.getNotificationChannel(id) == null) {
            manager.createNotificationChannel(
                NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH),
            )
        }
    }

    private fun download(url: String): Bitmap? {
        return try {
            (URL(url).openConnection() as HttpURLConnection).run {
                connectTimeout = 8_000
                readTimeout = 10_000
                inputStream.use(BitmapFactory::decodeStream)
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun click(c: Context, id: String, target: String, actionId: String?, req: Int): PendingIntent {
        val i = Intent(c, RenvatecClickActivity::class.java)
            .putExtra(RenvatecClickActivity.EXTRA_ID, id)
            .putExtra(RenvatecClickActivity.EXTRA_TARGET, target)
            .putExtra(RenvatecClickActivity.EXTRA_ACTION, actionId)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // With a hash of 7, codes are 700 for content, 701 and 702 for actions and 799 for delete;
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent.
        return PendingIntent.getActivity(c, id.hashCode() * 100 + req, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun dismiss(c: Context, id: String): PendingIntent {
        val i = Intent(c, RenvatecDismissReceiver::class.java).putExtra(RenvatecClickActivity.EXTRA_ID, id)
        return PendingIntent.getBroadcast(c, id.hashCode() * 100 + 99, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
