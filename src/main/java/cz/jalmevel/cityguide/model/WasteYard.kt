/*
 * Holds one waste collection yard decoded from JSON by a Moshi-generated adapter, where @Json maps
 * the snake_case keys to camelCase properties. Every property is nullable with a null default, so
 * a key missing from the response leaves that value null.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Unlike WasteType, this class does not implement Parcelable, so it cannot be put into a Bundle as
 * it stands.
 */
@JsonClass(generateAdapter = true)
data class WasteYard(
    val id: String? = null,
    val name: String? = null,
    val description: String? = null,

    @Json(name = "text_blocks")
    val textBlocks: String? = null,

    @Json(name = "contact_name")
    val contactName: String? = null,

    @Json(name = "contact_phone")
    val contactPhone: String? = null,

    @Json(name = "contact_email")
    val contactEmail: String? = null,

    val thumbnail: WasteImage? = null,
    val images: List<WasteImage>? = null,
    val location: WasteLocation? = null,

    @Json(name = "opening_hours")
    val openingHours: List<WasteOpeningHour>? = null,
    @Json(name = "waste_types")
    val wasteTypes: List<WasteType>? = null,
    @Json(name = "open_now")
    val openNow: Boolean? = null,
    @Json(name = "rules_text_blocks")
    val rulesTextBlocks: String? = null
)
