/*
 * A background worker that reads the base URL, token, cursor and seen-id list from shared
 * preferences. It fetches notices newer than the cursor and shows each unseen one through
 * Notifier. After a 200 response it saves the server's now value as the next cursor, along with
 * the newest seen ids. Any other response or exception leaves stored state unchanged, so the next
 * run asks for the same range again.
 */
package ir.fenvanor.bgnotify

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.ListenableWorker

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

// Polls /me/pending-notices with the stored base URL and token and posts a
// system notification for every notice that hasn't been seen before.
internal class PendingWorker(
    private val context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val baseUrl = prefs.getString("baseUrl", null)
        val token = prefs.getString("token", null)
        // There is nothing to poll without both values, so the worker returns the same result as
        // at its normal end.
        if (baseUrl == null || token == null) return ListenableWorker.Result.success()

        try {
            val cursor = prefs.getLong("cursor", 0)
            val url = URL("$baseUrl/me/pending-notices?after=$cursor")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("authorization", "Bearer $token")
            }
            try {
                if (conn.responseCode == 200) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    // Seen ids are stored newline-joined. The empty default splits to one empty
                    // string, which the filter removes.
                    val seenStored = prefs.getString("seen", "").orEmpty()
                        .split("\n").filter { it.isNotEmpty() }.toMutableList()
                    val items = json.getJSONArray("items")
                    for (i in 0 until items.length()) {
                        val notice = items.getJSONObject(i)
                        val id = notice.getString("id")
                        if (id in seenStored) continue
                        // `fr:`-prefixed ids are friend-request notices — stack
                        // them apart from plain inbox messages instead of one
                        // replacing the other.
                        val tag = if (id.startsWith("fr:")) "friend_request" else "inbox"
                        // A notice missing its title or body throws, which skips the save below
                        // for the whole batch.
                        Notifier.show(context, tag, notice.getString("title"), notice.getString("body"))
                        seenStored.add(id)
                    }
                    // Keeps at most the 200 newest ids; for example, with 205 stored, the first 5
                    // are dropped. The cursor becomes the server's now value rather than anything
                    // taken from the items.
                    prefs.edit()
                        .putLong("cursor", json.getLong("now"))
                        .putString("seen", seenStored.takeLast(SEEN_LIMIT).joinToString("\n"))
                        .apply()
                }
            } finally {
                // Wrapped so that a failing disconnect can't escape the finally block.
                runCatching { conn.disconnect() }
            }
        } catch (e: Exception) {
            // Next poll picks up anything missed.
        }
        return ListenableWorker.Result.success()
    }

    companion object {
        const val PREFS = "fenvanor_bg_notify"
        const val WORK = "fenvanor-pending-notices"
        private const val SEEN_LIMIT = 200
    }
}
