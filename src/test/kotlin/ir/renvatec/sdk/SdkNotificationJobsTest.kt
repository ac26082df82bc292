/*
 * Renders SDK pushes through Renvatec.handleMessage and checks the posted notifications, their
 * click targets and the reports they produce. A tap is played by sending the PendingIntent and
 * building RenvatecClickActivity from the intent it started. A second PushApiServer, with the
 * shared TLS context, serves the images. Reports are queued, sent in batches and capped. The last
 * test shows that RenvatecMessagingService hands only irn_id messages and new tokens to the SDK.
 */
package ir.renvatec.sdk

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import ir.fenvanor.bgnotify.HostTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.PushApiServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** SDK pushes rendered, clicked and dismissed, their reports, and the SDK's own service. */
class SdkNotificationJobsTest : HostTest() {
    /**
     * Three actions are listed, but only the first two are expected on the notification. Later has
     * no url of its own.
     */
    private val sale = arrayOf("irn_id" to "m-1", "title" to "Sale", "body" to "Half price", "channel" to "promo",
        "deeplink" to "shop://sale", "url" to "https://shop.example/sale",
        "actions" to """[{"id":"buy","title":"Buy","url":"shop://buy"},{"id":"later","title":"Later"},{"id":"x","title":"X"}]""")

    /**
     * optString returns "" when action_id is absent, so most rows end with "".
     */
    private fun reports() = api.reports.map { listOf(it.getString("message_id"), it.getString("type"), it.optString("action_id")) }

    private fun png() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** Fires [intent] as the system does when the user taps, and returns what the activity then opened. */
    private fun tap(intent: PendingIntent): Intent {
        intent.send()
        // The activity is built from the intent that the PendingIntent started, and its own next
        // started intent is what the user sees opened.
        Robolectric.buildActivity(RenvatecClickActivity::class.java, shadowOf(app).nextStartedActivity).create()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun sdkPushesShowTitleBodyChannelTargetActionsAndHttpsImage() {
        val media = PushApiServer(APP_KEY, TLS).apply { serve("/a.png", png(), "image/png") }
        sdk()
        Renvatec.handleMessage(app, mapOf(*sale, "image" to "${media.url}/a.png"))
        sdkIdle()
        val shown = notifications.single()
        assertEquals("promo", shown.channelId)
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Half price", shown.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(shown.getLargeIcon())
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE))
        // The content intent uses the deeplink in preference to the url. The Later action, which
        // has no url, falls back to the same deeplink.
        val targets = listOf(shown.contentIntent, shown.actions[0].actionIntent, shown.actions[1].actionIntent)
            .map { shadowOf(it).savedIntent.getStringExtra(RenvatecClickActivity.EXTRA_TARGET) }
        assertEquals(listOf("shop://sale", "shop://buy", "shop://sale"), targets)
        assertEquals(listOf("Buy", "Later"), shown.actions.map { it.title.toString() })

        Renvatec.handleMessage(app, mapOf("irn_id" to "m-2", "body" to "b", "url" to "https://shop.example",
            "image" to "http://127.0.0.1:${media.url.substringAfterLast(':')}/a.png"))
        sdkIdle()
        val plain = notifications.single { it.channelId != "promo" }
        // With no channel in the payload, the notification goes to renvatec_default.
        assertEquals("renvatec_default", plain.channelId)
        assertNull(plain.getLargeIcon())
        assertEquals("https://shop.example", shadowOf(plain.contentIntent).savedIntent.getStringExtra(RenvatecClickActivity.EXTRA_TARGET))
        assertEquals(listOf("GET /a.png"), media.received)
        media.close()

        // A payload that can't be rendered fails inside the worker: the same thread serves the next call.
        val worker = sdkIdle()
        // actions holds a string instead of objects, so rendering fails on the worker.
        Renvatec.handleMessage(app, mapOf("irn_id" to "m-3", "body" to "b", "actions" to """["Buy"]"""))
        // The same thread keeps serving the worker, so the render failure did not end it.
        assertSame("the render failure killed the SDK's worker thread", worker, sdkIdle())
    }

    @Test
    fun clicksAndDismissalsAreReportedAndOpenTheTarget() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Registers a launcher activity, so that a push with no target opens the host's main
        // activity.
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = app.packageName; name = "host.MainActivity" }
        })
        sdk()
        Renvatec.handleMessage(app, mapOf(*sale))
        Renvatec.handleMessage(app, mapOf("irn_id" to "m-2", "body" to "no target"))
        sdkIdle()
        val (shown, plain) = listOf("Half price", "no target").map { text ->
            notifications.single { it.extras.getString(Notification.EXTRA_TEXT) == text }
        }

        val opened = tap(shown.contentIntent)
        assertEquals(Intent.ACTION_VIEW to "shop://sale", opened.action to opened.dataString)
        assertEquals("shop://buy", tap(shown.actions[0].actionIntent).dataString)
        assertEquals("host.MainActivity", tap(plain.contentIntent).component!!.className)
        plain.deleteIntent.send()
        // There are six reports: two deliveries, three taps and one dismissal. The dismissal goes
        // out asynchronously, so the test waits for it.
        await("dismiss report") { api.reports.takeIf { it.size == 6 } }
        assertEquals(listOf(listOf("m-1", "delivered", ""), listOf("m-2", "delivered", ""), listOf("m-1", "clicked", ""),
            listOf("m-1", "action", "buy"), listOf("m-2", "clicked", ""), listOf("m-2", "dismissed", "")), reports())
    }

    @Test
    fun reportsGoOutInBatchesOfTwentyAndATransientFailureKeepsThem() {
        sdk()
        fun queueWhileUnavailable(prefix: String, count: Int) {
            // While reports are refused, they stay queued instead of being dropped.
            api.reportsUnavailable = true
            repeat(count) { Renvatec.report("$prefix$it", "delivered") }
            sdkIdle()
            api.reportsUnavailable = false
        }
        queueWhileUnavailable("m-", 44)
        Renvatec.report("m-44", "delivered")
        sdkIdle()
        // The 44 queued reports plus one new one make 45, which go out in batches of 20, 20 and 5,
        // in their original order.
        assertEquals(listOf(20, 20, 5), api.reportBatches)
        assertEquals((0..44).map { "m-$it" }, api.reports.map { it.getString("message_id") })

        api.reports.clear()
        queueWhileUnavailable("n-", 205)
        Renvatec.report("last", "delivered")
        sdkIdle()
        val sent = api.reports.map { it.getString("message_id") }
        // The 206 queued reports are cut to 200. The newest one is still sent last, and the others
        // keep ascending order.
        assertEquals(200, sent.size)
        assertEquals("last", sent.last())
        assertEquals(sent.dropLast(1), sent.dropLast(1).sortedBy { it.removePrefix("n-").toInt() })
    }

    @Test
    fun theSdkServiceForwardsItsMessagesAndTokens() {
        val device = sdk()
        val service = Robolectric.setupService(RenvatecMessagingService::class.java)
        // A message without irn_id is not the SDK's, so it is neither shown nor reported.
        service.onMessageReceived(message("title" to "Not ours", "body" to "b"))
        service.onMessageReceived(message("irn_id" to "m-9", "title" to "Ours", "body" to "b"))
        service.onNewToken("token-9")
        sdkIdle()
        assertEquals("Ours", notifications.single().extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf(listOf("m-9", "delivered", "")), reports())
        assertEquals("token-9", device.attributes.getString("push_token"))
        // The new token updates the existing device and registers no second one.
        assertTrue(api.devices.size == 1)
    }
}
