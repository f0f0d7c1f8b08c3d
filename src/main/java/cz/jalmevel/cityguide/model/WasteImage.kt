/*
 * Moshi-decoded image with an optional url that is null when the key is absent.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WasteImage(
    val url: String? = null,
)
