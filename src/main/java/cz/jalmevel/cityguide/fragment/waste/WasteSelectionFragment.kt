/*
 * Lets the user enter quantities for each waste type at one collection yard, then either submits
 * or returns the edited flow state, or moves on to the vehicle step. The flow state comes from
 * saved state or arguments. Waste types come from the arguments or from a yard detail request, and
 * applyTypes turns them into a WasteSelection that render draws as one widget per type. The
 * selection and flowState fields are shared by every step. Each step first checks sameOwner, and
 * showError clears the selection so that the next showData loads again.
 */
package cz.jalmevel.cityguide.fragment.waste

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.activity.OnBackPressedCallback
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.fragment.cards.CardContentWidget
import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.model.WasteType
import cz.jalmevel.cityguide.model.WasteYard
import cz.jalmevel.cityguide.repository.WasteRepository
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.utils.WasteAccess
import cz.jalmevel.cityguide.utils.WasteSelection
import cz.jalmevel.cityguide.utils.WasteSubmissions
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.cityguide.widget.WasteInfoWidget
import cz.jalmevel.cityguide.widget.WasteTypeWidget
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import java.util.UUID

/**
 * Holds the quantity entry step of the waste flow and talks to the vehicle step through fragment
 * results keyed by the stored result keys.
 */
class WasteSelectionFragment : BaseDynamicWidgetFragmentV2(false) {

