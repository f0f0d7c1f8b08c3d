/*
 * Parses the slots answer into body.pickable_cells; both levels are nullable, so a partial answer
 * still parses.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The slots of a venue. Body stays null when the response has no body key.
 */
@JsonClass(generateAdapter = true)
data class ReservationPickableCellsRes(
    val body: Body? = null
) {
    @JsonClass(generateAdapter = true)
    data class Body(
        @Json(name = "pickable_cells") val pickableCells: List<ReservationPickableCell>? = null
    )
}
