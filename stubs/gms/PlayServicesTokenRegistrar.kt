/*
 * Stand-in for Google Play services' FCM token issuing (stubs/), which a device has and this machine
 * has not. Listed as a Firebase component in the manifest, it provides the interop point that the
 * real firebase-messaging asks for its token: each install gets a token generated here and kept in
 * its own preferences until it is deleted, when a new one replaces it.
 */
package stubs.gms

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.Dependency
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import java.util.UUID

class PlayServicesTokenRegistrar : ComponentRegistrar {
    override fun getComponents(): List<Component<*>> = listOf(
        Component.builder(FirebaseInstanceIdInternal::class.java)
            .add(Dependency.required(Context::class.java))
            .factory { PlayServicesToken(it.get(Context::class.java)) }
            .build(),
    )
}

class PlayServicesToken(context: Context) : FirebaseInstanceIdInternal {
    private val prefs = context.getSharedPreferences("stub_play_services", Context.MODE_PRIVATE)
    private val listeners = mutableListOf<FirebaseInstanceIdInternal.NewTokenListener>()

    override fun getId(): String = stored("install", "")

    override fun getToken(): String = stored("token", "fcm:${getId()}:")

    override fun getTokenTask(): Task<String> = Tasks.forResult(getToken())

    @Synchronized
    override fun deleteToken(senderId: String, scope: String) {
        prefs.edit().remove("token").commit()
        val replacement = getToken()
        listeners.forEach { it.onNewToken(replacement) }
    }

    @Synchronized
    override fun addNewTokenListener(listener: FirebaseInstanceIdInternal.NewTokenListener) {
        listeners += listener
    }

    @Synchronized
    private fun stored(key: String, prefix: String): String =
        prefs.getString(key, null) ?: (prefix + UUID.randomUUID()).also { prefs.edit().putString(key, it).commit() }
}
