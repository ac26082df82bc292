/*
 * Stand-in for the push API behind the Renvatec SDK (stubs/): a small working replacement, not the
 * real service. It registers devices, checks the app key and each device's bearer token, keeps
 * devices, identities, topics, tags, events and reports in memory, and answers in the envelope
 * that Api.kt reads: {"ok":true,"result":{...}} or {"ok":false,"error":{"code","message"}}.
 */
package stubs.server

import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext

class PushApiServer(private val appKey: String, ssl: SSLContext? = null) : StubHttpServer(ssl) {
    class Device(val id: String, val token: String, val attributes: JSONObject) {
        @Volatile var externalId: String? = null
        @Volatile var aliases = JSONObject()
        val topics: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val tags = JSONObject()
    }

    /** The registered devices by id; a test may remove them, as the real service forgets a device. */
    val devices = ConcurrentHashMap<String, Device>()
    /** Events and reports received, each with the "device_id" that sent it. */
    val events = CopyOnWriteArrayList<JSONObject>()
    val reports = CopyOnWriteArrayList<JSONObject>()
    /** How many reports each accepted POST /reports carried, in order. */
    val reportBatches = CopyOnWriteArrayList<Int>()
    /** While true, /reports answers 503, as an overloaded server does. */
    @Volatile var reportsUnavailable = false
    /** While true, a device is forgotten as soon as it has registered. */
    @Volatile var forgetNewDevices = false
    private var issued = 0

    override fun route(request: Request): Response {
        if (request.header("X-Renvatec-Key") != appKey) return error(401, "invalid_app_key", "Unknown app key")
        val p = request.path
        val m = request.method
        if (m == "POST" && p == listOf("devices")) {
            val device = Device("dev${++issued}", UUID.randomUUID().toString(), request.json())
            if (!forgetNewDevices) devices[device.id] = device
            return ok(JSONObject().put("device_id", device.id).put("device_token", device.token))
        }
        val caller = devices.values.firstOrNull { it.token == request.bearer() }
        if (p.size >= 2 && p[0] == "devices") {
            val device = devices[p[1]] ?: return error(404, "device_not_found", "No device ${p[1]}")
            if (caller !== device) return error(401, "invalid_device_token", "Wrong token for ${p[1]}")
            val body = request.json()
            when ("$m ${p.drop(2).firstOrNull() ?: ""}") {
                "PATCH " -> body.keys().forEach { device.attributes.put(it, body.get(it)) }
                "DELETE " -> devices.remove(device.id)
                "POST identify" -> {
                    device.externalId = body.getString("external_id")
                    device.aliases = body.optJSONObject("aliases") ?: JSONObject()
                }
                "POST logout" -> {
                    device.externalId = null
                    device.aliases = JSONObject()
                }
                "PUT topics" -> device.topics += p[3]
                "DELETE topics" -> device.topics -= p[3]
                "PUT tags" -> body.keys().forEach { device.tags.put(it, body.get(it)) }
                else -> return error(404, "not_found", "$m /${p.joinToString("/")}")
            }
            return ok(JSONObject())
        }
        caller ?: return error(401, "invalid_device_token", "Unknown device token")
        val sent = when ("$m ${p.joinToString("/")}") {
            "POST events" -> events
            "POST reports" -> if (reportsUnavailable) return error(503, "unavailable", "Try again later") else reports
            else -> return error(404, "not_found", "$m /${p.joinToString("/")}")
        }
        val items = request.json().getJSONArray(p[0])
        for (i in 0 until items.length()) sent += items.getJSONObject(i).put("device_id", caller.id)
        if (sent === reports) reportBatches += items.length()
        return ok(JSONObject())
    }

    private fun ok(result: JSONObject) = json(200, JSONObject().put("ok", true).put("result", result))

    private fun error(status: Int, code: String, message: String) = json(status,
        JSONObject().put("ok", false).put("error", JSONObject().put("code", code).put("message", message)))
}
