/*
 * Persists the SDK's install id, device registration fields and a capped queue of report objects
 * in one private SharedPreferences file. Reports are stored as one JSON array string: queueReport
 * appends, takeReports removes a batch from the front, and putBack returns a batch ahead of newer
 * entries so the original order is kept.
 */
package ir.renvatec.sdk

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

internal class Storage(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("renvatec_sdk", Context.MODE_PRIVATE)

    /**
     * The id is created once, on the first call, and clearDevice never removes it.
     */
    val installId: String get() {
        var id = prefs.getString("install_id", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString("install_id", id).apply()
        }
        return id
    }

    fun clearDevice() {
        prefs.edit().remove("device_id").remove("device_token").remove("push_token").remove("last_sync").apply()
    }

    var deviceId: String?
        set(v) { prefs.edit().putString("device_id", v).apply() }
        get() = prefs.getString("device_id", null)

    var deviceToken: String?
        set(v) { prefs.edit().putString("device_token", v).apply() }
        get() = prefs.getString("device_token", null)

    var pushToken: String?
        set(v) { prefs.edit().putString("push_token", v).apply() }
        get() = prefs.getString("push_token", null)

    /**
     * A value of 0 means there was never a sync or the device data was cleared.
     */
    var lastSync: Long
        set(v) { prefs.edit().putLong("last_sync", v).apply() }
        get() = prefs.getLong("last_sync", 0L)

    @Synchronized
    fun queueReport(r: JSONObject) {
        val arr = JSONArray(prefs.getString("reports", "[]"))
        arr.put(r)
        // Keep only last 200
        val trimmed = JSONArray()
        // With 200 reports stored, appending makes 201, so start is 1 and the oldest report is
        // dropped.
        val start = maxOf(0, arr.length() - 200)
        for (i in start until arr.length()) trimmed.put(arr.get(i))
        prefs.edit().putString("reports", trimmed.toString()).apply()
    }

    /**
     * Returns the first max reports and saves the rest; a max of zero or less returns an empty
     * array and leaves the queue unchanged.
     */
    @Synchronized
    fun takeReports(max: Int): JSONArray {
        val arr = JSONArray(prefs.getString("reports", "[]"))
        val out = JSONArray()
        val remaining = JSONArray()
        for (i in 0 until arr.length()) {
            if (i < max) out.put(arr.get(i)) else remaining.put(arr.get(i))
        }
        prefs.edit().putString("reports", remaining.toString()).apply()
        return out
    }

    /**
     * The 200 cap is not applied here, so the queue can exceed it until the next queueReport.
     */
    @Synchronized
    fun putBack(reports: JSONArray) {
        val arr = JSONArray(prefs.getString("reports", "[]"))
        val merged = JSONArray()
        for (i in 0 until reports.length()) merged.put(reports.get(i))
        for (i in 0 until arr.length()) merged.put(arr.get(i))
        prefs.edit().putString("reports", merged.toString()).apply()
    }
}
