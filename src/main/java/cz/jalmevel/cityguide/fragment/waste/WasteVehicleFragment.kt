package cz.jalmevel.cityguide.fragment.waste

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.activity.OnBackPressedCallback
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.button.MaterialButton

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.model.WasteType
import cz.jalmevel.cityguide.utils.WasteAccess
import cz.jalmevel.cityguide.utils.WasteVehiclePrefs
import cz.jalmevel.cityguide.utils.WasteVehicles
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.cityguide.widget.WasteInfoWidget
import cz.jalmevel.cityguide.widget.WasteVehicleInputWidget
import cz.jalmevel.cityguide.widget.WasteVehicleWidget
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getSp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

import java.util.UUID

/**
 * Manages the saved vehicle list of the waste flow and returns the
 * selection through the result key.
 */
class WasteVehicleFragment : BaseDynamicWidgetFragmentV2(autosetSectionTitle = false) {

    /**
     * Current flow state. Publishing and confirming copy the selected plate into it, and showData
     * sets it to null once its owner no longer matches the current owner.
     */
    private var flowState: WasteFlowState? = null
    /**
     * Plate list and selection built by restoreVehicles. It is null until a state for the current
     * owner has been restored, and showData resets it to null when ownership stops matching.
     */
    private var vehicles: WasteVehicles? = null
    /**
     * Text typed into the plate input. It is kept across recreation only when the owner still
     * matches.
     */
    private var input = ""
    /**
     * Error message from the last add attempt. It is non-null only after an EMPTY or DUPLICATE
     * result.
     */
    private var inputError: String? = null
    /**
     * Mirrors the submission model's progress flag. While it is true, back presses are swallowed,
     * the toolbar back arrow is hidden and the button is disabled.
     */
    private var submitting = false
    /**
     * When true, selection changes are not sent to the caller until confirmation, and confirming
     * pops back instead of opening the summary screen.
     */
    private var returnOnConfirm = false
    private lateinit var submissionModel: WasteSubmissionViewModel
    /**
     * Floating button panel created in onActivityCreated and detached and cleared in
     * onDestroyView.
     */
    private var panel: View? = null
    private var button: MaterialButton? = null
    /**
     * Read from saved state first, then arguments, else a fresh random key, so the summary screen
     * and this fragment's listener keep using the same key after recreation.
     */
    private lateinit var summaryResultKey: String
    private var returnToYardAfterQr = true

