/*
 * Describes one waste category decoded from JSON by a Moshi-generated adapter, which can also be
 * passed between Android components as a Parcelable.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.parcelize.Parcelize

/**
 * Every field defaults to null, so any key missing from the payload leaves that property null.
 */
@JsonClass(generateAdapter = true)
@Parcelize
data class WasteType(
    val id: String? = null,
    val name: String? = null,
    val description: String? = null,
    @Json(name = "waste_type_unit")
    val unit: WasteTypeUnit? = null,
    val dangerous: Boolean? = null,
    val enabled: Boolean? = null
) : Parcelable
