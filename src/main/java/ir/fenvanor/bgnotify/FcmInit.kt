/*
 * Configures Firebase from ir.fenvanor.fcm.* manifest meta-data, but only when e_2.k(context)
 * returns an empty result; otherwise it reports success at once. Any missing key or thrown
 * exception yields false, so the caller can try again on a later call.
 */
package ir.fenvanor.bgnotify

import K5.e_2
import K5.k_2

import android.content.Context
import android.content.pm.PackageManager

// Initialises Firebase from the ir.fenvanor.fcm.* manifest meta-data when no
// FirebaseApp exists yet. Safe to call repeatedly.
internal object FcmInit {
    /** Returns true if Firebase is initialised (already, or just now). */
    fun ensure(context: Context): Boolean {
        if (e_2.k(context).isNotEmpty()) return true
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
            val options = k_2.b_2()
                .e(projectId).c(appId).b(apiKey).d(senderId).a()
            e_2.r(context, options)
            true
        } catch (e: Exception) {
            false
        }
    }
}
