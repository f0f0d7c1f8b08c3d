/*
 * Describes one past waste submission read from JSON, mapping snake_case keys such as
 * total_weight, can_edit and arrived_at onto camelCase properties. Every property defaults to
 * null, so a key missing from the response leaves its property null.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WasteSubmissionHistoryItem(
    val id: String? = null,
    @Json(name = "associated_license_plate") val associatedLicensePlate: String? = null,
    @Json(name = "license_plate") val licensePlate: String? = null,
    @Json(name = "total_weight") val totalWeight: Double? = null,
    val dangerous: Boolean? = null,
    val state: String? = null,
    @Json(name = "can_edit") val canEdit: Boolean? = null,
    @Json(name = "arrived_at") val arrivedAt: String? = null,
    @Json(name = "applied_at") val appliedAt: String? = null,
    val created: String? = null,
    val user: WasteOrganization? = null
)
