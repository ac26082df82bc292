package ir.fenvanor.example

import android.app.Notification
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import ir.fenvanor.bgnotify.HostTest
import org.junit.Test

/**
 * The start: the module loaded and called as an Expo app does, with Robolectric as the Android host
 * and the stand-ins of stubs/ as its servers. HostTest does the host's part (meta-data, WorkManager,
 * OkHttp's URL handler, the notification permission). Run with `mvn -B test -Dtest=Example`.
 */
class Example : HostTest() {
    @Test
    fun run() {
        val module = "FenvanorBackgroundNotify"
        backend.addUser("user-token")
        backend.addNotice("user-token", "fr:1", "Friend request", "Sara wants to be friends")
        backend.addNotice("user-token", "m:2", "New message", "See you at eight")
        val expo = expo()

        val token = expo.callAsync(module, "fcmToken")
        println("fcmToken() -> ${await("fcmToken") { token.takeIf { it.settled } }.value}")
        println("schedule(\"${backend.url}/\", \"user-token\") -> ${expo.call(module, "schedule", "${backend.url}/", "user-token")}")
        println("renvatecIdentify(\"user-42\") -> ${expo.call(module, "renvatecIdentify", "user-42")}")

        // The system runs the due job once its network constraint and period are met.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("fenvanor-pending-notices").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply { setAllConstraintsMet(work.id); setPeriodDelayMet(work.id) }
        await("notifications") { notifications.takeIf { it.size == 2 } }.forEach {
            println("notification: ${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}")
        }

        sdkIdle()
        println("cancel() -> ${expo.call(module, "cancel")}")
        sdkIdle()
        println("backend received: ${backend.received}")
        println("push API received: ${api.received}")
        api.devices.values.forEach { println("push API device ${it.id}: push_token=${it.attributes.getString("push_token")} external_id=${it.externalId}") }
    }
}
