/*
 * Shows the waste organizations as a bottom sheet and hands the id of the tapped one back to the
 * caller through the parent fragment manager. The companion's show packs the list, the selected id
 * and a caller-chosen result key into the arguments, and the view is then built from those
 * arguments alone. onViewCreated adds one row per organization that has an id and marks the row
 * whose id matches the selected one. onStart opens the sheet fully expanded, and pick posts the
 * result and closes the sheet.
 */
package cz.jalmevel.cityguide.fragment.waste

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.WasteOrganization
import cz.jalmevel.cityguide.widget.WasteOrganizationViews
import cz.jalmevel.et_kutils.getDp

/**
 * Bottom sheet listing the waste organizations, with a radio mark on the selected one. Tapping a
 * row reports its id under [RESULT_ID] as a fragment result for the given result key and
 * dismisses the sheet.
 */
class WasteOrganizationSheetFragment : BottomSheetDialogFragment() {

    override fun getTheme() = R.style.QrBottomSheetDialogTheme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_waste_organization, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageButton>(R.id.wasteOrganizationClose).setOnClickListener { dismiss() }
        val selected = arguments?.getString(ARG_SELECTED)
        // Organizations with a null or blank id are dropped here, which keeps the id!! in the
        // click listener from failing; with no usable entries the list stays empty.
        val organizations = arguments?.getParcelableArrayList<WasteOrganization>(ARG_ORGANIZATIONS).orEmpty()
            .filter { !it.id.isNullOrBlank() }

        organizations.forEach { organization ->
            val isSelected = organization.id == selected
            val row = layoutInflater.inflate(
                R.layout.row_waste_organization, view.findViewById(R.id.wasteOrganizationList), false
            )
            WasteOrganizationViews.bindRow(row, organization)
            // A null selected id matches no row, since every remaining id is non-blank, so then no
            // row is highlighted.
            row.background = if (isSelected) WasteOrganizationViews.highlighted(row.context)
                else WasteOrganizationViews.plain(row.context)
            row.findViewById<TextView>(R.id.wasteOrganizationAction).setCompoundDrawablesRelative(
                null, null, WasteOrganizationViews.radio(row.context, isSelected), null
            )
            row.setOnClickListener { pick(organization.id!!) }
            view.findViewById<LinearLayout>(R.id.wasteOrganizationList)
                .addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    bottomMargin = 12.getDp()
                })
        }
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            isFitToContents = true
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun pick(id: String) {
        // With no result key no result is posted, but the sheet still closes.
        arguments?.getString(ARG_RESULT_KEY)?.let {
            parentFragmentManager.setFragmentResult(it, bundleOf(RESULT_ID to id))
        }
        dismiss()
    }

    companion object {
        const val TAG = "sheet_waste_organization"
        const val RESULT_ID = "organization_id"
        private const val ARG_ORGANIZATIONS = "organizations"
        private const val ARG_SELECTED = "selected"
        private const val ARG_RESULT_KEY = "result_key"

        fun show(manager: FragmentManager, organizations: List<WasteOrganization>, selectedId: String?, resultKey: String) {
            // Showing a dialog fragment commits a transaction, which throws once the state is
            // saved. The tag check keeps a repeated call from opening a second sheet.
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            WasteOrganizationSheetFragment().apply {
                arguments = Bundle().apply {
                    // Bundle stores parcelable lists only as ArrayList, so the list is copied into
                    // one.
                    putParcelableArrayList(ARG_ORGANIZATIONS, ArrayList(organizations))
                    putString(ARG_SELECTED, selectedId)
                    putString(ARG_RESULT_KEY, resultKey)
                }
            }.show(manager, TAG)
        }
    }
}
