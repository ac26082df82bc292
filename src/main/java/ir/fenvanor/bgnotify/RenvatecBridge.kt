/*
 * Wraps the renvatec SDK. ensure brings up Firebase through FcmInit, reads the renvatec app key and
 * the optional API base from manifest meta-data, and initialises Renvatec once. It then asks for the
 * current FCM token only so it can log the outcome. The started flag is set under the object's
 * lock, so later ensure calls return true without repeating the work. The other methods forward
 * straight to Renvatec and assume ensure has already run.
 */
package ir.fenvanor.bgnotify

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import com.google.firebase.messaging.FirebaseMessaging

import com.google.android.gms.tasks.Task

import ir.renvatec.sdk.Renvatec
import ir.renvatec.sdk.RenvatecConfig

/**
 * Thin bridge onto the renvatec SDK. Safe to call repeatedly/concurrently.
 *
 *  - [ensure] (idempotent) requires Firebase to be initialised ([FcmInit]) then runs
 *    [Renvatec.init] once and requests the current FCM token, logging the outcome.
 *  - [handleMessage] delegates to [Renvatec.handleMessage].
 */
internal object RenvatecBridge {
    private const val TAG = "FenvanorRenvatec"
    /**
     * Set only after Renvatec.init returns, so any early false return leaves it clear and the next
     * ensure call tries again.
     */
    @Volatile private var started = false

    fun identify(externalId: String) {
        Log.i(TAG, "identify called")
        Renvatec.identify(externalId)
    }
    fun logout() { Renvatec.logout() }
    fun onNewToken(token: String) { Renvatec.onNewToken(token) }

    /** Initialises Firebase (idempotent) and renvatec once. False if required meta-data is missing. */
    @Synchronized
    fun ensure(context: Context): Boolean {
        if (started) return true
        val app = context.applicationContext
        if (!FcmInit.ensure(app)) {
            Log.w(TAG, "ensure: Firebase is not initialised (missing ir.fenvanor.fcm.* meta-data?)")
            return false
        }
        val meta = try {
            app.packageManager
                .getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                .metaData
        } catch (e: Exception) {
            null
        } ?: return false

        // The app key is required, but the API base is optional: a null or blank value uses the
        // two-argument RenvatecConfig.
        val appKey = meta.getString("ir.fenvanor.renvatec.app_key")
        if (appKey == null) {
            Log.w(TAG, "ensure: no ir.fenvanor.renvatec.app_key in the manifest")
            return false
        }
        val apiBase = meta.getString("ir.fenvanor.renvatec.api_base")

        val config = if (apiBase.isNullOrBlank()) {
            // Passes the application's icon resource id taken from applicationInfo.
            RenvatecConfig(appKey, app.applicationInfo.icon)
        } else {
            RenvatecConfig(appKey, app.applicationInfo.icon, apiBase)
        }
        Renvatec.init(app, config)
        started = true

        // Request the current FCM token; the result is only logged, not a success gate.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            onTokenResult(task)
        }
        Log.i(TAG, "ensure: Renvatec.init done, apiBase=${if (apiBase.isNullOrBlank()) "(SDK default)" else apiBase}")
        return true
    }

    /**
     * Logs only the token's length, never its value, and a null token logs length 0.
     */
    private fun onTokenResult(task: Task<String>) {
        if (task.isSuccessful) {
            Log.i(TAG, "FCM token ok (length=${task.result?.length ?: 0})")
        } else {
            Log.w(TAG, "FCM token FAILED: ${task.exception}")
        }
    }

    fun handleMessage(context: Context, data: Map<String, String>) {
        Renvatec.handleMessage(context, data)
    }

    /** True if the payload is an renvatec message. */
    fun isRenvatecMessage(data: Map<String, String>): Boolean = Renvatec.isRenvatecMessage(data)
}
