/*
 * Stores the NIA registration and JWT token as Moshi JSON strings in one private SharedPreferences
 * file named after the package. Every property read parses the stored string again and every write
 * serializes or removes it, so the objects are not cached in memory. currentOwner takes the user
 * id from the stored registration. deleteAll clears the whole file, which removes the
 * registration, the token and any other keys written to prefs.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.model.NiaJWTTokenRes
import cz.jalmevel.cityguide.model.NiaRegRes
import cz.jalmevel.et_kutils.appContext

/** The NIA session: registration and token, stored as JSON. Other session data shares [prefs]. */
object NiaPrefs {
    private const val REGISTRATION = "NIA_REGISTRATION"
    private const val TOKEN = "NIA_JWT_TOKEN"

    /**
     * Built on first access, and appContext is read at that moment, so appContext must be
     * initialized before any property here is used.
     */
    val prefs: SharedPreferences by lazy {
        appContext.getSharedPreferences("${appContext.packageName}.nia", Context.MODE_PRIVATE)
    }

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    /** Null when not registered; broken JSON also reads as null. */
    var niaRegRes: NiaRegRes?
        get() = read(REGISTRATION, NiaRegRes::class.java)
        set(value) = write(REGISTRATION, value, NiaRegRes::class.java)

    var niaJWTTokenRes: NiaJWTTokenRes?
        get() = read(TOKEN, NiaJWTTokenRes::class.java)
        set(value) = write(TOKEN, value, NiaJWTTokenRes::class.java)

    /** Id of the registered user, or null when signed out. */
    fun currentOwner(): String? = niaRegRes?.body?.niaUser?.id?.takeIf(String::isNotBlank)

    /** Drops the session and everything stored with it. */
    fun deleteAll() {
        prefs.edit { clear() }
    }

    /**
     * A missing key returns null without parsing. Any exception from the adapter or the parser is
     * turned into null, never thrown.
     */
    private fun <T> read(key: String, type: Class<T>): T? = runCatching {
        prefs.getString(key, null)?.let(moshi.adapter(type)::fromJson)
    }.getOrNull()

    private fun <T> write(key: String, value: T?, type: Class<T>) {
        prefs.edit {
            // Writing null deletes the key, so a later read returns null.
            if (value == null) remove(key) else putString(key, moshi.adapter(type).toJson(value))
        }
    }
}
