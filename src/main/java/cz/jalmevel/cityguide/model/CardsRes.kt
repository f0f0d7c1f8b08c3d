package cz.jalmevel.cityguide.model

import com.squareup.moshi.JsonClass

/** Cards answer: the list sits under "body", then "cards". */
@JsonClass(generateAdapter = true)
data class CardsRes(
    val body: CardsBody? = null
)
