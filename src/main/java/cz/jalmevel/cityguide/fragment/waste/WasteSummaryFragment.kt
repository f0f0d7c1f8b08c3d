/*
 * Shows the summary step of a waste drop-off flow, which lists the vehicle plate and the chosen
 * waste items, submits the selection and then opens a QR sheet for the stored card. The
 * WasteFlowState comes from arguments or saved state. loadDetail turns it into items, either from
 * waste types passed in or from a yard detail request, and render builds the widget list from
 * those items. Edits go to the vehicle and selection screens, which send a new state back under a
 * per-instance result key. Submission runs through WasteSubmissionViewModel, whose observer marks
 * the flow confirmed and opens the QR. Nearly every step rechecks that the state's owner equals
 * WasteAccess.currentOwner() and replaces the screen with a session-expired error when it does
 * not.
 */
package cz.jalmevel.cityguide.fragment.waste

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.fragment.cards.CardContentWidget
import cz.jalmevel.cityguide.fragment.cards.QrCodeBottomSheetFragment
import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.model.WasteType
import cz.jalmevel.cityguide.repository.WasteRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.WasteAccess
import cz.jalmevel.cityguide.utils.WasteCards
import cz.jalmevel.cityguide.utils.WasteSubmissionPrefs
import cz.jalmevel.cityguide.utils.WasteSubmissions
import cz.jalmevel.cityguide.utils.WasteSummary
import cz.jalmevel.cityguide.widget.WasteInfoWidget
import cz.jalmevel.cityguide.widget.WasteNoticeWidget
import cz.jalmevel.cityguide.widget.WasteSummaryActionWidget
import cz.jalmevel.cityguide.widget.WasteSummaryCardWidget
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import java.util.UUID

