package cz.jalmevel.cityguide.model

import android.os.Parcelable
import com.squareup.moshi.JsonClass
import kotlinx.parcelize.Parcelize

/**
 * Must stay Parcelable, because the parcelized WasteType holds this as its unit property.
 */
@JsonClass(generateAdapter = true)
@Parcelize
data class WasteTypeUnit(
    val name: String? = null,
    val unit: String? = null
) : Parcelable {

    /**
     * Vrací název jednotky, pokud je dostupný.
     * Pokud `unit` chybí nebo je prázdný, použije se `name` nebo prázdný řetězec.
     */
    fun getLabel(): String =
        unit?.takeIf { it.isNotBlank() } ?: name.orEmpty()
}
