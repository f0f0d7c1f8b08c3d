/*
 * Shows consent text fetched from NiaRepository inside an AlertDialog and gates the positive
 * button on that text having loaded. loadData starts fetch, which shows a loading line, then
 * renders the text blocks, an error with a retry card, or skips straight on when there is no text.
 * The loading, loaded and continued flags are shared by fetch, accept, updateButton and onDismiss.
 * Once continued is set, continueToLogin, accept and fetch do nothing more, and onDismiss stops
 * notifying the parent.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.fragment.cards.CardContentWidget
import cz.jalmevel.cityguide.repository.NiaRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.html.utils.BlockConfig
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Dialog showing the GDPR consent text. Accepting stores the consent and
 * continues to [EshopRegistrationFragment]; dismissing it otherwise notifies
 * the parent through [IEshopRegistrationDismissDelegate].
 */
class GdprConsentDialogFragment : MyBaseDynamicWidgetDialogFragment() {
    /**
     * Set only while a fetch is in progress, so a retry tap during a fetch does not start a second
     * request.
     */
    private var loading = false
    private var loaded = false
    /**
     * Once true it stays true, which makes continuing happen once and keeps the dismiss callback
     * from firing.
     */
    private var continued = false

    override fun loadData() {
        super.loadData()
        fetch()
    }

    override fun initDialog(layout: View): Dialog {
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.nia_gdpr_title)
                .setView(layout)
                .setPositiveButton(R.string.nia_gdpr_accept, null)
                .setNegativeButton(R.string.cancel, null)
                .create()
    }

    override fun onStart() {
        // The AlertDialog's buttons exist only once the dialog is shown, which happens in
        // super.onStart, so they are looked up after it.
        super.onStart()
        // Replace the positive button's auto-dismiss so clicks go through accept().
        (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            accept()
        }
        updateButton()
    }

    private fun updateButton() {
        (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = loaded && !continued
    }

    private fun fetch() {
        if (loading || continued) return
        loading = true
        // Clearing loaded keeps the button disabled during a retry even if an earlier fetch had
        // succeeded.
        loaded = false
        updateButton()
        adapter?.updateData(MyDynamicWidgetListModel().apply {
            add(W.baseTextWidget(getString(R.string.nia_gdpr_loading)).apply { paddingTopPx = getDp(16) })
        })
        NiaRepository.gdpr().observeOnceWhenFinished(this@GdprConsentDialogFragment) { resource ->
            if (resource.status == Status.LOADING) return@observeOnceWhenFinished
            // Reset before branching, so that after an error the retry card can call fetch again.
            loading = false
            if (resource.status != Status.SUCCESS) {
                renderError()
                return@observeOnceWhenFinished
            }
            val blocks = resource.data?.body?.gdprTextBlocks
            val widgets = if (blocks.isNullOrBlank()) {
                null
            } else {
                try {
                    BlockRenderer.getWidgetsFromJson(blocks, config = BlockConfig().apply {
                        horizontalMarginPx = 0
                        topMarginPx = 0
                    })
                } catch (e: Throwable) {
                    null
                }
            }
            if (widgets.isNullOrEmpty()) {
                // Nothing to show: skip the consent and continue.
                continueToLogin()
                return@observeOnceWhenFinished
            }
            // This is the only place loaded becomes true, so accept only stores consent after text
            // was actually rendered.
            loaded = true
            adapter?.updateData(MyDynamicWidgetListModel().apply { addAll(widgets) })
            updateButton()
        }
    }

    private fun renderError() {
        adapter?.updateData(MyDynamicWidgetListModel().apply {
            add(W.baseTextWidget(getString(R.string.nia_gdpr_error)).apply { paddingTopPx = getDp(16) })
            add(CardContentWidget().apply {
                first = true
                last = true
                title = getString(R.string.nia_gdpr_retry)
                // Tapping retry reruns fetch, which is ignored while a request is pending or after
                // continuing.
                setOnClickListener { fetch() }
            })
        })
        updateButton()
    }

    /** Stores the consent and continues, once the text has been loaded. */
    private fun accept() {
        if (!loaded || continued) return
        CityguidePrefs.setNiaGdprAccepted()
        continueToLogin()
    }

    /**
     * Dismisses this dialog and opens the registration dialog unless the
     * fragment manager has already saved its state.
     */
    private fun continueToLogin() {
        if (continued) return
        // Set before dismissing so that onDismiss sees it and does not report a cancelled flow.
        continued = true
        // The manager is read before dismissing, so the registration dialog opens in the manager
        // that hosted this one.
        val fm = parentFragmentManager
        dismissAllowingStateLoss()
        // Opening the next dialog after state is saved would fail, so the flow simply ends here.
        if (fm.isStateSaved) {
            return
        }
        EshopRegistrationFragment.showDialog(fm)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Notify the parent unless continuing or only changing configuration.
        if (!continued && activity?.isChangingConfigurations != true) {
            (parentFragment as? IEshopRegistrationDismissDelegate)?.registrationDismissed()
        }
    }

    companion object {
        const val TAG = "dialog_gdpr"

        fun showDialog(childFragmentManager: FragmentManager) {
            // The tag check prevents a duplicate dialog, and a show after state has been saved
            // would throw.
            if (childFragmentManager.findFragmentByTag(TAG) != null || childFragmentManager.isStateSaved) return
            GdprConsentDialogFragment().apply { arguments = Bundle() }
                    .show(childFragmentManager, TAG)
        }
    }
}
