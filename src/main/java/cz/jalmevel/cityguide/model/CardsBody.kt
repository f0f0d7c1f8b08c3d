package cz.jalmevel.cityguide.model

import com.squareup.moshi.JsonClass

/** The user's cards. */
@JsonClass(generateAdapter = true)
data class CardsBody(
    val cards: List<Card>? = null
)