class WasteSummaryFragment : BaseDynamicWidgetFragmentV2(false) {
    /**
     * The key is kept across recreation, so the listener registered in onCreate still matches
     * results sent to the key that edit screens were given.
     */
    private lateinit var editResultKey: String
    private var flowState: WasteFlowState? = null
    /**
     * True once the current selection counts as submitted; generateQr then only opens the QR
     * instead of submitting again.
     */
    private var confirmed = false
    private var items: List<WasteSummary.Item>? = null
    private var wasteTypes: List<WasteType>? = null
    private var loading = false
    /**
     * Bumped for each detail request and by applyEditedState, so responses from earlier loads are
     * recognised as stale and dropped.
     */
    private var loadGeneration = 0
    /**
     * Pending request to show the QR sheet; openQr clears it only after its lifecycle checks pass,
     * so a request made while paused waits for onResume or a finished load.
     */
    private var openQrWhenResumed = false
    private var returnToYardAfterQr = true
    /**
     * Mirrors the LOADING status of the submission; it blocks back press, editing and a second
     * submit.
     */
    private var submitting = false
    private lateinit var submissionModel: WasteSubmissionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.waste_summary_title)
        // A fresh instance gets a random key, so results from two summary screens on the stack
        // cannot cross.
        editResultKey = savedInstanceState?.getString(STATE_EDIT_RESULT_KEY)
            ?: "waste_summary_edit_${UUID.randomUUID()}"
        // An edited state is accepted only if it belongs to the current owner, the same yard and
        // the same organization as the state held when the result arrives; anything else is
        // dropped silently.
        parentFragmentManager.setFragmentResultListener(editResultKey, this) { _, result ->
            val edited = result.getParcelable<WasteFlowState>(ARG_STATE)
            val yardId = flowState?.yardId
            if (yardId != null && edited?.belongsTo(WasteAccess.currentOwner(), yardId, flowState?.organizationId) == true) {
                applyEditedState(edited)
            }
        }
        // Saved state wins over arguments; a null saved after an owner change stays null instead
        // of falling back to the original argument.
        flowState = if (savedInstanceState != null) {
            savedInstanceState.getParcelable(ARG_STATE)
        } else {
            arguments?.getParcelable(ARG_STATE)
        }
        // getBoolean on a non-null bundle never yields null, so the argument is read only on first
        // creation.
        confirmed = savedInstanceState?.getBoolean(STATE_CONFIRMED)
            ?: arguments?.getBoolean(ARG_CONFIRMED, false) == true
        // An empty list is treated like no list, which makes loadDetail fetch the yard detail
        // instead.
        wasteTypes = arguments?.getParcelableArrayList<WasteType>(ARG_WASTE_TYPES)
            ?.takeIf { it.isNotEmpty() }
        // containsKey separates a missing key from a saved false, so a cleared request is not
        // revived from the arguments.
        openQrWhenResumed = if (savedInstanceState?.containsKey(STATE_OPEN_QR) == true) {
            savedInstanceState.getBoolean(STATE_OPEN_QR)
        } else {
            arguments?.getBoolean(ARG_OPEN_QR_ON_START, false) == true
        }
        returnToYardAfterQr = if (savedInstanceState?.containsKey(STATE_RETURN_TO_YARD_AFTER_QR) == true) {
            savedInstanceState.getBoolean(STATE_RETURN_TO_YARD_AFTER_QR)
        } else {
            arguments?.getBoolean(ARG_RETURN_TO_YARD_AFTER_QR, true) ?: true
        }
        submissionModel = ViewModelProvider(this).get(WasteSubmissionViewModel::class.java)
        // While submitting, back is swallowed; otherwise the callback disables itself,
        // re-dispatches so the next handler runs, and re-enables for later presses.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (submitting) return
                isEnabled = false
                requireActivity().onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })
        // On a QR error the message depends on whether the owner still matches; on success the
        // screen pops back to the yard unless the caller turned that off.
        childFragmentManager.setFragmentResultListener(QR_RESULT, this) { _, result ->
            if (result.getBoolean(QrCodeBottomSheetFragment.RESULT_ERROR)) {
                showMessage(
                    if (sameOwner()) R.string.waste_qr_error
                    else R.string.waste_session_expired
                )
                return@setFragmentResultListener
            }
            if (returnToYardAfterQr) returnToYard()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each emission updates submitting and the toolbar flag before the owner check, so the
        // busy state is reflected even when the session has expired.
        submissionModel.result.observe(viewLifecycleOwner) { resource ->
            if (resource == null) return@observe
            submitting = resource.status == Status.LOADING
            (activity as? MainActivity)?.showToolbar(0, sectionTitle, !submitting)
            if (!sameOwner()) {
                showError(R.string.waste_session_expired)
                return@observe
            }
            if (resource.status != Status.LOADING) {
                // A finished result is consumed before being handled. On success the model's
                // confirmed state replaces flowState and is published, and the QR is requested;
                // openQr defers it if the fragment is not resumed.
                submissionModel.consumeResult()
                if (resource.status == Status.SUCCESS) {
                    flowState = submissionModel.getConfirmed()
                    publishFlowState()
                    confirmed = true
                    openQrWhenResumed = true
                    openQr()
                } else {
                    showMessage(R.string.waste_submit_error)
                }
            }
            // Re-render on every status change so card editability and the action's busy state
            // follow submitting.
            if (items != null) render()
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.let {
            it.showToolbar(0, sectionTitle, !submitting)
            // The bottom navigation is hidden while this screen is shown.
            it.handleBottomNavigation(false)
        }
    }

    /**
     * False when the state or its owner is null, so a cleared state is treated like an expired
     * session.
     */
    private fun sameOwner(): Boolean =
        flowState?.ownerId != null && flowState?.ownerId == WasteAccess.currentOwner()

    override fun onResume() {
        super.onResume()
        // The owner is rechecked on every return to the screen; a QR request deferred while paused
        // opens here.
        if (!sameOwner()) {
            showError(R.string.waste_session_expired)
        } else if (openQrWhenResumed) {
            openQr()
        }
    }

    override fun showData() {
        // Items are null on first display and after any error, so both cases load; otherwise the
        // cached items are re-rendered.
        if (items == null) loadDetail() else render()
    }

    private fun applyEditedState(updated: WasteFlowState) {
        flowState = updated
        items = null
        // Only an edited state that carries a non-blank submissionId stays confirmed.
        confirmed = !updated.submissionId.isNullOrBlank()
        // Clearing the model's confirmed state stops loadDetail from preferring an older confirmed
        // copy over the edited one.
        submissionModel.clearConfirmed()
        // Bumping the generation makes any in-flight response stale, and resetting loading lets a
        // new request start at once.
        loadGeneration++
        loading = false
        // Without a view nothing loads here, but items stays null, so the next showData call
        // loads.
        if (view != null) loadDetail()
    }

    private fun loadDetail() {
        if (loading || view == null) return
        if (!sameOwner()) {
            showError(R.string.waste_session_expired)
            return
        }
        val state = flowState ?: return
        val quantities = state.quantities
        // Both the plate and the quantities are required to build the summary.
        if (state.licensePlate == null || quantities == null) {
            showError(R.string.waste_summary_invalid)
            return
        }
        // With waste types passed in, the items are computed locally and no request is made; the
        // server submission check and publishing are skipped on this path.
        wasteTypes?.let { currentTypes ->
            val currentItems = WasteSummary.items(quantities, currentTypes)
            if (currentItems.isNullOrEmpty()) {
                showError(R.string.waste_summary_invalid)
            } else {
                items = currentItems
                render()
                if (openQrWhenResumed) openQr()
            }
            return
        }
        loading = true
        // The generation captured here is compared when the response arrives.
        val generation = ++loadGeneration
        w.showLoading()
        WasteRepository.yardDetail(state.detailRequestId(), state.organizationId)
            .observeOnceWhenFinished(viewLifecycleOwner) { resource ->
                if (resource.status == Status.LOADING) return@observeOnceWhenFinished
                // Ignore results of loads superseded by a newer request
                if (generation != loadGeneration) return@observeOnceWhenFinished
                loading = false
                w.hideLoading()
                if (!sameOwner()) {
                    showError(R.string.waste_session_expired)
                    return@observeOnceWhenFinished
                }
                val response = resource.data
                val detail = response?.body
                val collectionYard = detail?.collectionYard
                // Success needs a collection yard in the body; any other outcome shows a retryable
                // error.
                if (resource.status == Status.SUCCESS && collectionYard != null) {
                    // Only an explicit false denies access; a missing flag lets the summary
                    // through.
                    if (detail?.accessAllowed == false) {
                        showError(R.string.waste_access_denied)
                        return@observeOnceWhenFinished
                    }
                    val resultItems = WasteSummary.items(quantities, collectionYard.wasteTypes.orEmpty())
                    if (resultItems.isNullOrEmpty()) {
                        showError(R.string.waste_summary_invalid)
                    } else {
                        val submission = detail?.wasteSubmission
                        // A state confirmed by a submit in this instance takes precedence.
                        // Otherwise canEdit is cleared when the server submission is not editable:
                        // true with false gives false, and a missing submission keeps true.
                        val confirmedState = submissionModel.getConfirmed() ?: state.copy(
                            canEdit = state.canEdit && submission?.canEdit != false
                        )
                        flowState = confirmedState
                        // A read-only server submission that differs from the local selection is
                        // published, now with canEdit false, so earlier screens see it, and the
                        // summary is replaced by a read-only notice.
                        if (submission?.canEdit == false &&
                            !WasteSubmissions.matches(state, submission)
                        ) {
                            publishFlowState()
                            showError(R.string.waste_selection_readonly)
                            return@observeOnceWhenFinished
                        }
                        val storedNotice = WasteSubmissionPrefs.read(
                            state.ownerId,
                            state.yardId,
                            state.organizationId
                        )
                        // A locally stored notice also confirms the flow when it names the same
                        // submission id with the same quantities and plate.
                        confirmed = confirmed || (
                            storedNotice != null &&
                                storedNotice.submission.id == submission?.id &&
                                storedNotice.state.quantities == state.quantities &&
                                storedNotice.state.licensePlate == state.licensePlate
                        )
                        // When the server submission matches the local selection, the state is
                        // rebuilt from it and stored with the submission for later visits.
                        if (WasteSubmissions.matches(state, submission)) {
                            confirmed = true
                            flowState = WasteSubmissions.restore(
                                state.ownerId,
                                state.yardId,
                                submission!!,
                                state.detailId,
                                state.organizationId
                            )?.also { WasteSubmissionPrefs.save(it, submission) }
                        }
                        // Parent screens receive the resolved state before the summary is drawn.
                        publishFlowState()
                        items = resultItems
                        render()
                        if (openQrWhenResumed) openQr()
                    }
                } else {
                    showError(R.string.waste_detail_error, retry = true)
                }
            }
    }

    private fun render() {
        if (!sameOwner()) {
            showError(R.string.waste_session_expired)
            return
        }
        // Widgets are added top to bottom: an optional read-only notice, the vehicle card, the
        // waste card, an optional organization notice and the action button.
        val currentState = flowState ?: return
        val adapter = w.adapter ?: return
        val widgetModel = MyDynamicWidgetListModel()
        if (!currentState.canEdit) {
            widgetModel.add(WasteInfoWidget(R.string.waste_selection_readonly).apply {
                paddingTopPx = 24.getDp()
            })
        }
        // The vehicle card holds one item with an empty second value; both cards lock while a
        // submission runs.
        widgetModel.add(WasteSummaryCardWidget(
            titleRes = R.string.waste_summary_vehicle,
            iconRes = R.drawable.icon_auto_00,
            items = listOf(WasteSummary.Item(vehicleLabel(currentState.licensePlate), "")),
            editable = currentState.canEdit && !submitting
        ) { editVehicle() }.apply {
            paddingTopPx = 24.getDp()
            paddingBottomPx = 24.getDp()
        })
        widgetModel.add(WasteSummaryCardWidget(
            titleRes = R.string.waste_summary_list,
            iconRes = R.drawable.ic_waste_recycle,
            items = items.orEmpty(),
            editable = currentState.canEdit && !submitting
        ) { editWaste() })
        // The organization notice appears only for a non-blank organizationId.
        if (!currentState.organizationId.isNullOrBlank()) {
            widgetModel.add(WasteNoticeWidget(R.string.waste_summary_organization).apply {
                paddingTopPx = 24.getDp()
            })
        }
        widgetModel.add(WasteSummaryActionWidget(busy = submitting) { generateQr() }.apply {
            paddingTopPx = 32.getDp()
            paddingBottomPx = 24.getDp()
        })
        adapter.updateData(widgetModel)
    }

    private fun vehicleLabel(plate: String?): String = when {
        !plate.isNullOrBlank() -> getString(R.string.waste_summary_rz, plate)
        else -> getString(R.string.waste_vehicle_none)
    }

    /**
     * Besides owner and busy checks, no navigation starts once the parent manager's state is
     * saved.
     */
    private fun canEditNow(): Boolean = sameOwner() &&
            !loading &&
            !submitting &&
            flowState?.canEdit == true &&
            !parentFragmentManager.isStateSaved

    private fun editVehicle() {
        if (!canEditNow()) return
        val currentState = flowState ?: return
        // The edit screen gets this instance's result key, and its confirmed state comes back
        // through the listener set in onCreate.
        navigator?.navigate(WasteVehicleFragment.newInstance(
            state = currentState,
            resultKey = editResultKey,
            returnOnConfirm = true,
            wasteTypes = wasteTypes
        ))
    }

    private fun editWaste() {
        if (!canEditNow()) return
        val currentState = flowState ?: return
        // Same hand-off as editVehicle, but to the waste selection screen.
        navigator?.navigate(WasteSelectionFragment.newInstance(
            state = currentState,
            resultKey = editResultKey,
            returnOnConfirm = true,
            wasteTypes = wasteTypes
        ))
    }

    private fun generateQr() {
        if (loading || submitting || !sameOwner()) return
        // The QR needs loaded items. Confirmed flows open the sheet directly, and others submit
        // first, with the observer opening the QR on success.
        if (items.isNullOrEmpty()) return
        val currentState = flowState ?: return
        if (confirmed) {
            openQrWhenResumed = true
            openQr()
        } else {
            submissionModel.submit(currentState)
        }
    }

    private fun openQr() {
        // When any check fails, the request stays pending in openQrWhenResumed.
        if (!isResumed || items == null || childFragmentManager.isStateSaved || !sameOwner()) return
        openQrWhenResumed = false
        // The flag is cleared before the tag lookup, so an already shown sheet ends the request
        // without adding a second sheet.
        if (childFragmentManager.findFragmentByTag(QrCodeBottomSheetFragment.TAG) != null) return
        // sameOwner returning true above implies flowState is non-null here.
        val currentState = flowState!!
        val ownerId = currentState.ownerId
        // The card comes from the stored cards; with no usable card a notice is shown and nothing
        // opens.
        val card = WasteCards.dumpCard(CityguidePrefs.cards)
        if (card == null) {
            showMessage(R.string.waste_qr_no_card)
            return
        }
        QrCodeBottomSheetFragment.show(
            childFragmentManager = childFragmentManager,
            totpSecret = card.totpSecret,
            cardNumber = card.number,
            qrCodeScheme = card.qrCodeScheme!!,
            title = getString(R.string.waste_qr_sheet_title),
            text = getString(R.string.waste_qr_sheet_text),
            resultKey = QR_RESULT,
            warningText = getString(R.string.waste_qr_danger)
                .takeIf { items.orEmpty().any { item -> item.dangerous } },
            ownerId = ownerId,
            organizationId = currentState.organizationId
        )
    }

    private fun returnToYard() {
        // The pop is skipped once the parent manager's state is saved.
        if (!parentFragmentManager.isStateSaved) {
            parentFragmentManager.popBackStack()
        }
    }

    private fun publishFlowState() {
        val currentState = flowState ?: return
        if (!sameOwner()) return
        // The state goes to both result keys from the arguments; nulls are dropped and a key given
        // twice receives it once.
        val extra = Bundle().apply { putParcelable(ARG_STATE, currentState) }
        listOf(
            arguments?.getString(ARG_SELECTION_STATE_RESULT_KEY),
            arguments?.getString(ARG_STATE_RESULT_KEY)
        ).filterNotNull().distinct().forEach { key ->
            parentFragmentManager.setFragmentResult(key, extra)
        }
    }

    private fun showMessage(message: Int) {
        // No dialog is built when the fragment is detached.
        if (!isAdded) return
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.waste_notice_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun showError(message: Int, retry: Boolean = false) {
        // Clearing items makes the next showData reload, and an owner change also drops the state
        // so it is neither saved nor reused.
        items = null
        if (!sameOwner()) flowState = null
        val adapter = w.adapter ?: return
        val widgetModel = MyDynamicWidgetListModel()
        widgetModel.add(WasteInfoWidget(message).apply { paddingTopPx = 24.getDp() })
        // The retry card reruns loadDetail, which repeats its owner and validity checks.
        if (retry) {
            widgetModel.add(CardContentWidget().apply {
                title = getString(R.string.waste_retry)
                first = true
                last = true
                setOnClickListener { loadDetail() }
            })
        }
        adapter.updateData(widgetModel)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val owned = sameOwner()
        // A state whose owner no longer matches is saved as null, and onCreate then restores null
        // rather than the arguments.
        outState.putParcelable(ARG_STATE, if (owned) flowState else null)
        outState.putBoolean(STATE_CONFIRMED, confirmed)
        outState.putBoolean(STATE_OPEN_QR, openQrWhenResumed)
        outState.putBoolean(STATE_RETURN_TO_YARD_AFTER_QR, returnToYardAfterQr)
        outState.putString(STATE_EDIT_RESULT_KEY, editResultKey)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // This keeps a request started for the old view from blocking loadDetail once a new view
        // exists.
        loading = false
        super.onDestroyView()
    }

    companion object {
        private const val QR_RESULT = "waste_summary_qr_result"
        private const val STATE_EDIT_RESULT_KEY = "edit_result_key"
        private const val STATE_OPEN_QR = "open_qr"
        private const val STATE_RETURN_TO_YARD_AFTER_QR = "return_to_yard_after_qr"
        private const val STATE_CONFIRMED = "confirmed"
        private const val ARG_STATE = "waste_flow_state"
        private const val ARG_CONFIRMED = "waste_confirmed"
        private const val ARG_WASTE_TYPES = "waste_types"
        private const val ARG_OPEN_QR_ON_START = "waste_open_qr_on_start"
        private const val ARG_RETURN_TO_YARD_AFTER_QR = "waste_return_to_yard_after_qr"
        private const val ARG_STATE_RESULT_KEY = "waste_summary_state_result_key"
        private const val ARG_SELECTION_STATE_RESULT_KEY = "waste_selection_state_result_key"

        fun newInstance(
            state: WasteFlowState,
            selectionResultKey: String? = null,
            summaryResultKey: String? = null,
            openQrOnStart: Boolean = false,
            returnToYardAfterQr: Boolean = true,
            confirmed: Boolean = false,
            wasteTypes: List<WasteType>? = null
        ): WasteSummaryFragment {
            return WasteSummaryFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_STATE, state)
                    // Waste types are copied into an ArrayList for the bundle; null stays null,
                    // and onCreate ignores an empty list.
                    putParcelableArrayList(ARG_WASTE_TYPES, wasteTypes?.let(::ArrayList))
                    putString(ARG_SELECTION_STATE_RESULT_KEY, selectionResultKey)
                    putString(ARG_STATE_RESULT_KEY, summaryResultKey)
                    putBoolean(ARG_OPEN_QR_ON_START, openQrOnStart)
                    putBoolean(ARG_RETURN_TO_YARD_AFTER_QR, returnToYardAfterQr)
                    // This flag is read only on first creation; saved state overrides it
                    // afterwards.
                    putBoolean(ARG_CONFIRMED, confirmed)
                }
            }
        }
    }
}
