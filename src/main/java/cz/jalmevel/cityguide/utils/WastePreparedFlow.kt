/*
 * Forwards a prepared waste flow and its two result keys to a Navigator implementation, always
 * opening the summary with both QR-related flags set to false.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.WasteFlowState

/** Opens the summary screen for a prepared waste flow. */
object WastePreparedFlow {
    fun open(
        state: WasteFlowState,
        selectionResultKey: String,
        summaryResultKey: String,
        navigator: Navigator,
    ) {
        // Both flags are fixed here, so callers of open cannot ask for the QR screen on start or a
        // return to the yard after it.
        navigator.openSummary(
            state = state,
            selectionResultKey = selectionResultKey,
            summaryResultKey = summaryResultKey,
            openQrOnStart = false,
            returnToYardAfterQr = false,
        )
    }

    interface Navigator {
        fun openSummary(
            state: WasteFlowState,
            selectionResultKey: String,
            summaryResultKey: String,
            openQrOnStart: Boolean,
            returnToYardAfterQr: Boolean,
        )
    }
}
