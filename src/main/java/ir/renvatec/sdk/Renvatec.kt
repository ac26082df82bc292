/*
 * Renvatec is a single process-wide entry point that registers this install with the backend, keeps
 * its push token and attributes in sync, and sends delivery reports. init stores the application
 * context, config, Storage and Api in nullable fields, and every later read goes through getters
 * that throw until init has run. Public calls never do work on the caller's thread: they queue
 * blocks on one daemon worker, which runs them in order. Each queued block first makes sure the
 * device is registered, using the FCM token. API calls are wrapped in authed, which re-registers
 * and retries once if the backend reports the device gone. Reports are queued in Storage and
 * flushed in batches.
 */
package ir.renvatec.sdk

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Renvatec {

    const val VERSION = "1.0.0"
    /**
     * This is 86,400,000 ms, one day. When lastSync is older than this, sync sends a PATCH even
     * though the token has not changed.
     */
    private const val HEARTBEAT_MS = 24 * 60 * 60 * 1000L

    /**
     * These fields stay null until init runs. A public call made before init fails inside its
     * worker block when it reads them, and the error is swallowed there.
     */
    private var app: Context? = null
    private var cfgOrNull: RenvatecConfig? = null
    private var apiOrNull: Api? = null
    private var storeOrNull: Storage? = null

    // Heavy work (network, prefs, FCM, rendering) never runs on the caller's thread.
    // One daemon thread serves requests FIFO.
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "renvatec").apply { isDaemon = true }
    }

    internal val context: Context
        get() = app ?: throw IllegalStateException("Renvatec.init() was not called")
    internal val cfg: RenvatecConfig
        get() = cfgOrNull ?: throw IllegalStateException("Renvatec.init() was not called")
    internal val api: Api
        get() = apiOrNull ?: throw IllegalStateException("Renvatec.init() was not called")
    internal val store: Storage
        get() = storeOrNull
            ?: throw IllegalStateException("Renvatec.init() was not called")

    // MARK: - Initialization

    /** Call once, as early as possible. */
    @JvmStatic
    fun init(context: Context, config: RenvatecConfig) {
        // The application context is kept rather than the passed one, so the object never holds a
        // shorter-lived context.
        app = context.applicationContext
        cfgOrNull = config
        val st = Storage(context.applicationContext)
        storeOrNull = st
        // Storage is created before Api because Api is built from the same instance.
        apiOrNull = Api(config, st)

        // The channel is created on the caller's thread, so it exists before the worker can render
        // any notification.
        NotificationRenderer.ensureChannel(context.applicationContext, config)

        // sync(null) fetches the FCM token and registers if nothing is stored. Any failure is
        // dropped, and the next op or token callback tries again.
        worker.execute {
            try {
                sync(null)
                flushReports()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Call from FirebaseMessagingService.onNewToken. Silent if init() was not called.
     */
    @JvmStatic
    fun onNewToken(token: String) {
        if (cfgOrNull == null) return
        op { sync(token) }
    }

    /**
     * Call from FirebaseMessagingService.onMessageReceived. Reports delivery and renders the
     * notification on the worker thread; ignored if init() was not called or the message
     * carries no Renvatec id.
     */
    @JvmStatic
    fun handleMessage(context: Context, data: Map<String, String>) {
        if (cfgOrNull == null) return
        // Messages without irn_id are left for the host app to handle.
        val id = data["irn_id"] ?: return

        // The report is queued on the caller's thread before rendering is scheduled, so a failed
        // render does not lose the delivery record. The render failure itself is dropped.
        report(id, "delivered")

        worker.execute {
            try {
                NotificationRenderer.show(context.applicationContext, cfg, data)
            } catch (_: Throwable) {
            }
        }
    }

    @JvmStatic
    fun isRenvatecMessage(data: Map<String, String>): Boolean = data.containsKey("irn_id")

    // MARK: - Mutating API

    @JvmStatic
    @JvmOverloads
    fun identify(externalId: String, aliases: Map<String, String> = emptyMap()) {
        op {
            authed {
                api.call(
                    "POST", "/devices/${store.deviceId}/identify",
                    JSONObject().put("external_id", externalId)
                        .put("aliases", JSONObject(aliases)),
                )
            }
        }
    }

    @JvmStatic
    fun logout() {
        op { authed { api.call("POST", "/devices/${store.deviceId}/logout", JSONObject()) } }
    }

    @JvmStatic
    @JvmOverloads
    fun track(name: String, props: Map<String, Any?> = emptyMap()) {
        op {
            val event = JSONObject()
                .put("name", name)
                .put("ts", System.currentTimeMillis())
                .put("props", JSONObject(props))
            authed { api.call("POST", "/events", JSONObject().put("events", JSONArray().put(event))) }
        }
    }

    @JvmStatic
    fun subscribe(topic: String) {
        op { authed { api.call("PUT", "/devices/${store.deviceId}/topics/${enc(topic)}", JSONObject()) } }
    }

    @JvmStatic
    fun unsubscribe(topic: String) {
        op { authed { api.call("DELETE", "/devices/${store.deviceId}/topics/${enc(topic)}") } }
    }

    @JvmStatic
    fun setTags(tags: Map<String, String>) {
        op {
            val body = JSONObject()
            // Null values, which Java callers can pass, are sent as JSON null.
            for ((k, v) in tags) body.put(k, v ?: JSONObject.NULL)
            authed { api.call("PUT", "/devices/${store.deviceId}/tags", body) }
        }
    }

    @JvmStatic
    fun setNotificationsEnabled(enabled: Boolean) {
        op {
            authed {
                api.call(
                    "PATCH", "/devices/${store.deviceId}",
                    JSONObject().put("notifications_enabled", enabled),
                )
            }
        }
    }

    @JvmStatic
    fun unregister() {
        op {
            authed { api.call("DELETE", "/devices/${store.deviceId}") }
            // clearDevice runs only after the DELETE succeeds. If the call throws, op swallows the
            // error and the stored registration stays.
            store.clearDevice()
        }
    }

    // MARK: - Core

    // Runs work on the single background thread, registering first if needed (best-effort:
    // the next op retries a failed registration).
    private fun op(block: () -> Unit) {
        worker.execute {
            try {
                // Registering first means the block can rely on store.deviceId being set.
                ensureRegistered()
                block()
            } catch (_: Exception) {
            }
        }
    }

    private fun ensureRegistered() {
        // Both the id and the token must be stored. If either is missing, the device registers
        // again.
        if (store.deviceId != null && store.deviceToken != null) return
        register(fcmToken())
    }

    private fun register(token: String) {
        val ctx = context
        // The app version falls back to "0" when the lookup throws or versionName is null.
        val appVersion = try {
            @Suppress("DEPRECATION")
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (_: Throwable) {
            null
        } ?: "0"

        val body = JSONObject()
            .put("install_id", store.installId)
            .put("platform", "android")
            .put("push_provider", "fcm")
            .put("push_token", token)
            .put("app_version", appVersion)
            .put("os_version", Build.VERSION.RELEASE)
            .put("device_model", Build.MODEL)
            .put("sdk_version", "android/$VERSION")
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("timezone", TimeZone.getDefault().id)
            .put("notifications_enabled", NotificationManagerCompat.from(ctx).areNotificationsEnabled())

        val res = api.call("POST", "/devices", body, false)
        // getString throws if device_id is absent. In that case nothing after this line is stored,
        // so the next op registers again.
        store.deviceId = res.getString("device_id")
        // optString returns "" for a missing key, so an empty token leaves the stored one
        // unchanged.
        res.optString("device_token").takeIf { it.isNotEmpty() }?.let { store.deviceToken = it }
        store.pushToken = token
        store.lastSync = System.currentTimeMillis()
    }

    // Push the token when it changed (or the heartbeat is due); refresh mutable attributes.
    private fun sync(newToken: String?) {
        val token = newToken ?: fcmToken()
        if (store.deviceId == null || store.deviceToken == null) {
            register(token)
            return
        }
        // For example, if lastSync was 25 hours ago, the gap is 90,000,000 ms, which is more than
        // HEARTBEAT_MS. The PATCH is sent even though the token is unchanged.
        val heartbeatDue = System.currentTimeMillis() - store.lastSync > HEARTBEAT_MS
        if (token == store.pushToken && !heartbeatDue) return

        val body = JSONObject()
            .put("push_token", token)
            .put("locale", Locale.getDefault().toLanguageTag())
            .put(
                "notifications_enabled",
                NotificationManagerCompat.from(context).areNotificationsEnabled(),
            )
        authed { api.call("PATCH", "/devices/${store.deviceId}", body) }
        store.pushToken = token
        store.lastSync = System.currentTimeMillis()
    }

    /**
     * This blocks the worker until Firebase returns the token. Tasks.await throws if the task
     * fails, and it must not be called on the main thread.
     */
    private fun fcmToken(): String = Tasks.await(FirebaseMessaging.getInstance().token)

    // Device gone → clear stale registration, register again, retry once.
    internal fun <T> authed(call: () -> T): T {
        return try {
            call()
        } catch (e: ApiException) {
            // Only the device-gone case is retried. After re-registering, the second call's
            // failure goes to the caller.
            if (!e.deviceGone) throw e
            store.clearDevice()
            register(fcmToken())
            call()
        }
    }

    // MARK: - Reporting

    // Best-effort: queue + flush now; failures stay queued for the next attempt.
    internal fun report(messageId: String, type: String, actionId: String? = null) {
        // Before init there is no Storage, so the report is dropped rather than queued.
        val st = storeOrNull ?: return
        val report = JSONObject()
            .put("message_id", messageId)
            .put("type", type)
            .put("ts", System.currentTimeMillis())
        if (actionId != null) report.put("action_id", actionId)
        st.queueReport(report)
        worker.execute {
            try { flushReports() } catch (_: Throwable) {}
        }
    }

    // Sends queued reports in batches of 20 until the queue is empty; a transient failure
    // puts the batch back for the next attempt.
    private fun flushReports() {
        // Without a device token the queue is left untouched until registration succeeds.
        if (store.deviceToken == null) return
        while (true) {
            // For example, with 45 reports queued the loop sends 20, 20 and 5, then stops when
            // takeReports returns an empty array.
            val batch = store.takeReports(20)
            if (batch.length() == 0) return
            try {
                authed { api.call("POST", "/reports", JSONObject().put("reports", batch)) }
            } catch (e: ApiException) {
                // Transient = retry later; other API failures drop the batch.
                if (e.transient) store.putBack(batch)
                return
            } catch (_: Exception) {
                // A failure outside the API, such as the FCM token while registering again, keeps it.
                store.putBack(batch)
                return
            }
        }
    }

    /**
     * URLEncoder encodes for forms, turning spaces into "+". Those become %20 for a path segment,
     * so "news feed" becomes "news%20feed". A literal "+" is already encoded as %2B, so the
     * replace does not touch it.
     */
    internal fun enc(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
