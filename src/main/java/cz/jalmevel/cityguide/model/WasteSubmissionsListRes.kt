/*
 * Outer response wrapper; the entries sit at body.waste_submissions_list.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WasteSubmissionsListRes(
    val body: WasteSubmissionsListBody? = null
)
