package cz.jalmevel.cityguide.model

import com.squareup.moshi.JsonClass

/** Registration answer, kept in NiaPrefs while signed in. */
@JsonClass(generateAdapter = true)
data class NiaRegRes(
    val body: NiaRegBody? = null
)
