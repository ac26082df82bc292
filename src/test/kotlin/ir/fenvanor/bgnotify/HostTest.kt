package ir.fenvanor.bgnotify

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleRegistry
import ir.renvatec.sdk.Renvatec
import ir.renvatec.sdk.RenvatecConfig
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.AppBackendServer
import stubs.server.PushApiServer
import java.io.File
import java.net.URL
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The host's part, as an app and Android give it: meta-data, WorkManager, OkHttp's URL handler,
 * the notification permission and the stand-in servers. Robolectric keeps one sandbox for all
 * tests, so the process-wide objects are set back to a new process's state before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val api = PushApiServer(APP_KEY)
    val backend = AppBackendServer()
    val notifications: List<Notification>
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The notification that Notifier posted under [tag]. */
    fun posted(tag: String) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(tag, 0)

    @Before
    fun hostUp() {
        if (!urlHandlerInstalled) {
            urlHandlerInstalled = true
            URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient.Builder()
                .sslSocketFactory(TLS.socketFactory, TRUST).build()))
        }
        sdkIdle()
        FirebaseApp.clearInstancesForTest()
        for (name in listOf("app", "cfgOrNull", "apiOrNull", "storeOrNull")) field(Renvatec::class.java, name).set(null, null)
        field(RenvatecBridge::class.java, "started").set(null, false)
        meta()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun hostDown() {
        sdkIdle()
        api.close()
        backend.close()
    }

    /** The host app's meta-data: Firebase's keys when [fcm], the SDK's app key and API base. */
    fun meta(fcm: Boolean = true, appKey: String? = APP_KEY) {
        val meta = Bundle()
        if (fcm) {
            meta.putString("ir.fenvanor.fcm.project_id", "fenvanor-test")
            meta.putString("ir.fenvanor.fcm.app_id", "1:1234567:android:0123456789abcdef")
            meta.putString("ir.fenvanor.fcm.api_key", "A" + "x".repeat(38))
            meta.putInt("ir.fenvanor.fcm.sender_id", 1234567)
        }
        appKey?.let { meta.putString("ir.fenvanor.renvatec.app_key", it) }
        meta.putString("ir.fenvanor.renvatec.api_base", api.url)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData = meta
    }

    /** The SDK as a host app starts it, against the push API stand-in; returns the registered device. */
    fun sdk(): PushApiServer.Device {
        FcmInit.ensure(app)
        Renvatec.init(app, RenvatecConfig(APP_KEY, 0, api.url))
        sdkIdle()
        return api.devices.values.single()
    }

    /** A data message as Firebase hands it to a messaging service. */
    fun message(vararg data: Pair<String, String>): RemoteMessage =
        RemoteMessage.Builder("1234567@fcm.googleapis.com").setData(mapOf(*data)).build()

    /** The module as the Expo host loads it, through expo-module.config.json. */
    fun expo() = ModuleRegistry(AppContext(app)).apply { registerFrom(File("expo-module.config.json")) }

    fun prefs(): SharedPreferences = app.getSharedPreferences("fenvanor_bg_notify", Context.MODE_PRIVATE)

    /** Puts the app in the background, where pushes are shown. */
    fun background() {
        val process = ActivityManager.RunningAppProcessInfo(app.packageName, 1, null)
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    /** Waits until the SDK's worker has run all it was given, and returns the thread that serves it. */
    fun sdkIdle(): Thread =
        (field(Renvatec::class.java, "worker").get(null) as ExecutorService).submit<Thread> { Thread.currentThread() }.get()

    /** Polls [value] for up to 10 s, running the main looper between tries, until it is not null. */
    fun <T : Any> await(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    companion object {
        const val APP_KEY = "test-app-key"
        private var urlHandlerInstalled = false
        private val KEYS = KeyStore.getInstance("PKCS12").apply {
            HostTest::class.java.getResourceAsStream("/stub-tls.p12").use { load(it, "changeit".toCharArray()) }
        }
        private val TRUST = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(KEYS) }.trustManagers[0] as X509TrustManager
        /** The stand-ins' certificate, which this run trusts. */
        val TLS: SSLContext = SSLContext.getInstance("TLS").apply {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(KEYS, "changeit".toCharArray())
            init(keys.keyManagers, arrayOf(TRUST), null)
        }

        private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
    }
}
