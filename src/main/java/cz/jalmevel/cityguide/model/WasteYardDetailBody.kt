/*
 * Moshi maps the waste yard detail response body here. Every field is nullable with a null
 * default, so missing JSON keys decode to null.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WasteYardDetailBody(
    @Json(name = "collection_yard") val collectionYard: WasteYard? = null,
    @Json(name = "can_access") val canAccess: Boolean? = null,
    @Json(name = "waste_submission") val wasteSubmission: WasteSubmission? = null,
    val card: WasteYardCard? = null,
    val limits: WasteYardLimits? = null,
    @Json(name = "rules_text_blocks") val rulesTextBlocks: String? = null,
    @Json(name = "organization_representatives") val organizationRepresentatives: List<WasteOrganization>? = null
) {
    // Denied if either flag says no, unknown if neither is set, otherwise allowed.
    val accessAllowed: Boolean?
        get() = when {
            // This branch is checked first, so a denial beats a grant: canAccess true with
            // limits.allowed false gives false.
            canAccess == false || limits?.allowed == false -> false
            // A missing limits object counts as unset, so canAccess null with limits null gives
            // null.
            canAccess == null && limits?.allowed == null -> null
            else -> true
        }
}
