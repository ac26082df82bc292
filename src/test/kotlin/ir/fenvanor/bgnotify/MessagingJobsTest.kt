package ir.fenvanor.bgnotify

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** FenvanorMessagingService as Firebase hands it messages and tokens. */
class MessagingJobsTest : HostTest() {
    @Test
    fun messagesAreShownOnlyInTheBackgroundAndSdkMessagesGoToTheSdk() {
        val service = Robolectric.setupService(FenvanorMessagingService::class.java)
        // The app has not been put in the background yet, so this plain message must not produce a
        // notification.
        service.onMessageReceived(message("body" to "Hello"))
        assertTrue(notifications.isEmpty())

        background()
        service.onMessageReceived(message("tag" to "news", "title" to "News", "body" to "Hello"))
        service.onMessageReceived(message("body" to "Plain"))
        service.onMessageReceived(message("title" to "No body"))
        // Of the three background messages, only two are posted: the one with only a title and no
        // body is dropped.
        assertEquals(2, notifications.size)
        assertEquals("News", posted("news").extras.getString(Notification.EXTRA_TITLE))
        // A message without a tag is posted under the tag fenvanor and gets the default title,
        // while its body still becomes the text.
        assertEquals("دوزاری", posted("fenvanor").extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Plain", posted("fenvanor").extras.getString(Notification.EXTRA_TEXT))

        // An irn_id marks the message as the SDK's. It is reported as delivered through the SDK's
        // worker, so sdkIdle must run before the reports are read, and it is not posted under its
        // id as a tag.
        service.onMessageReceived(message("irn_id" to "m-1", "title" to "From the SDK", "body" to "b"))
        sdkIdle()
        assertEquals(listOf("m-1" to "delivered"), api.reports.map { it.getString("message_id") to it.getString("type") })
        assertEquals(3, notifications.size)
        assertNull(posted("m-1"))
    }

    @Test
    fun newTokensGoToTheSdkOrElseToTheBackend() {
        val service = Robolectric.setupService(FenvanorMessagingService::class.java)
        service.onNewToken("token-1")
        sdkIdle()
        assertEquals("token-1", api.devices.values.single().attributes.getString("push_token"))

        // Resets the process state mid-test, then drops the app key, so that later tokens cannot
        // reach the SDK.
        hostUp()
        meta(appKey = null)
        backend.addUser("user-token")
        service.onNewToken("token-2")
        // Before schedule there is no session, so the token is only kept in prefs.
        assertEquals("token-2", prefs().getString("fcmToken", null))
        expo().call("FenvanorBackgroundNotify", "schedule", backend.url, "user-token")
        service.onNewToken("token-3")
        assertEquals("token-3", await("upload") { backend.fcmTokens["user-token"] })
        // Exactly one upload happens, and it carries token-3, the token that arrived after
        // schedule.
        assertEquals(listOf("POST /push/fcm"), backend.received.filter { it.startsWith("POST") })
    }
}