    private lateinit var submissionModel: WasteSubmissionViewModel
    /**
     * Null until types are applied, and reset to null by showError; showData uses this to choose
     * between loading and re-rendering.
     */
    private var selection: WasteSelection? = null
    private var yard: WasteYard? = null
    private var flowState: WasteFlowState? = null
    /**
     * The type being edited and its typed text from saved state; applyTypes applies them once and
     * then clears them.
     */
    private var restoredEditor: String? = null
    private var restoredInput: String? = null
    /**
     * Set while a yard detail request is in flight, so that loadDetail does not start a second
     * one.
     */
    private var loading = false
    private var submitting = false
    private var panel: View? = null
    private var button: MaterialButton? = null
    /**
     * Kept across recreation, so the listener registered in onCreate still matches the key the
     * vehicle screen was given.
     */
    private var vehicleResultKey = ""
    private var summaryResultKey = ""
    private var returnToYardAfterQr = true
    private var returnOnConfirm = false
    /**
     * Types handed over in the arguments; an empty list is stored as null, so the detail is loaded
     * instead.
     */
    private var wasteTypes: List<WasteType>? = null
    /**
     * Empty when there is no flow state; sameOwner is false in that case anyway.
     */
    private val yardId: String
        get() = flowState?.yardId.orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.waste_selection_title)
        // Decides whether confirming saves and pops this screen, or pushes the vehicle screen.
        returnOnConfirm = arguments
            ?.getBoolean(ARG_RETURN_ON_CONFIRM, false)
            ?: false
        // Types handed over by the caller are used instead of loading the yard detail
        wasteTypes = arguments?.getParcelableArrayList<WasteType>(ARG_WASTE_TYPES)?.takeIf { it.isNotEmpty() }
        submissionModel = ViewModelProvider(this)[WasteSubmissionViewModel::class.java]
        // Back navigation is blocked while a submission is in progress
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // While a submission runs, the press is consumed and nothing happens.
                    if (submitting) return
                    // The callback is disabled for one dispatch so the press reaches the next
                    // handler, then enabled again so later presses are checked too.
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            })
        // Saved state wins over the arguments, so edits made before recreation are kept.
        flowState = if (savedInstanceState != null) {
            savedInstanceState.getParcelable(STATE_FLOW)
        } else {
            arguments?.getParcelable(STATE_FLOW)
        }
        restoredEditor = savedInstanceState?.getString(STATE_EDITOR)
        restoredInput = savedInstanceState?.getString(STATE_INPUT)
        // The order is saved value, then argument, then a new random key, so a key given by the
        // caller or an earlier instance is reused.
        vehicleResultKey = savedInstanceState?.getString(STATE_VEHICLE_RESULT_KEY)
            ?: arguments?.getString(ARG_VEHICLE_RESULT_KEY)
            ?: "waste_vehicle_${UUID.randomUUID()}"
        summaryResultKey = savedInstanceState?.getString(STATE_SUMMARY_RESULT_KEY)
            ?: arguments?.getString(ARG_SUMMARY_RESULT_KEY)
            ?: "waste_summary_${UUID.randomUUID()}"
        // containsKey is needed because getBoolean would return false for a missing key, while the
        // default here is true.
        returnToYardAfterQr = if (savedInstanceState?.containsKey(STATE_RETURN_TO_YARD_AFTER_QR) == true) {
            savedInstanceState.getBoolean(STATE_RETURN_TO_YARD_AFTER_QR)
        } else {
            arguments?.getBoolean(ARG_RETURN_TO_YARD_AFTER_QR, true) ?: true
        }
        parentFragmentManager.setFragmentResultListener(
            vehicleResultKey,
            this
        ) { _, bundle ->
            val vehicleState = bundle.getParcelable<WasteFlowState>(STATE_FLOW)
            // Results for another owner or another yard are ignored.
            if (vehicleState == null || !vehicleState.belongsTo(WasteAccess.currentOwner(), yardId)) {
                return@setFragmentResultListener
            }
            flowState = vehicleState
            // Keeps the current types and takes the vehicle step's quantities, unless they are
            // null. Without a selection, only flowState changes, and the next load starts from it.
            selection?.let { current ->
                selection = WasteSelection(
                    current.types,
                    vehicleState.quantities ?: current.quantities,
                    vehicleState.canEdit
                )
            }
            // When not resumed, onResume calls showData, which draws the updated state.
            if (isResumed) render()
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.apply {
            showToolbar(0, sectionTitle, !submitting, 0, false, null)
            handleBottomNavigation(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first callback receives whether a submission is active; it mirrors that into the
        // submitting flag, the toolbar and the button.
        observeWasteSubmission(
            submissionModel,
            { active ->
                submitting = active
                (activity as? MainActivity)?.showToolbar(0, sectionTitle, !active, 0, false, null)
                updateButton()
            },
            ::returnEditedState
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The button panel is only added to a CoordinatorLayout root; otherwise button stays null
        // and updateButton changes nothing.
        val root = w.rootView as? CoordinatorLayout ?: return
        panel = LayoutInflater.from(context)
            .inflate(R.layout.layout_saving_button, root, false)
        button = panel?.findViewById<MaterialButton>(R.id.savingButton)?.apply {
            layoutParams.height = getDp(56)
            cornerRadius = getDp(12)
            setOnClickListener { confirmSelection() }
        }
        // Keep the list content scrollable above the floating button panel
        panel?.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            w.recyclerView?.let { list ->
                if (list.clipToPadding) {
                    list.clipToPadding = false
                }
                if (list.paddingBottom != v.height) {
                    list.setPadding(
                        list.paddingLeft,
                        list.paddingTop,
                        list.paddingRight,
                        v.height
                    )
                }
            }
        }
        root.addView(panel)
        updateButton()
    }

    override fun showData() {
        // An existing selection is re-rendered, so in-memory edits survive a return to this
        // screen.
        if (selection == null) loadDetail() else render()
    }

    override fun onResume() {
        super.onResume()
        // The owner is checked again on every resume, because it can change while the screen is in
        // the background.
        if (!sameOwner()) {
            showError(R.string.waste_session_expired, false)
        } else {
            showData()
        }
    }

    /**
     * False when flowState is null or belongs to a different owner or yard.
     */
    private fun sameOwner(): Boolean =
        flowState?.belongsTo(WasteAccess.currentOwner(), yardId) == true

    private fun loadDetail() {
        // Skips the call while a request runs or when there is no view to draw into.
        if (loading || view == null) return
        if (!sameOwner()) {
            showError(R.string.waste_session_expired, false)
            return
        }
        // Handed-over types skip the network request completely.
        wasteTypes?.let { types ->
            applyTypes(types, WasteSubmissions.SelectionState(requireNotNull(flowState), true))
            return
        }
        loading = true
        updateButton()
        w.showLoading()
        val requested = requireNotNull(flowState)
        observeOnceWhenFinished(
            WasteRepository.yardDetail(
                requested.detailRequestId(),
                requested.organizationId
            ),
            viewLifecycleOwner
        ) { response ->
            if (response.status == Status.LOADING) return@observeOnceWhenFinished
            loading = false
            w.hideLoading()
            // Checked again because the owner may have changed while the request was running.
            if (!sameOwner()) {
                showError(R.string.waste_session_expired, false)
                return@observeOnceWhenFinished
            }
            val body = response.data?.body
            val received = body?.collectionYard
            // Request failures offer a retry; a denied access below does not.
            if (response.status != Status.SUCCESS || received == null) {
                showError(R.string.waste_detail_error, true)
                return@observeOnceWhenFinished
            }
            if (!WasteAccess.canContinue(NiaPrefs.niaJWTTokenRes?.token, body?.accessAllowed, false)) {
                showError(R.string.waste_access_denied, false)
                return@observeOnceWhenFinished
            }
            yard = received
            // The restored state combines the current flow state with the submission returned by
            // the server.
            applyTypes(
                received.wasteTypes.orEmpty(),
                WasteSubmissions.selectionState(requireNotNull(flowState), body?.wasteSubmission)
            )
        }
    }

    private fun applyTypes(
        types: List<WasteType>,
        restored: WasteSubmissions.SelectionState
    ) {
        // With no available types, the error is shown and the selection stays unset.
        if (WasteSelection.availableTypes(types).isEmpty()) {
            showError(R.string.waste_types_empty, false)
            return
        }
        selection = WasteSelection(
            types,
            restored.state.quantities.orEmpty(),
            restored.state.canEdit
        )
        // Keeps flowState quantities equal to the selection, so saved state and results carry the
        // same numbers.
        flowState = restored.state.copy(quantities = selection?.quantities)
        // A saved editor only applies when the restored state kept the current one; otherwise it
        // could point at stale input.
        if (restoredEditor != null && !restored.keptCurrent) restoredEditor = null
        restoredEditor?.let { editor ->
            selection?.edit(editor)
            restoredInput?.let { input -> selection?.updateInput(input) }
        }
        // Read before the restored fields are cleared, so render can focus the widget of the type
        // being edited.
        val focused = selection?.editingId
        restoredEditor = null
        restoredInput = null
        render(focused)
    }

    /**
     * Rebuilds the whole list from the selection each time; focusId marks which type widget gets
     * focus.
     */
    private fun render(focusId: String? = null) {
        val current = selection ?: return
        if (!sameOwner()) {
            showError(R.string.waste_session_expired, false)
            return
        }
        val models = MyDynamicWidgetListModel()
        models.add(
            W.baseTextWidget(getString(R.string.waste_selection_instruction)).apply {
                setTextColor(getETColor(requireContext(), R.color.primaryEtColor))
                setPaddingTopPx(getDp(24))
                setPaddingBottomPx(getDp(24))
            }
        )
        // In read-only mode a note is shown above the types.
        if (!current.canEdit) {
            models.add(WasteInfoWidget(R.string.waste_selection_readonly).apply { setPaddingBottomPx(getDp(16)) })
        }
        // Types without an id are skipped, because every callback is keyed by that id.
        current.types.forEach { type ->
            val typeId = type.id ?: return@forEach
            // Text changes only refresh the button and not the list, so the field being typed in
            // is not rebuilt. Edit, remove and finish re-render.
            models.add(
                WasteTypeWidget(
                    type,
                    current,
                    { if (sameOwner()) { current.edit(typeId); render(typeId) } },
                    { if (sameOwner()) { current.remove(typeId); hideKeyboard(); render() } },
                    { value -> if (sameOwner()) { current.updateInput(value); updateButton() } },
                    { current.finishEditing(); hideKeyboard(); render() },
                    typeId == focusId
                ).apply { setPaddingBottomPx(getDp(12)) }
            )
        }
        w.adapter?.updateData(models)
        updateButton()
    }

    /**
     * Null when the owner no longer matches, so nothing from a foreign session is saved or
     * returned.
     */
    private fun currentFlowState(): WasteFlowState? =
        if (sameOwner()) flowState?.copy(
            quantities = selection?.quantities ?: flowState?.quantities
        ) else null

    private fun updateButton() {
        val current = selection
        // The button is enabled only when idle, for the same owner, and when the selection says it
        // can be confirmed.
        val enabled = !loading && !submitting && sameOwner() && current?.canConfirm() == true
        val label = getString(
            when {
                submitting -> R.string.waste_submission_saving
                returnOnConfirm -> R.string.waste_submission_save
                else -> R.string.waste_selection_confirm
            }
        )
        button?.apply {
            text = label
            isEnabled = enabled
            isClickable = enabled
            alpha = if (enabled) 1f else 0.45f
        }
        // An unconfirmable selection is described as needing input instead of by the button label.
        button?.contentDescription =
            if (current?.canConfirm() == false) getString(R.string.waste_selection_required) else label
    }

    private fun confirmSelection() {
        val current = selection ?: return
        // The guards are repeated here because a click can arrive before the button state is
        // refreshed.
        if (loading || submitting || !sameOwner() || !current.canConfirm()) return
        // Any open edit is ended before the quantities are read.
        current.finishEditing()
        val result = currentFlowState() ?: return
        flowState = result
        hideKeyboard()
        if (returnOnConfirm) {
            // Editable states go through the submission model; read-only ones are returned as they
            // are.
            if (result.canEdit) {
                submissionModel.submit(result)
            } else {
                returnEditedState(result)
            }
            return
        }
        // A fresh summary key is made on each confirmation and kept in saved state.
        summaryResultKey = "waste_summary_${UUID.randomUUID()}"
        val backStackCount = parentFragmentManager.backStackEntryCount
        // The id of the top back stack entry, or -1 when the stack is empty, is passed on as the
        // wizard entry id.
        val entryId = if (backStackCount > 0) {
            parentFragmentManager.getBackStackEntryAt(backStackCount - 1).id
        } else {
            -1
        }
        pushWasteScreen(
            WasteVehicleFragment.newInstance(
                state = result,
                resultKey = vehicleResultKey,
                summaryResultKey = summaryResultKey,
                returnToYardAfterQr = returnToYardAfterQr,
                wasteTypes = wasteTypes ?: yard?.wasteTypes,
                wizardEntryId = entryId,
                detailResultKey = arguments?.getString(ARG_RESULT_KEY)
            )
        )
    }

    /**
     * Does nothing after state is saved, because popBackStack would throw then. The result is only
     * sent when the caller gave a result key.
     */
    fun returnEditedState(saved: WasteFlowState) {
        if (!sameOwner() || parentFragmentManager.isStateSaved) return
        flowState = saved
        arguments?.getString(ARG_RESULT_KEY)?.let { key ->
            parentFragmentManager.setFragmentResult(
                key,
                bundleOf(STATE_FLOW to saved)
            )
        }
        parentFragmentManager.popBackStack()
    }

    private fun showError(messageId: Int, withRetry: Boolean) {
        // The flow state is captured before the selection is cleared, otherwise the entered
        // quantities would be lost. It becomes null when the owner differs.
        flowState = currentFlowState()
        selection = null
        yard = null
        hideKeyboard()
        // Without an adapter, only the button is updated.
        w.adapter?.let { adapter ->
            val models = MyDynamicWidgetListModel()
            models.add(WasteInfoWidget(messageId).apply { setPaddingTopPx(getDp(24)) })
            if (withRetry) {
                models.add(
                    CardContentWidget().apply {
                        setTitle(getString(R.string.waste_retry))
                        setFirst(true)
                        setLast(true)
                        // Retry goes through loadDetail again, including its owner check.
                        setOnClickListener { loadDetail() }
                    }
                )
            }
            adapter.updateData(models)
        }
        // The selection is now null, so the button ends up disabled.
        updateButton()
    }

    private fun hideKeyboard() {
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view?.windowToken, 0)
        view?.clearFocus()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null flow state here makes onCreate restore null, and the next resume shows the
        // session expired message.
        outState.putParcelable(STATE_FLOW, currentFlowState())
        outState.putString(STATE_EDITOR, selection?.editingId)
        outState.putString(STATE_INPUT, selection?.input)
        outState.putString(STATE_VEHICLE_RESULT_KEY, vehicleResultKey)
        outState.putString(STATE_SUMMARY_RESULT_KEY, summaryResultKey)
        outState.putBoolean(STATE_RETURN_TO_YARD_AFTER_QR, returnToYardAfterQr)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        hideKeyboard()
        (panel?.parent as? ViewGroup)?.removeView(panel)
        panel = null
        button = null
        // Cleared so a request left pending on the old view does not keep loadDetail blocked for
        // the next view.
        loading = false
        super.onDestroyView()
    }

    companion object {
        private const val ARG_RESULT_KEY = "waste_selection_result_key"
        private const val ARG_VEHICLE_RESULT_KEY = "waste_vehicle_result_key"
        private const val ARG_SUMMARY_RESULT_KEY = "waste_summary_result_key"
        private const val ARG_RETURN_TO_YARD_AFTER_QR = "waste_return_to_yard_after_qr"
        private const val ARG_RETURN_ON_CONFIRM = "waste_return_on_confirm"
        private const val ARG_WASTE_TYPES = "waste_types"
        /**
         * Used as the argument key, the saved state key and the result bundle key, both here and
         * in the vehicle step's result.
         */
        const val STATE_FLOW = "waste_flow_state"
        private const val STATE_SUMMARY_RESULT_KEY = "waste_summary_result_key_state"
        private const val STATE_RETURN_TO_YARD_AFTER_QR = "waste_return_to_yard_after_qr_state"
        private const val STATE_EDITOR = "waste_selection_editor"
        private const val STATE_INPUT = "waste_selection_input"
        private const val STATE_VEHICLE_RESULT_KEY = "waste_vehicle_result_key"

        /**
         * The types are copied into an ArrayList for the bundle; an empty list is treated like
         * null when it is read back.
         */
        fun newInstance(
            state: WasteFlowState,
            resultKey: String,
            vehicleResultKey: String? = null,
            summaryResultKey: String? = null,
            returnToYardAfterQr: Boolean = true,
            returnOnConfirm: Boolean = false,
            wasteTypes: List<WasteType>? = null
        ): WasteSelectionFragment =
            WasteSelectionFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(STATE_FLOW, state)
                    putParcelableArrayList(ARG_WASTE_TYPES, wasteTypes?.let { ArrayList(it) })
                    putString(ARG_RESULT_KEY, resultKey)
                    putString(ARG_VEHICLE_RESULT_KEY, vehicleResultKey)
                    putString(ARG_SUMMARY_RESULT_KEY, summaryResultKey)
                    putBoolean(ARG_RETURN_TO_YARD_AFTER_QR, returnToYardAfterQr)
                    putBoolean(ARG_RETURN_ON_CONFIRM, returnOnConfirm)
                }
            }
    }
}
