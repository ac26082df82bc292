package ir.renvatec.sdk

import com.google.firebase.messaging.FirebaseMessaging
import ir.fenvanor.bgnotify.HostTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

/** The SDK's calls as a host app makes them, against the push API stand-in. */
class SdkJobsTest : HostTest() {
    private fun patches() = api.received.count { it.startsWith("PATCH ") }

    @Test
    fun initRegistersTheInstallAndNewTokensAreSynced() {
        val device = sdk()
        val sent = device.attributes
        assertEquals(FirebaseMessaging.getInstance().token.result, sent.getString("push_token"))
        assertEquals("android", sent.getString("platform"))
        assertEquals(Locale.getDefault().toLanguageTag(), sent.getString("locale"))
        assertTrue(sent.getBoolean("notifications_enabled"))
        // The device token that registration returned is kept in the SDK's own prefs.
        assertEquals(device.token, app.getSharedPreferences("renvatec_sdk", 0).getString("device_token", null))

        Renvatec.onNewToken("token-2")
        Renvatec.onNewToken("token-2")
        sdkIdle()
        assertEquals("token-2", device.attributes.getString("push_token"))
        // The same token sent twice produces only one PATCH.
        assertEquals(1, patches())

        val dayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L
        // A last_sync 25 hours old makes the same unchanged token go out again, so the PATCH count
        // reaches 2.
        app.getSharedPreferences("renvatec_sdk", 0).edit().putLong("last_sync", dayAgo).commit()
        Renvatec.onNewToken("token-2")
        sdkIdle()
        assertEquals(2, patches())
    }

    @Test
    fun identifyAndLogout() {
        val device = sdk()
        Renvatec.identify("user-1", mapOf("email" to "user@example.com"))
        sdkIdle()
        assertEquals("user-1", device.externalId)
        // The extra map is stored on the device as aliases.
        assertEquals("user@example.com", device.aliases.getString("email"))

        Renvatec.logout()
        sdkIdle()
        assertNull(device.externalId)
    }

    @Test
    fun trackSendsTheEvent() {
        val device = sdk()
        val before = System.currentTimeMillis()
        Renvatec.track("purchase", mapOf("sku" to "p-1", "qty" to 2))
        sdkIdle()
        val event = api.events.single()
        assertEquals("purchase", event.getString("name"))
        assertEquals(device.id, event.getString("device_id"))
        // The timestamp must fall between the moment before the call and the moment of the
        // assertion.
        assertTrue(event.getLong("ts") in before..System.currentTimeMillis())
        assertEquals("p-1", event.getJSONObject("props").getString("sku"))
        assertEquals(2, event.getJSONObject("props").getInt("qty"))
    }

    @Test
    fun topicsTravelAsOnePathSegment() {
        val device = sdk()
        Renvatec.subscribe("news feed+1")
        sdkIdle()
        assertEquals(setOf("news feed+1"), device.topics)
        // Both the space and the plus sign are percent-encoded, as %20 and %2B, so the topic stays
        // one path segment.
        assertTrue("PUT /devices/${device.id}/topics/news%20feed%2B1" in api.received)

        Renvatec.unsubscribe("news feed+1")
        sdkIdle()
        assertTrue(device.topics.isEmpty())
    }

    @Test
    fun tagsAndTheNotificationsFlag() {
        val device = sdk()
        @Suppress("UNCHECKED_CAST") // as a Java caller can pass it
        Renvatec.setTags(mapOf("plan" to "gold", "coupon" to null) as Map<String, String>)
        Renvatec.setNotificationsEnabled(false)
        sdkIdle()
        assertEquals("gold", device.tags.getString("plan"))
        assertTrue(device.tags.has("coupon") && device.tags.isNull("coupon"))
        assertFalse(device.attributes.getBoolean("notifications_enabled"))
    }

    @Test
    fun unregisterClearsTheRegistrationAndTheNextCallRegistersAgain() {
        val first = sdk()
        Renvatec.unregister()
        sdkIdle()
        assertTrue(api.devices.isEmpty())
        // Both the server's record and the stored device_id are gone.
        assertNull(app.getSharedPreferences("renvatec_sdk", 0).getString("device_id", null))

        Renvatec.track("back")
        sdkIdle()
        val second = api.devices.values.single()
        assertNotEquals(first.id, second.id)
        // Registering again creates a new device id but keeps the install_id, and the event is
        // sent under the new id.
        assertEquals(first.attributes.getString("install_id"), second.attributes.getString("install_id"))
        assertEquals(second.id, api.events.single().getString("device_id"))
    }

    @Test
    fun aGoneDeviceRegistersAgainAndTheCallIsRetriedOnce() {
        val first = sdk()
        // Forgetting devices on the server makes the next call fail, as for a device the server
        // has deleted.
        api.devices.clear()
        Renvatec.identify("user-2")
        sdkIdle()
        val second = api.devices.values.single()
        assertNotEquals(first.id, second.id)
        assertEquals("user-2", second.externalId)

        api.devices.clear()
        // Registrations now succeed but are forgotten at once. The retried PUT therefore also
        // fails, and the expected list shows that nothing is tried after it.
        api.forgetNewDevices = true
        api.received.clear()
        Renvatec.subscribe("news")
        sdkIdle()
        // The expected order is the failed PUT, then one registration, then one retry on the id
        // that registration returned.
        assertEquals(listOf("PUT /devices/${second.id}/topics/news", "POST /devices", "PUT /devices/dev3/topics/news"),
            api.received)
    }

    @Test
    fun callsBeforeInitDoNothing() {
        Renvatec.track("early")
        Renvatec.onNewToken("early-token")
        Renvatec.handleMessage(app, mapOf("irn_id" to "m-early", "body" to "x"))
        // Before init the calls are dropped, not queued. After init, only later is sent, with no
        // report and no notification from the early message.
        sdkIdle()

        sdk()
        Renvatec.track("later")
        sdkIdle()
        assertEquals(listOf("later"), api.events.map { it.getString("name") })
        assertTrue(api.reports.isEmpty())
        assertTrue(notifications.isEmpty())
    }
}
