/*
 * Stand-in for the app's own backend (stubs/): a small working replacement, not the real service.
 * GET /me/pending-notices?after=<cursor> answers a known bearer token with that user's notices
 * newer than the cursor and the server's clock as "now" (401 for an unknown token); POST /push/fcm
 * keeps the {"token"} that the user's app sends. Whoever runs it adds the users and notices.
 */
package stubs.server

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class AppBackendServer : StubHttpServer() {
    private class Notice(val at: Long, val item: JSONObject)

    private val notices = ConcurrentHashMap<String, MutableList<Notice>>()
    /** The FCM token that each user's app posted, by the user's bearer token. */
    val fcmTokens = ConcurrentHashMap<String, String>()
    /** A logical clock: it ticks once for each notice added. */
    private var clock = 0L

    @Synchronized
    fun addUser(bearer: String) {
        notices.getOrPut(bearer) { mutableListOf() }
    }

    @Synchronized
    fun addNotice(bearer: String, id: String, title: String, body: String) {
        val list = notices[bearer] ?: throw IllegalArgumentException("No user with that token")
        list += Notice(++clock, JSONObject().put("id", id).put("title", title).put("body", body))
    }

    override fun route(request: Request): Response {
        val bearer = request.bearer()
        val list = notices[bearer] ?: return json(401, JSONObject().put("error", "unauthorized"))
        return when ("${request.method} ${request.path.joinToString("/")}") {
            "GET me/pending-notices" -> {
                val after = request.query["after"]?.toLong() ?: 0L
                val items = JSONArray()
                list.filter { it.at > after }.forEach { items.put(it.item) }
                json(200, JSONObject().put("items", items).put("now", clock))
            }
            "POST push/fcm" -> {
                fcmTokens[bearer!!] = request.json().getString("token")
                json(200, JSONObject())
            }
            else -> json(404, JSONObject().put("error", "not_found"))
        }
    }
}
