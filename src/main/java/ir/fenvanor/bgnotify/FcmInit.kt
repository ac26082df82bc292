/*
 * Configures Firebase from ir.fenvanor.fcm.* manifest meta-data, but only when
 * FirebaseApp.getApps(context) returns an empty result; otherwise it reports success at once.
 * Any missing key or thrown exception yields false, so the caller can try again on a later call.
 */
package ir.fenvanor.bgnotify

import android.content.Context
import android.content.pm.PackageManager

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

// Initialises Firebase from the ir.fenvanor.fcm.* manifest meta-data when no
// FirebaseApp exists yet. Safe to call repeatedly.
internal object FcmInit {
    /** Returns true if Firebase is initialised (already, or just now). */
    fun ensure(context: Context): Boolean {
        if (FirebaseApp.getApps(context).isNotEmpty()) return true
        val meta = try {
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
        } catch (e: Exception) {
            null
        } ?: return false
        val projectId = meta.getString("ir.fenvanor.fcm.project_id") ?: return false
        val appId = meta.getString("ir.fenvanor.fcm.app_id") ?: return false
        val apiKey = meta.getString("ir.fenvanor.fcm.api_key") ?: return false
        // Read with get and toString because a numeric-looking meta-data value is stored in the
        // Bundle as a number, and getString would return null for it.
        val senderId = meta.get("ir.fenvanor.fcm.sender_id")?.toString() ?: return false
        return try {
            val options = FirebaseOptions.Builder()
                .setProjectId(projectId).setApplicationId(appId).setApiKey(apiKey).setGcmSenderId(senderId).build()
            FirebaseApp.initializeApp(context, options)
            true
        } catch (e: Exception) {
            false
        }
    }
}
