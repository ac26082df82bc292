/*
 * Handles Firebase pushes and token rotation. An incoming message is checked in order: it is
 * dropped while the app is in the foreground, passed to RenvatecBridge if that bridge recognizes it,
 * and otherwise shown through Notifier when it has a "body" field. A new token goes to the SDK
 * when it initializes. Otherwise the token is saved, and if schedule has stored a session, it is
 * POSTed to the backend on a separate thread.
 */
package ir.fenvanor.bgnotify

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL

/**
 * FCM listener for pushes received while the app is not in the foreground.
 * Renvatec messages go through [RenvatecBridge] when the SDK is available; other
 * messages with a body are rendered by [Notifier].
 */
class FenvanorMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        if (Notifier.inForeground(this)) return // only background pushes are handled here
        val data = message.data
        // An renvatec message never reaches Notifier, so if ensure fails the message is dropped.
        if (RenvatecBridge.isRenvatecMessage(data)) {
            if (RenvatecBridge.ensure(this)) {
                RenvatecBridge.handleMessage(this, data)
            }
            return
        }
        val body = data["body"] ?: return
        // A missing tag or title falls back to a default, but body is required, so data messages
        // without it show nothing.
        Notifier.show(this, data["tag"] ?: "fenvanor", data["title"] ?: "دوزاری", body)
    }

    /** Token rotation: hand to the SDK when ready, else persist the token and
     *  upload it to the backend. */
    override fun onNewToken(token: String) {
        if (RenvatecBridge.ensure(this)) {
            RenvatecBridge.onNewToken(token)
            return
        }
        // The token is written before the session checks, so it is kept even when no base URL or
        // auth token is stored yet.
        getSharedPreferences(PendingWorker.PREFS, MODE_PRIVATE).edit()
            .putString("fcmToken", token).apply()
        val prefs = getSharedPreferences(PendingWorker.PREFS, MODE_PRIVATE)
        val base = prefs.getString("baseUrl", null) ?: return
        val auth = prefs.getString("token", null) ?: return
        // Best-effort upload off the messaging callback.
        Thread { upload(base, auth, token) }.start()
    }

    companion object {
        /**
         * Posts {"token": token} as JSON to base + "/push/fcm", with the stored session token as
         * bearer auth and 15-second connect and read timeouts.
         */
        fun upload(base: String, auth: String, token: String) {
            // Any exception, such as a network error or a malformed base URL, is caught and
            // discarded, and the response status is never checked.
            try {
                val connection = (URL("$base/push/fcm").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    connectTimeout = 15_000; readTimeout = 15_000
                    setRequestProperty("content-type", "application/json")
                    setRequestProperty("authorization", "Bearer $auth")
                }
                connection.outputStream.use { it.write(JSONObject().put("token", token).toString().toByteArray()) }
                connection.responseCode // sends the request
                connection.disconnect()
            } catch (_: Exception) {}
        }
    }
}
