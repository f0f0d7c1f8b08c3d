/*
 * Rebuilds a WasteFlowState from a WasteSubmission and compares or merges it with a flow state
 * already in progress. restore drops items that lack a type id or a usable quantity, and it picks
 * the plate from the associated plate, then the plain plate, then the no-plate marker. matches and
 * selectionState both restore with the current owner and yard, so the two states can be compared
 * field by field.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.model.WasteSubmission
import kotlin.math.roundToInt

object WasteSubmissions {
    data class SelectionState(
        val state: WasteFlowState,
        val keptCurrent: Boolean,
    )

    fun restore(
        owner: String,
        yard: String,
        submission: WasteSubmission,
        detailId: String? = null,
        organizationId: String? = null,
    ): WasteFlowState? {
        /**
         * A missing or blank id gives null, which the callers read as having nothing to restore.
         */
        val id = submission.id?.takeIf { it.isNotBlank() } ?: return null
        val quantities = submission.items.orEmpty()
            .mapNotNull { item ->
                val wasteTypeId = item.wasteType?.id?.takeIf(String::isNotBlank) ?: return@mapNotNull null
                val quantity = item.value
                    ?.takeIf { value -> value.isFinite() && value > 0.0 && value <= Int.MAX_VALUE.toDouble() }
                    ?: return@mapNotNull null
                // The upper bound keeps roundToInt within Int range. For example, 0.4 rounds to 0
                // and is raised to 1, while 2.5 becomes 3. If a type id repeats, toMap keeps the
                // last quantity.
                wasteTypeId to quantity.roundToInt().coerceAtLeast(1)
            }
            .toMap()

        /**
         * A null canEdit on the submission counts as editable.
         */
        return WasteFlowState(
            ownerId = owner,
            yardId = yard,
            quantities = quantities,
            submissionId = id,
            licensePlate = WasteVehicles.plateOrNull(submission.associatedLicensePlate)
                ?: WasteVehicles.plateOrNull(submission.licensePlate)
                ?: WasteVehicles.NO_PLATE,
            canEdit = submission.canEdit != false,
            detailId = detailId,
            organizationId = organizationId,
        )
    }

    fun matches(state: WasteFlowState, submission: WasteSubmission?): Boolean {
        if (submission == null) return false

        val restored = restore(state.ownerId, state.yardId, submission) ?: return false
        // A state with no plate chosen never matches.
        val plate = state.licensePlate ?: return false
        // Both plates are normalized, so differences in case or spacing are ignored. The quantity
        // maps must also be equal.
        return WasteVehicles.normalize(plate) ==
            WasteVehicles.normalize(restored.licensePlate.orEmpty()) &&
            state.quantities == restored.quantities
    }

    fun selectionState(
        current: WasteFlowState,
        submission: WasteSubmission?,
    ): SelectionState {
        val restored = submission?.let {
            restore(
                owner = current.ownerId,
                yard = current.yardId,
                submission = it,
                detailId = current.detailId,
                organizationId = current.organizationId,
            )
        }

        // The current selection is kept when nothing could be restored, or when the restored
        // submission is the same editable one; otherwise the restored state replaces it.
        val keepCurrentSelection = restored == null || (
            current.quantities != null &&
                current.submissionId == restored.submissionId &&
                restored.canEdit
            )

        val state = if (keepCurrentSelection) {
            // When nothing was restored, editing stays allowed only if the current state allowed
            // it and the submission does not forbid it.
            current.copy(canEdit = restored?.canEdit ?: (current.canEdit && submission?.canEdit != false))
        } else {
            // restored is non-null here, because a null restore always keeps the current
            // selection.
            restored!!
        }

        return SelectionState(state = state, keptCurrent = keepCurrentSelection)
    }
}
