/*
 * Keeps settings, sync and heartbeat status and a capped call log in one private SharedPreferences
 * file. Setters write through apply, so a new value is readable at once while the disk write
 * happens later, and getters fall back to fixed defaults when a key is absent. The call log is one
 * JSON array string that addLog rewrites and log parses back.
 */
package at.eltevan.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class Prefs(context: Context) {

    private val sp: SharedPreferences =
        context.getSharedPreferences("eltevan", Context.MODE_PRIVATE)

    /**
     * When no number has been stored, DEFAULT_FORWARD is returned; stored values are trimmed
     * first.
     */
    var forwardNumber: String
        get() = sp.getString(KEY_FORWARD, DEFAULT_FORWARD) ?: DEFAULT_FORWARD
        set(v) { sp.edit().putString(KEY_FORWARD, v.trim()).apply() }

    var protectionEnabled: Boolean
        get() = sp.getBoolean(KEY_ENABLED, true)
        set(v) { sp.edit().putBoolean(KEY_ENABLED, v).apply() }

    /** Anrufe mit unterdrueckter Nummer abweisen? */
    var rejectHidden: Boolean
        get() = sp.getBoolean(KEY_HIDDEN, true)
        set(v) { sp.edit().putBoolean(KEY_HIDDEN, v).apply() }

    /** 0 = fuehrende Null (0664…), 1 = 0043-Format. */
    var codeFormat: Int
        get() = sp.getInt(KEY_FORMAT, 0).coerceIn(0, 1)
        set(v) { sp.edit().putInt(KEY_FORMAT, v).apply() }

    /** Eigene Nummer. */
    var ownNumber: String
        get() = sp.getString(KEY_OWN, "") ?: ""
        set(v) { sp.edit().putString(KEY_OWN, v.trim()).apply() }

    /** Kopplungscode, in Grossbuchstaben gespeichert. */
    var pairCode: String
        get() = sp.getString(KEY_PAIR, "") ?: ""
        set(v) { sp.edit().putString(KEY_PAIR, v.trim().uppercase()).apply() }

    /**
     * Pairing counts as complete only when both the own number and the pair code hold non-blank
     * text.
     */
    val paired: Boolean get() = ownNumber.isNotBlank() && pairCode.isNotBlank()

    /**
     * Writes count, error and the current time in one edit.
     */
    fun setSyncResult(count: Int, error: String) {
        sp.edit().putLong(KEY_SYNC_TS, System.currentTimeMillis())
            .putInt(KEY_SYNC_N, count).putString(KEY_SYNC_ERR, error).apply()
    }
    val syncTs: Long get() = sp.getLong(KEY_SYNC_TS, 0L)
    val syncCount: Int get() = sp.getInt(KEY_SYNC_N, 0)
    val syncError: String get() = sp.getString(KEY_SYNC_ERR, "") ?: ""

    fun setHeartbeat(state: String) {
        sp.edit().putString(KEY_HB_STATE, state).putLong(KEY_HB_TS, System.currentTimeMillis()).apply()
    }
    val lastHeartbeatState: String get() = sp.getString(KEY_HB_STATE, "") ?: ""
    val lastHeartbeatTs: Long get() = sp.getLong(KEY_HB_TS, 0L)

    /**
     * Synchronized so that two concurrent calls on the same Prefs instance cannot both read the
     * old array and lose one entry.
     */
    @Synchronized
    fun addLog(e: LogEntry) {
        val arr = JSONArray(sp.getString(KEY_LOG, "[]"))
        val neu = JSONArray().put(
            JSONObject().put("ts", e.ts).put("n", e.number)
                .put("r", e.rejected).put("why", e.reason)
        )
        // Copies at most MAX_LOG - 1 older entries after the new one, so with MAX_LOG 50 and 50
        // stored entries the oldest is dropped and the list stays at 50.
        for (i in 0 until minOf(arr.length(), MAX_LOG - 1)) neu.put(arr.get(i))
        sp.edit().putString(KEY_LOG, neu.toString()).apply()
    }

    data class LogEntry(val ts: Long, val number: String, val rejected: Boolean, val reason: String)

    /**
     * Returns entries in stored order, newest first, reading back the short keys ts, n, r and why
     * that addLog writes.
     */
    fun log(): List<LogEntry> {
        val arr = JSONArray(sp.getString(KEY_LOG, "[]"))
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            LogEntry(o.getLong("ts"), o.getString("n"), o.getBoolean("r"), o.getString("why"))
        }
    }

    /**
     * Removing the key makes log() parse the "[]" default and return an empty list.
     */
    fun clearLog() = sp.edit().remove(KEY_LOG).apply()

    companion object {
        const val DEFAULT_FORWARD = "+43100000000" // Vermittlung
        private const val KEY_FORWARD = "forward_number"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_HIDDEN = "reject_hidden"
        private const val KEY_FORMAT = "code_format_v2"
        private const val KEY_OWN = "own_number"
        private const val KEY_PAIR = "pair_code"
        private const val KEY_SYNC_TS = "sync_ts"
        private const val KEY_SYNC_N = "sync_count"
        private const val KEY_SYNC_ERR = "sync_error"
        private const val KEY_HB_STATE = "hb_state"
        private const val KEY_HB_TS = "hb_ts"
        private const val KEY_LOG = "log"
        private const val MAX_LOG = 50
    }
}