    /**
     * The order matters here: arguments and saved values are read first, the summary listener is
     * then registered, and vehicles are restored last from the chosen flow state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.waste_vehicle_title)
        returnOnConfirm = arguments?.getBoolean(ARG_RETURN_ON_CONFIRM, false) == true
        submissionModel = ViewModelProvider(this)[WasteSubmissionViewModel::class.java]
        // The callback is tied to this fragment's lifecycle, so it is removed together with the
        // fragment.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (submitting) return
                    // Disabling the callback before dispatching lets the press reach the next
                    // handler instead of re-entering this one. Re-enabling it afterwards keeps
                    // guarding later presses.
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            },
        )
        // Saved state takes priority over arguments so a selection made before recreation
        // survives. The saved value is null when the owner did not match at save time.
        flowState = if (savedInstanceState != null) {
            savedInstanceState.getParcelable<WasteFlowState>(STATE_FLOW)
        } else {
            arguments?.getParcelable<WasteFlowState>(ARG_FLOW)
        }
        input = savedInstanceState?.getString(STATE_INPUT).orEmpty()
        summaryResultKey = savedInstanceState?.getString(STATE_SUMMARY_RESULT_KEY)
            ?: arguments?.getString(ARG_SUMMARY_RESULT_KEY)
            ?: "waste_summary_${UUID.randomUUID()}"
        // containsKey separates a missing entry from a stored false, because getBoolean would
        // otherwise default to false instead of the intended true.
        returnToYardAfterQr = if (savedInstanceState?.containsKey(
                STATE_RETURN_TO_YARD_AFTER_QR,
            ) == true
        ) {
            savedInstanceState.getBoolean(STATE_RETURN_TO_YARD_AFTER_QR)
        } else {
            arguments?.getBoolean(ARG_RETURN_TO_YARD_AFTER_QR, true) ?: true
        }
        // The summary screen can send back an updated flow under summaryResultKey. It is applied
        // only if it belongs to the current owner and to this flow's yard id, which is empty when
        // flowState is null.
        parentFragmentManager.setFragmentResultListener(
            summaryResultKey,
            this,
        ) { _, bundle ->
            val updated = bundle.getParcelable(ARG_FLOW) as? WasteFlowState
            val yardId = flowState?.yardId.orEmpty()
            if (
                updated?.belongsTo(
                    WasteAccess.currentOwner(),
                    yardId,
                ) == true
            ) {
                restoreVehicles(updated)
                publish()
                // When the fragment is not resumed, the redraw is left to onResume.
                if (isResumed) showData()
            }
        }
        // Vehicles are restored only for a matching owner. Otherwise they stay null and showData
        // reports the session as expired.
        flowState?.takeIf { sameOwner() }?.let(::restoreVehicles)
    }

    /**
     * Merges the owner's saved plates with the plate from the flow. A normalized plate that is
     * non-empty and missing from the list is appended, but it is persisted only when the flow can
     * edit. The normalized plate, which may be null, is passed as the initial selection.
     */
    private fun restoreVehicles(state: WasteFlowState) {
        flowState = state
        var plates = WasteVehiclePrefs.read(state.ownerId).toMutableList()
        val scanned = state.licensePlate?.let { WasteVehicles.normalize(it) }
        if (!scanned.isNullOrEmpty() && scanned !in plates) {
            plates.add(scanned)
            if (state.canEdit) {
                WasteVehiclePrefs.save(state.ownerId, plates)
            }
        }
        vehicles = WasteVehicles(
            plates = plates,
            selected = scanned,
            canEdit = state.canEdit,
        )
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.apply {
            // The toolbar back arrow is hidden while a submission is running, and bottom
            // navigation is hidden for the whole screen.
            showToolbar(title = sectionTitle, showBack = !submitting)
            handleBottomNavigation(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The submitting callback keeps the flag, the toolbar and the button in step. The model's
        // saved result is routed to onSaved.
        observeWasteSubmission(
            model = submissionModel,
            onSubmitting = {
                submitting = it
                (activity as? MainActivity)?.showToolbar(
                    title = sectionTitle,
                    showBack = !it,
                )
                updateButton()
            },
            onSaved = ::onSaved,
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // If the root view is not a CoordinatorLayout, nothing is created, and no button exists to
        // confirm with.
        val root = w.rootView as? CoordinatorLayout ?: return
        // The panel is inflated unattached so its listener and button can be set up before it is
        // added to the root explicitly.
        panel = LayoutInflater.from(context).inflate(
            R.layout.layout_saving_button,
            root,
            false,
        )
        button = panel?.findViewById<MaterialButton>(R.id.savingButton)?.apply {
            layoutParams.height = getDp(56)
            cornerRadius = getDp(12)
            setOnClickListener { confirmVehicle() }
        }
        panel?.addOnLayoutChangeListener { panelView, _, _, _, _, _, _, _, _ ->
            // Keep the list's last rows visible above the floating button panel.
            w.recyclerView?.apply {
                if (clipToPadding) {
                    clipToPadding = false
                }
                // Padding is set only when the height actually differs, which avoids repeated
                // layout requests from inside this layout listener.
                if (paddingBottom != panelView.height) {
                    setPadding(
                        paddingLeft,
                        paddingTop,
                        paddingRight,
                        panelView.height,
                    )
                }
            }
        }
        root.addView(panel)
        // Sets the initial text and enabled state before any data arrives.
        updateButton()
    }

    override fun onResume() {
        super.onResume()
        // Redrawing on every resume picks up owner changes and results that arrived while the
        // fragment was paused.
        showData()
    }

    /**
     * A null ownerId never counts as a match, even when the current owner is also null.
     */
    private fun sameOwner(): Boolean = flowState?.ownerId != null &&
        flowState?.ownerId == WasteAccess.currentOwner()

    /**
     * Rebuilds the whole widget list on each call. On an owner mismatch it clears vehicles and
     * flowState, so later publish, save and confirm calls return early until a matching state
     * arrives through the summary listener.
     */
    override fun showData() {
        val data = MyDynamicWidgetListModel()
        val owned = sameOwner()
        if (!owned) {
            vehicles = null
            flowState = null
            data.add(
                WasteInfoWidget(
                    messageRes = R.string.waste_session_expired,
                ).apply { setPaddingTopPx(getDp(24)) },
            )
        } else {
            // If vehicles is null while the owner matches, the list stays empty and only the
            // button is refreshed.
            vehicles?.let { state ->
                data.add(
                    W.baseTextWidget(getString(R.string.waste_vehicles_title)).apply {
                        setTextSize(getSp(28f))
                        setTypeface(android.graphics.Typeface.BOLD)
                        setAccessibilityIsHeader(true)
                        setPaddingTopPx(getDp(24))
                    },
                )
                data.add(
                    W.baseTextWidget(getString(R.string.waste_vehicles_instruction)).apply {
                        setPaddingBottomPx(getDp(24))
                    },
                )
                // The input row appears only for editable flows. Typing just stores the text
                // without redrawing, and the add action runs addVehicle.
                if (state.canEdit) {
                    data.add(
                        WasteVehicleInputWidget(
                            input = input,
                            error = inputError,
                            onValueChanged = { input = it },
                            onAdd = ::addVehicle,
                        ).apply { setPaddingBottomPx(getDp(24)) },
                    )
                } else {
                    data.add(
                        WasteInfoWidget(
                            messageRes = R.string.waste_selection_readonly,
                        ).apply { setPaddingBottomPx(getDp(16)) },
                    )
                }
                // An empty plate stands for the "no plate" choice.
                data.add(
                    WasteVehicleWidget(
                        plate = "",
                        selected = state.selected == "",
                        canEdit = state.canEdit,
                        onSelectVehicle = {
                            if (sameOwner()) {
                                // Each selection handler publishes and redraws the list, so the
                                // highlighted row and the button state follow the new choice.
                                state.selectNoPlate()
                                publish()
                                hideKeyboard()
                                showData()
                            }
                        },
                        onDeleteVehicle = {},
                        noPlate = true,
                    ).apply { setPaddingBottomPx(getDp(8)) },
                )
                // One row per saved plate. A row shows as selected when its plate equals the
                // current selection.
                state.plates.forEach { plate ->
                    data.add(
                        WasteVehicleWidget(
                            plate = plate,
                            selected = state.selected == plate,
                            canEdit = state.canEdit,
                            onSelectVehicle = {
                                if (sameOwner()) {
                                    state.select(plate)
                                    publish()
                                    hideKeyboard()
                                    showData()
                                }
                            },
                            onDeleteVehicle = {
                                if (sameOwner()) {
                                    // Deleting a plate persists the shortened list and publishes,
                                    // which copies the current selection back into flowState.
                                    state.remove(plate)
                                    saveVehicles()
                                    publish()
                                    showData()
                                }
                            },
                        ).apply { setPaddingBottomPx(getDp(8)) },
                    )
                }
            }
        }
        w.adapter?.updateData(data)
        updateButton()
    }

    /**
     * Adds the typed plate and maps the result to an error message. For example, an empty input
     * gives EMPTY, shows the empty message and keeps the text. ADDED clears the input, saves,
     * publishes and hides the keyboard. Any other result only clears the error.
     */
    private fun addVehicle() {
        if (!sameOwner()) return
        val state = vehicles ?: return
        val result = state.add(input)
        inputError = when (result) {
            WasteVehicles.AddResult.EMPTY -> getString(R.string.waste_vehicle_empty)
            WasteVehicles.AddResult.DUPLICATE -> getString(R.string.waste_vehicle_duplicate)
            else -> null
        }
        if (result == WasteVehicles.AddResult.ADDED) {
            input = ""
            saveVehicles()
            publish()
            hideKeyboard()
        }
        showData()
    }

    /**
     * Persists plates only for a matching owner and an editable flow. Read-only flows keep their
     * changes in memory only.
     */
    private fun saveVehicles() {
        val flow = flowState ?: return
        val state = vehicles ?: return
        if (sameOwner() && state.canEdit) {
            WasteVehiclePrefs.save(
                ownerId = flow.ownerId,
                plates = state.plates,
            )
        }
    }

    /**
     * For a matching owner, the current selection is always copied into flowState. With
     * returnOnConfirm, the result is sent only when confirming. Without a result key, nothing is
     * sent at all.
     */
    private fun publish(confirming: Boolean = false) {
        if (!sameOwner()) {
            return
        }
        flowState = flowState?.copy(licensePlate = vehicles?.selected)
        if (returnOnConfirm && !confirming) return
        val key = arguments?.getString(ARG_RESULT_KEY) ?: return
        parentFragmentManager.setFragmentResult(
            key,
            Bundle().apply { putParcelable(ARG_FLOW, flowState) },
        )
    }

    /**
     * The button is enabled only for a matching owner with a non-null selection and no running
     * submission. The empty no-plate choice also counts as a selection. A disabled button is
     * dimmed to 45% opacity.
     */
    private fun updateButton() {
        val enabled = sameOwner() &&
            vehicles?.selected != null &&
            !submitting
        button?.apply {
            setText(
                if (submitting) {
                    R.string.waste_submission_saving
                } else {
                    R.string.waste_submission_save
                },
            )
            isEnabled = enabled
            isClickable = enabled
            alpha = if (enabled) 1f else 0.45f
        }
    }

    /**
     * Editable flows are submitted through the view model, whose completion comes back through
     * onSaved via the observer. Read-only flows skip submission and call onSaved directly.
     */
    private fun confirmVehicle() {
        if (!sameOwner()) return
        if (vehicles?.selected == null) return
        if (submitting) return
        hideKeyboard()
        flowState = flowState?.copy(licensePlate = vehicles?.selected)
        val state = flowState ?: return
        if (state.canEdit) {
            submissionModel.submit(state)
        } else {
            onSaved(state)
        }
    }

    fun onSaved(saved: WasteFlowState) {
        if (!sameOwner()) {
            return
        }
        // Popping or pushing fragments after the manager has saved its state would fail, so in
        // that case the result is dropped.
        if (parentFragmentManager.isStateSaved) {
            return
        }
        flowState = saved
        if (returnOnConfirm) {
            // Sends the confirmed selection to the caller before leaving the screen.
            publish(confirming = true)
            parentFragmentManager.popBackStack()
            return
        }
        // Opens the summary screen with both result keys so later changes can flow back here. The
        // wizard entry defaults to -1 when it is absent from the arguments.
        pushWasteScreen(
            WasteSummaryFragment.newInstance(
                state = saved,
                selectionResultKey = arguments?.getString(ARG_DETAIL_RESULT_KEY),
                summaryResultKey = summaryResultKey,
                returnToYardAfterQr = returnToYardAfterQr,
                confirmed = true,
                wasteTypes = arguments?.getParcelableArrayList(
                    ARG_WASTE_TYPES,
                ),
            ),
            arguments?.getInt(ARG_WIZARD_ENTRY, -1) ?: -1,
        )
    }

    private fun hideKeyboard() {
        // Does nothing once the fragment is detached, because context is then null. Focus is
        // cleared as well, so the input does not keep focus.
        val manager = context
            ?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.hideSoftInputFromWindow(view?.windowToken, 0)
        view?.clearFocus()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The current selection is stored only for a matching owner. Storing null makes the
        // recreated fragment skip restoring vehicles and show the expired message.
        outState.putParcelable(
            STATE_FLOW,
            if (sameOwner()) {
                flowState?.copy(licensePlate = vehicles?.selected)
            } else {
                null
            },
        )
        outState.putString(STATE_INPUT, if (sameOwner()) input else "")
        outState.putString(STATE_SUMMARY_RESULT_KEY, summaryResultKey)
        outState.putBoolean(
            STATE_RETURN_TO_YARD_AFTER_QR,
            returnToYardAfterQr,
        )
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        hideKeyboard()
        (panel?.parent as? ViewGroup)?.removeView(panel)
        panel = null
        button = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_FLOW = "waste_flow_state"
        private const val ARG_RESULT_KEY = "waste_vehicle_result_key"
        private const val ARG_SUMMARY_RESULT_KEY = "waste_summary_result_key"
        private const val ARG_DETAIL_RESULT_KEY = "waste_detail_result_key"
        private const val ARG_RETURN_TO_YARD_AFTER_QR = "waste_return_to_yard_after_qr"
        private const val ARG_WIZARD_ENTRY = "waste_wizard_back_stack_entry"
        private const val ARG_WASTE_TYPES = "waste_types"
        private const val ARG_RETURN_ON_CONFIRM = "waste_return_on_confirm"
        /**
         * Shares its key with ARG_FLOW, which also labels the flow in the result bundles sent and
         * received here.
         */
        private const val STATE_FLOW = ARG_FLOW
        private const val STATE_INPUT = "waste_vehicle_input"
        private const val STATE_SUMMARY_RESULT_KEY =
            "waste_summary_result_key_state"
        private const val STATE_RETURN_TO_YARD_AFTER_QR =
            "waste_return_to_yard_after_qr_state"

        /**
         * Packs every option into the arguments bundle. Waste types are copied into an ArrayList,
         * and a null list stays null.
         */
        fun newInstance(
            state: WasteFlowState,
            resultKey: String,
            summaryResultKey: String? = null,
            returnToYardAfterQr: Boolean = true,
            returnOnConfirm: Boolean = false,
            wasteTypes: List<WasteType>? = null,
            wizardEntryId: Int = -1,
            detailResultKey: String? = null,
        ): WasteVehicleFragment = WasteVehicleFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_FLOW, state)
                putParcelableArrayList(
                    ARG_WASTE_TYPES,
                    wasteTypes?.let(::ArrayList),
                )
                putInt(ARG_WIZARD_ENTRY, wizardEntryId)
                putString(ARG_DETAIL_RESULT_KEY, detailResultKey)
                putString(ARG_RESULT_KEY, resultKey)
                putString(ARG_SUMMARY_RESULT_KEY, summaryResultKey)
                putBoolean(
                    ARG_RETURN_TO_YARD_AFTER_QR,
                    returnToYardAfterQr,
                )
                putBoolean(ARG_RETURN_ON_CONFIRM, returnOnConfirm)
            }
        }
    }
}
