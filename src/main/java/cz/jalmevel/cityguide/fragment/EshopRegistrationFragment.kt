/*
 * Runs the sign-in and registration inside a dialog and shows its progress as a widget list.
 * loadData starts signIn, and the login result's assertion is passed to register. Only when the
 * stored session exists afterwards is the parent told and the dialog closed. Any failure shows an
 * error with a retry row that runs signIn again. showDialog is the entry point and can route to
 * the consent dialog first.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.fragment.cards.CardContentWidget
import cz.jalmevel.cityguide.repository.NiaRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Registration dialog: signs in through the NIA sign-in, registers the identity with the backend
 * (NiaRepository stores the session), tells the parent through [IEshopRegistrationDelegate] and
 * closes. Closing for any reason tells the parent through [IEshopRegistrationDismissDelegate].
 */
class EshopRegistrationFragment : MyBaseDynamicWidgetDialogFragment() {
    /**
     * Stops a second sign-in while one runs. Only renderError clears it, since success closes the
     * dialog.
     */
    private var running = false

    override fun loadData() {
        super.loadData()
        signIn()
    }

    override fun initDialog(layout: View): Dialog {
        // The cancel button has no listener of its own, so it just closes the dialog, which
        // reaches onDismiss.
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.nia_login_title)
                .setView(layout)
                .setNegativeButton(R.string.cancel, null)
                .create()
    }

    /** Signs in, then registers the returned assertion. */
    private fun signIn() {
        if (running) return
        running = true
        showText(R.string.nia_login_progress)
        // Observed with the dialog's own lifecycle; LOADING results are skipped until the finished
        // one arrives.
        NiaRepository.login().observeOnceWhenFinished(this) { login ->
            if (login.status == Status.LOADING) return@observeOnceWhenFinished
            val assertion = login.data?.assertion
            // A successful answer without an assertion counts as a failure.
            if (login.status != Status.SUCCESS || assertion.isNullOrBlank()) {
                renderError()
                return@observeOnceWhenFinished
            }
            NiaRepository.register(assertion).observeOnceWhenFinished(this) { registration ->
                if (registration.status == Status.LOADING) return@observeOnceWhenFinished
                // The repository stores only a complete answer, so the stored session decides.
                if (registration.status != Status.SUCCESS || NiaPrefs.niaRegRes == null) {
                    renderError()
                    return@observeOnceWhenFinished
                }
                (parentFragment as? IEshopRegistrationDelegate)?.registrationDone()
                // Allowing state loss avoids a throw when the result arrives after the state is
                // saved. The parent then also gets registrationDismissed from onDismiss, after
                // registrationDone.
                dismissAllowingStateLoss()
            }
        }
    }

    private fun showText(text: Int) {
        adapter?.updateData(MyDynamicWidgetListModel().apply {
            add(W.baseTextWidget(getString(text)).apply { paddingTopPx = getDp(16) })
        })
    }

    private fun renderError() {
        // Cleared so the retry row can start a new sign-in.
        running = false
        adapter?.updateData(MyDynamicWidgetListModel().apply {
            add(W.baseTextWidget(getString(R.string.nia_login_error)).apply { paddingTopPx = getDp(16) })
            add(CardContentWidget().apply {
                first = true
                last = true
                title = getString(R.string.nia_login_retry)
                setOnClickListener { signIn() }
            })
        })
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // A close caused by a configuration change is not reported, since the dialog comes back
        // with the new activity.
        if (activity?.isChangingConfigurations != true) {
            (parentFragment as? IEshopRegistrationDismissDelegate)?.registrationDismissed()
        }
    }

    companion object {
        const val TAG = "dialog_eshop_registration"

        /** With [gdpr], the consent dialog comes first while no consent is stored. */
        fun showDialog(fm: FragmentManager, gdpr: Boolean = false) {
            // The consent dialog is shown in place of this one while consent is missing.
            if (gdpr && !CityguidePrefs.isNiaGdprAccepted()) {
                GdprConsentDialogFragment.showDialog(fm)
                return
            }
            // No second dialog opens under the same tag, and none is shown once the state is
            // saved, where showing would throw.
            if (fm.findFragmentByTag(TAG) != null || fm.isStateSaved) return
            EshopRegistrationFragment().show(fm, TAG)
        }

        /** True while the consent or the registration dialog is in [fm]. */
        fun isShowing(fm: FragmentManager): Boolean =
            fm.findFragmentByTag(TAG) != null || fm.findFragmentByTag(GdprConsentDialogFragment.TAG) != null
    }
}
