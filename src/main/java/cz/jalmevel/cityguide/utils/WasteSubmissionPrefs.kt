package cz.jalmevel.cityguide.utils

import androidx.core.content.edit
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.model.WasteSubmission

/** Persists the last server-confirmed waste submission. */
object WasteSubmissionPrefs {
    private val adapter = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter(Confirmed::class.java)

    private const val KEY = "WASTE_CONFIRMED_SUBMISSION"

    /** Flow state together with its confirmed submission. */
    data class Confirmed(
        val state: WasteFlowState,
        val submission: WasteSubmission,
    )

    /** Saves the submission only for the current owner and only when it has an id. */
    fun save(state: WasteFlowState, submission: WasteSubmission) {
        /**
         * Everything uses one key, so a save replaces any earlier submission, including one from
         * another owner.
         */
        if (state.ownerId != WasteAccess.currentOwner() || submission.id.isNullOrBlank()) return
        NiaPrefs.prefs.edit { putString(KEY, adapter.toJson(Confirmed(state, submission))) }
    }

    /**
     * runCatching turns missing or malformed JSON into null. Entries for another owner, yard or
     * organization also read as null, as does any owner that is not the current one.
     */
    fun read(owner: String, yard: String, organizationId: String?): Confirmed? = runCatching {
        NiaPrefs.prefs.getString(KEY, null)?.let(adapter::fromJson)
            ?.takeIf { it.state.belongsTo(owner, yard, organizationId) && owner == WasteAccess.currentOwner() }
    }.getOrNull()

    fun clear() {
        NiaPrefs.prefs.edit { remove(KEY) }
    }
}
