package cz.jalmevel.cityguide.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.model.WasteYardDetailBody
import cz.jalmevel.et_kutils.getAppContext

/**
 * SharedPreferences cache for [WasteYardDetailBody], key = yardId.
 * One entry an id so rewriting just overwrites it. Anything broken → cache miss, never a crash.
 */
object WasteYardCache {

    // SharedPreferences file is named "<packageName>.waste_yards"
    private val prefs: SharedPreferences by lazy {
        // MODE_PRIVATE keeps this file readable only by this app's user id.
        getAppContext().getSharedPreferences("${getAppContext().packageName}.waste_yards", Context.MODE_PRIVATE)
    }

    /**
     * KotlinJsonAdapterFactory lets Moshi build an adapter for the Kotlin data class Entry by
     * reflection.
     */
    private val adapter: JsonAdapter<Entry> by lazy {
        Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(Entry::class.java)
    }

    /** Stores [body] stamped with [owner]. Bodies without a collection yard are ignored. */
    fun save(yardId: String, owner: String?, body: WasteYardDetailBody) {
        // The early return does not remove anything, so an older entry stored under the same
        // yardId stays readable.
        if (body.collectionYard == null) return
        // Serialization or prefs failures are swallowed here, so a failed save simply shows up as
        // a miss on the next read.
        runCatching {
            prefs.edit { putString(yardId, adapter.toJson(Entry(owner = owner, body = body))) }
        }
    }

    /** Returns only the data [owner] may see, or null on a miss / cache-read failure. */
    fun read(yardId: String, owner: String?): WasteYardDetailBody? =
        runCatching { prefs.getString(yardId, null)?.let(adapter::fromJson)?.let { visibleTo(it, owner) } }
            .getOrNull()

    /** "<owner>|organization:<organizationId>", or just "<owner>" without an org. */
    fun owner(owner: String?, organizationId: String?): String? =
        owner?.let { ownerId ->
            buildString {
                append(ownerId)
                // owner("u1", "42") gives "u1|organization:42", and a blank org id gives "u1". The
                // same user under another org is therefore a different owner and gets the stripped
                // copy.
                organizationId?.takeIf { it.isNotBlank() }?.let { append("|organization:").append(it) }
            }
        }

    // owner-stamped wrapper stored per id
    data class Entry(val owner: String?, val body: WasteYardDetailBody)

    /** Full body if the current owner stamped the entry, a stripped copy otherwise: never show one person's cached data to another. */
    fun visibleTo(entry: Entry, owner: String?): WasteYardDetailBody =
        if (owner != null && entry.owner == owner) entry.body
        else entry.body.copy(collectionYard = null, canAccess = null, wasteSubmission = null, card = null, limits = null, organizationRepresentatives = null)
}
