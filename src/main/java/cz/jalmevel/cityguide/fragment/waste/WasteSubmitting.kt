package cz.jalmevel.cityguide.fragment.waste

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.et_kutils.network.vo.Status

/**
 * Replaces the parent's container with [fragment] on the back stack. With a non-negative
 * [popToInclusive] the back stack is first popped up to and including that entry. Does nothing
 * once the state is saved.
 */
fun Fragment.pushWasteScreen(fragment: Fragment, popToInclusive: Int = -1) {
    // Committing after the state is saved would throw, so the push is dropped instead.
    if (parentFragmentManager.isStateSaved) return
    if (popToInclusive >= 0) {
        // The pop is queued before the replace below, so the new screen lands on the trimmed back
        // stack.
        parentFragmentManager.popBackStack(popToInclusive, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
    parentFragmentManager.beginTransaction()
        .setReorderingAllowed(true)
        .replace(R.id.container, fragment)
        .addToBackStack(null)
        .commit()
}

/**
 * Observes the submission result. [onSubmitting] gets true while loading. A finished result is
 * consumed on the view model so it is not delivered again after rotation; then [onSaved] gets the
 * confirmed state on success, otherwise an error dialog is shown.
 */
fun Fragment.observeWasteSubmission(
    model: WasteSubmissionViewModel,
    onSubmitting: (Boolean) -> Unit,
    onSaved: (WasteFlowState) -> Unit
) {
    model.result.observe(viewLifecycleOwner) { result ->
        if (result == null) return@observe
        val isLoading = result.status == Status.LOADING
        onSubmitting(isLoading)
        if (isLoading) return@observe

        // Consumed before the callbacks. Setting null triggers this observer again, which then
        // returns at the null check.
        model.consumeResult()
        val saved = model.getConfirmed()
        // A success without a confirmed state, for example after clearConfirmed, falls through to
        // the error dialog.
        if (result.status == Status.SUCCESS && saved != null) {
            onSaved(saved)
        } else if (isAdded) {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.waste_notice_title)
                .setMessage(R.string.waste_submit_error)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
