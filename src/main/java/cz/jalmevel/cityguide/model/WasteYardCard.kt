/*
 * Carries one optional warning text decoded from JSON, null when absent.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WasteYardCard(
    val warning: String? = null
)
