/*
 * Stores each owner's plates as a JSON array string in private preferences, keyed by owner id.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import androidx.core.content.edit
import cz.jalmevel.et_kutils.appContext
import org.json.JSONArray

object WasteVehiclePrefs {
    private val prefs by lazy {
        appContext.getSharedPreferences("${appContext.packageName}.waste_vehicles", Context.MODE_PRIVATE)
    }

    fun read(ownerId: String): List<String> {
        // A missing key reads as "[]", and any parse failure returns an empty list instead of
        // throwing.
        return runCatching {
            val json = JSONArray(prefs.getString(ownerId, "[]"))
            List(json.length()) { json.getString(it) }
        }.getOrDefault(emptyList())
    }

    fun save(ownerId: String, plates: List<String>) {
        // Replaces the owner's whole stored list.
        prefs.edit { putString(ownerId, JSONArray(plates).toString()) }
    }
}
