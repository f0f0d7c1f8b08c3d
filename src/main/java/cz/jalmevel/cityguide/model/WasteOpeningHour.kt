package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One opening interval. day is 1 (Monday) to 7 (Sunday), times are "HH:mm". Entries with the same
 * title form one section (e.g. a season); a null title belongs to the default section.
 */
@JsonClass(generateAdapter = true)
data class WasteOpeningHour(
    val title: String? = null,
    val day: Int? = null,
    @Json(name = "open_from") val openFrom: String? = null,
    @Json(name = "open_to") val openTo: String? = null
)
