/*
 * Keeps the card list as JSON and a GDPR consent flag in a private SharedPreferences file named
 * after the package.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import androidx.core.content.edit
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.model.Card
import cz.jalmevel.et_kutils.appContext

/** App-wide prefs: the user's cards and the NIA GDPR consent. */
object CityguidePrefs {
    private const val CARDS = "CARDS"
    private const val NIA_GDPR = "NIA_GDPR_ACCEPTED"

    /**
     * Created on first use, so appContext is read only once it is needed.
     */
    private val prefs by lazy {
        appContext.getSharedPreferences("${appContext.packageName}.cityguide", Context.MODE_PRIVATE)
    }

    /**
     * A Moshi of its own that writes and reads List<Card> with the same JSON names; a stored
     * string it cannot parse reads as null, like a missing one.
     */
    private val cardsAdapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        .adapter<List<Card>>(Types.newParameterizedType(List::class.java, Card::class.java))

    /** The user's cards as last fetched; null when unknown or after sign-out. */
    var cards: List<Card>?
        get() = runCatching { prefs.getString(CARDS, null)?.let(cardsAdapter::fromJson) }.getOrNull()
        set(value) = prefs.edit {
            // Null removes the key, so cards reads back null; an empty list is stored as JSON and
            // reads back empty.
            if (value == null) remove(CARDS) else putString(CARDS, cardsAdapter.toJson(value))
        }

    fun setNiaGdprAccepted() {
        prefs.edit { putBoolean(NIA_GDPR, true) }
    }

    /**
     * False until setNiaGdprAccepted has run; nothing in this object clears it.
     */
    fun isNiaGdprAccepted(): Boolean = prefs.getBoolean(NIA_GDPR, false)
}
