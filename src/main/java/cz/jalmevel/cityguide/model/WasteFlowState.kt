/*
 * Parcelable state carried through a waste submission flow, identified by owner and yard ids plus
 * optional submission data.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class WasteFlowState(
    val ownerId: String,
    val yardId: String,
    val quantities: Map<String, Int>? = null,
    val submissionId: String? = null,
    val licensePlate: String? = null,
    val canEdit: Boolean = true,
    val detailId: String? = null,
    val organizationId: String? = null,
) : Parcelable {

    fun belongsTo(
        ownerId: String?,
        yardId: String,
    ): Boolean {
        // A null owner id never matches.
        return ownerId != null && this.ownerId == ownerId && this.yardId == yardId
    }

    fun belongsTo(
        ownerId: String?,
        yardId: String,
        organizationId: String?,
    ): Boolean {
        // Two null organization ids count as a match, but null against a value does not.
        return belongsTo(ownerId = ownerId, yardId = yardId) && this.organizationId == organizationId
    }

    // Falls back to the yard id when no usable detail id is set.
    fun detailRequestId(): String {
        // A blank or null detailId gives yardId, while "d1" gives "d1".
        return detailId?.takeIf { it.isNotBlank() } ?: yardId
    }
}
