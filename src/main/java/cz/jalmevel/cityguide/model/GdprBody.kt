package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Body of the GDPR response, holding the text blocks as a JSON string. */
@JsonClass(generateAdapter = true)
data class GdprBody(
    @Json(name = "gdpr_text_blocks")
    val gdprTextBlocks: String? = null
)
