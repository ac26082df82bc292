/*
 * Bridges JavaScript to native push setup and background polling. "schedule" writes the trimmed
 * base URL and bearer token into the "fenvanor_bg_notify" preferences file and enqueues a periodic
 * PendingWorker job; "cancel" logs out of the SDK, removes the job and wipes that file.
 * FenvanorMessagingService reads the same preferences on token rotation. The preferences name and
 * the unique work name "fenvanor-pending-notices" must match everywhere they appear, or cancel would
 * miss the job or the stored session.
 */
package ir.fenvanor.bgnotify

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.google.firebase.messaging.FirebaseMessaging

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.TimeUnit

/**
 * Expo module driving [PendingWorker].
 *
 * - schedule(baseUrl, token): persists the session in SharedPreferences and
 *   registers a 15-minute min network-constrained periodic WorkManager job.
 * - cancel(): logs out of the renvatec SDK, cancels the job and wipes the
 *   persisted session.
 */
class BackgroundNotifyModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("FenvanorBackgroundNotify")

        // Resolves the FCM token, or null when it is unavailable.
        AsyncFunction("fcmToken") { promise: Promise ->
            val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()
            // When Firebase setup fails, the promise resolves to null instead of rejecting, so
            // callers check for null rather than catching.
            if (!FcmInit.ensure(ctx)) {
                promise.resolve(null)
                return@AsyncFunction
            }
            // The catch covers getInstance or the token getter throwing synchronously, and the
            // listener's failure path also yields null.
            try {
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { token -> promise.resolve(token) }
                    .addOnFailureListener { promise.resolve(null) }
            } catch (_: Exception) {
                promise.resolve(null)
            }
        }

        Function("schedule") { baseUrl: String, token: String ->
            val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()
            // Trailing slashes are stripped so later paths can be appended with a single slash;
            // for example "host/api//" is stored as "host/api". apply() writes asynchronously.
            ctx.getSharedPreferences(PendingWorker.PREFS, Context.MODE_PRIVATE).edit()
                .putString("baseUrl", baseUrl.trimEnd('/'))
                .putString("token", token)
                .apply()

            // 15 minutes is WorkManager's minimum periodic interval, and the job runs only while a
            // network connection is available.
            val request = PeriodicWorkRequestBuilder<PendingWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // KEEP leaves an already enqueued job untouched, so a repeated schedule call refreshes
            // the stored session without restarting the period.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                PendingWorker.WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        // Links the renvatec SDK to the signed-in user; returns whether the SDK
        // was ready.
        Function("renvatecIdentify") { externalId: String ->
            val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()
            val sdkReady = RenvatecBridge.ensure(ctx)
            // Only the first eight characters of the id are logged.
            Log.i("FenvanorRenvatec", "renvatecIdentify: sdkReady=$sdkReady externalId=${externalId.take(8)}…")
            if (sdkReady) RenvatecBridge.identify(externalId)
            // This Boolean is the JavaScript return value, and false means identify was skipped.
            sdkReady
        }

        Function("cancel") {
            val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()
            // Logout runs only if the SDK initializes. The job cancel and the preference wipe
            // happen either way.
            if (RenvatecBridge.ensure(ctx)) RenvatecBridge.logout()
            WorkManager.getInstance(ctx).cancelUniqueWork(PendingWorker.WORK)
            // clear() also removes the "fcmToken" saved by FenvanorMessagingService. A later token
            // rotation then stores the new token but skips the upload until schedule runs again.
            ctx.getSharedPreferences(PendingWorker.PREFS, Context.MODE_PRIVATE)
                .edit().clear().apply()
            // The explicit Unit makes the JavaScript result undefined instead of the last
            // expression's value.
            Unit
        }
    }
}
