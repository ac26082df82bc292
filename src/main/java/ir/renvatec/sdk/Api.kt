/*
 * Sends JSON requests to the configured base URL with the app key and, when auth is set, the
 * stored device token as a bearer header, and returns the response's "result" object. A status
 * outside 2xx, or a body with "ok" set to false, becomes an ApiException carrying the HTTP status
 * and the server's error code. Connection and I/O failures become an ApiException with status 0,
 * which ApiException counts as transient.
 */
package ir.renvatec.sdk

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** HTTP client ساده بدون دیپندنسی (فقط java.net). */
internal class Api(private val cfg: RenvatecConfig, private val store: Storage) {

    fun call(method: String, path: String, body: JSONObject? = null, auth: Boolean = true): JSONObject {
        // Trailing slashes are trimmed from the base, so a base ending in "/" plus a path such as
        // "/devices" gives a single slash; paths are expected to start with "/".
        val conn = URL(cfg.apiBase.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 20_000
                setRequestProperty("X-Renvatec-Key", cfg.appKey)
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                if (auth) setRequestProperty("Authorization", "Bearer ${store.deviceToken ?: ""}")
            }
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null, giving an empty body that parses to an empty object.
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = try { JSONObject(raw) } catch (e: Exception) { JSONObject() }
            // A missing "ok" counts as success, so a 200 with {"ok":false} still throws with
            // status 200.
            val okRange = status in 200..299 && json.optBoolean("ok", true)
            if (!okRange) {
                val err = json.optJSONObject("error")
                // "HTTP <status>" is used only when there is no error object.
                throw ApiException(status, err?.optString("code"), err?.optString("message") ?: "HTTP $status")
            }
            return json.optJSONObject("result") ?: JSONObject()
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException(0, null, e.message ?: "network error") // سطح شبکه
        } finally {
            conn.disconnect()
        }
    }
}
