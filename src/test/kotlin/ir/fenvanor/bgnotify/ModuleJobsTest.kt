package ir.fenvanor.bgnotify

import android.app.Notification
import android.app.NotificationManager
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The module's functions as JavaScript calls them, and the worker they schedule. */
class ModuleJobsTest : HostTest() {
    private val module = "FenvanorBackgroundNotify"
    private val work = "fenvanor-pending-notices"

    /**
     * Returns null until schedule has enqueued the unique work, and the tests that dereference it
     * call schedule first.
     */
    private fun workInfo(): WorkInfo? = WorkManager.getInstance(app).getWorkInfosForUniqueWork(work).get().singleOrNull()

    @Test
    fun fcmTokenResolvesTheTokenOrNullWithoutFirebaseSettings() {
        val token = expo().callAsync(module, "fcmToken")
        // fcmToken is an AsyncFunction, so the promise settles later and must be polled.
        await("fcmToken") { token.takeIf { it.settled } }
        assertEquals(FirebaseMessaging.getInstance().token.result, token.value)
        assertTrue((token.value as String).startsWith("fcm:"))

        hostUp()
        meta(fcm = false)
        val none = expo().callAsync(module, "fcmToken")
        // Without Firebase's keys, the promise has already settled to null when callAsync returns,
        // with no waiting needed.
        assertTrue(none.settled)
        assertNull(none.value)
    }

    @Test
    fun scheduleStoresTheTrimmedSessionAndKeepsOnePeriodicJob() {
        val expo = expo()
        // Trailing slashes are trimmed. For example, "${backend.url}/api//" is stored as
        // "${backend.url}/api".
        expo.call(module, "schedule", "${backend.url}/api//", "user-token")
        assertEquals("${backend.url}/api", prefs().getString("baseUrl", null))
        assertEquals("user-token", prefs().getString("token", null))
        val first = workInfo()!!
        assertTrue(first.periodicityInfo != null)
        assertEquals(NetworkType.CONNECTED, first.constraints.requiredNetworkType)

        expo.call(module, "schedule", backend.url, "other-token")
        assertEquals("other-token", prefs().getString("token", null))
        // A second schedule replaces the token but keeps the same periodic work, with the same id,
        // rather than enqueuing another.
        assertEquals(first.id, workInfo()!!.id)
    }

    @Test
    fun renvatecIdentifyNeedsTheAppKeyAndReachesThePushApi() {
        meta(appKey = null)
        // Without the app key in meta-data, identify returns false at once.
        assertEquals(false, expo().call(module, "renvatecIdentify", "user-42"))

        meta()
        assertEquals(true, expo().call(module, "renvatecIdentify", "user-42"))
        // The call returns true before the push API has the external id, so the test waits for it.
        await("identify") { api.devices.values.firstOrNull { it.externalId == "user-42" } }
    }

    @Test
    fun cancelLogsOutCancelsTheJobAndWipesTheSession() {
        val expo = expo()
        expo.call(module, "schedule", backend.url, "user-token")
        expo.call(module, "renvatecIdentify", "user-42")
        val device = await("identify") { api.devices.values.firstOrNull { it.externalId == "user-42" } }

        // cancel returns Unit, which the registry hands back as null, as JavaScript's undefined.
        assertNull(expo.call(module, "cancel"))
        await("logout") { device.takeIf { it.externalId == null } }
        assertEquals(WorkInfo.State.CANCELLED, workInfo()!!.state)
        // The whole fenvanor_bg_notify prefs file is emptied, including the session, the cursor
        // and the stored token.
        assertTrue(prefs().all.isEmpty())
    }

    @Test
    fun pendingWorkerShowsEachUnseenNoticeOnceAndFollowsTheCursor() {
        backend.addUser("user-token")
        backend.addNotice("user-token", "fr:7", "Friend request", "Sara wants to be friends")
        backend.addNotice("user-token", "m:8", "Inbox", "New message")
        expo().call(module, "schedule", backend.url, "user-token")
        run()
        // Two notices move the cursor from 0 to 2.
        assertEquals(2L, prefs().getLong("cursor", 0))
        assertEquals(2, notifications.size)
        // Each notice is posted under its own tag, so the two notices do not replace each other.
        assertEquals("Sara wants to be friends", posted("friend_request").extras.getString(Notification.EXTRA_TEXT))
        assertEquals("New message", posted("inbox").extras.getString(Notification.EXTRA_TEXT))

        // A server that answers from an older cursor again: seen notices stay unshown.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // The cursor is rewound so that the backend sends the same two notices again.
        prefs().edit().putLong("cursor", 0).commit()
        run()
        // Both notices are in the stored seen set, so neither is shown again.
        assertTrue(notifications.isEmpty())

        backend.addNotice("user-token", "m:9", "Inbox", "Another message")
        run()
        // The third poll starts after 2, so the previous run moved the rewound cursor back to 2.
        assertEquals("GET /me/pending-notices?after=2", backend.received[2])
        assertEquals("Another message", notifications.single().extras.getString(Notification.EXTRA_TEXT))
        assertEquals(3L, prefs().getLong("cursor", 0))
    }

    @Test
    fun pendingWorkerChangesNothingOnARefusedPoll() {
        // No user was added to the backend, so it refuses the poll.
        prefs().edit().putLong("cursor", 5).commit()
        expo().call(module, "schedule", backend.url, "user-token")
        run()
        assertEquals(listOf("GET /me/pending-notices?after=5"), backend.received)
        assertEquals(5L, prefs().getLong("cursor", 0))
        // A refused poll leaves the cursor at 5 and writes no seen set.
        assertFalse(prefs().contains("seen"))
    }

    /** Has the job's conditions met, as the system does, and waits for its run. */
    private fun run() {
        // The schedule time is captured before the run so that a changed value can show that the
        // run finished.
        val before = workInfo()!!
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply {
            setAllConstraintsMet(before.id)
            setPeriodDelayMet(before.id)
        }
        // The run counts as finished when the work is ENQUEUED again with a new schedule time more
        // than 600000 ms, which is ten minutes, after now.
        await("the worker's run") {
            workInfo()!!.takeIf {
                it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis != before.nextScheduleTimeMillis &&
                    it.nextScheduleTimeMillis > System.currentTimeMillis() + 600_000
            }
        }
    }
}
