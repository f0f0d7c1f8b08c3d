/*
 * Shows a full-screen list of content blocks parsed from a JSON argument, with a bottom button
 * that sends a fragment result and closes the screen. newInstance packs the title, block JSON,
 * button string resource and result key into arguments. onCreate reads the title, and
 * prepareNavigation shows it on a transparent toolbar with bottom navigation turned off.
 * onActivityCreated inflates the button panel into the coordinator root, and showData fills the
 * adapter. The panel is kept in a field until onDestroyView removes it from its parent.
 */
package cz.jalmevel.cityguide.fragment.waste

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity

import com.google.android.material.button.MaterialButton

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

/**
 * Generic full-screen renderer for waste content blocks.
 *
 * Takes a title, block JSON, button text and a result key as arguments.
 */
class WasteTextBlocksFragment : BaseDynamicWidgetFragmentV2(false) {

    /**
     * Button panel added to the root coordinator; null before onActivityCreated, after
     * onDestroyView, or when the root is not a CoordinatorLayout.
     */
    private var panel: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = arguments?.getString(ARG_TITLE).orEmpty()
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.apply {
            showToolbar(
                title = sectionTitle,
                transparentBackground = true,
            )
            handleBottomNavigation(allow = false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a coordinator root no panel is added, so the screen has no button and never
        // sends a result.
        val coordinator = w.rootView as? CoordinatorLayout ?: return
        panel = LayoutInflater.from(context)
            .inflate(R.layout.layout_saving_button, coordinator, false)

        panel?.findViewById<MaterialButton>(R.id.savingButton)?.apply {
            layoutParams.height = getDp(56)
            cornerRadius = getDp(12)
            // getInt falls back to the continue string when the key is missing, and the elvis
            // covers a null arguments bundle.
            setText(
                arguments?.getInt(ARG_BUTTON, R.string.waste_text_blocks_continue)
                    ?: R.string.waste_text_blocks_continue
            )
            isEnabled = true
            isClickable = true
            alpha = 1f
            setOnClickListener { confirm() }
        }

        // Keep the list content clear of the bottom button panel
        panel?.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            w.recyclerView?.apply {
                // With clipping off, items can still be drawn inside the bottom padding area
                // instead of being cut off at its edge.
                if (clipToPadding) clipToPadding = false
                // Bottom padding follows the panel's current height so the last item can scroll
                // above the button; it is set again only when that height changes.
                if (paddingBottom != v.height) {
                    setPadding(paddingLeft, paddingTop, paddingRight, v.height)
                }
            }
        }

        coordinator.addView(panel)
    }

    override fun showData() {
        // A missing or blank string, or JSON that makes the renderer throw, ends as null and shows
        // the fallback text.
        val widgets = arguments?.getString(ARG_BLOCKS)
            ?.takeIf { it.isNotBlank() }
            ?.let { json ->
                runCatching {
                    BlockRenderer.getWidgetsFromJson(json)
                }.getOrNull()
            }

        w.adapter?.let { adapter ->
            val model = MyDynamicWidgetListModel().apply {
                if (widgets.isNullOrEmpty()) {
                    add(W.baseTextWidget(getString(R.string.no_formatted_text)).apply {
                        setPaddingTopPx(getDp(24))
                    })
                } else {
                    addAll(widgets)
                }
                // Trailing 16dp spacer is added after either the rendered blocks or the fallback
                // text.
                add(SpaceWidget().apply { setHeightPx(getDp(16)) })
            }
            adapter.updateData(model)
        }
    }

    private fun confirm() {
        // Once state is saved the tap is ignored, so no result is set and no back stack change is
        // made.
        if (parentFragmentManager.isStateSaved) return
        // Without a result key the screen only closes; with one, listeners receive an empty Bundle
        // as a plain signal.
        arguments?.getString(ARG_RESULT_KEY)?.let { resultKey ->
            parentFragmentManager.setFragmentResult(resultKey, Bundle())
        }
        parentFragmentManager.popBackStack()
    }

    override fun onDestroyView() {
        (panel?.parent as? ViewGroup)?.removeView(panel)
        panel = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_TITLE = "waste_text_blocks_title"
        private const val ARG_BLOCKS = "waste_text_blocks"
        private const val ARG_BUTTON = "waste_text_blocks_button"
        private const val ARG_RESULT_KEY = "waste_text_blocks_result_key"

        /**
         * buttonText is a string resource id, later passed to setText.
         */
        fun newInstance(title: String, blocks: String, buttonText: Int, resultKey: String): WasteTextBlocksFragment {
            return WasteTextBlocksFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_BLOCKS, blocks)
                    putInt(ARG_BUTTON, buttonText)
                    putString(ARG_RESULT_KEY, resultKey)
                }
            }
        }
    }
}
