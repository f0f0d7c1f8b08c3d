/*
 * Shows a QR code in a full-height bottom sheet and redraws it on a timer. The code comes from
 * QrCodeDialogFragment.payload, and the timer from QrCodeDialogFragment.refreshDelay. show stores
 * every input in the arguments Bundle. onViewCreated fills the text views and starts the refresh
 * loop, and onStart expands the sheet and draws once more. The failed flag stops drawing and makes
 * fail run only once, while shown records that a code reached the screen. The host learns the
 * outcome through a fragment result under the caller's key: an error Bundle from fail, or an empty
 * Bundle when a sheet that showed a code is dismissed normally.
 */
package cz.jalmevel.cityguide.fragment.cards

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.NiaPrefs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Bottom-sheet presentation of a periodically refreshed QR code, using the
 * payload and refresh timing of [QrCodeDialogFragment]. Dismiss notifies the
 * host via a Fragment Result.
 */
class QrCodeBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Held so onDestroyView can cancel the refresh loop explicitly.
     */
    private var timerJob: Job? = null
    /** Stops generation + any further fragment-result delivery after a failure. */
    private var failed = false
    /**
     * Set only after a bitmap is displayed; onDismiss reports success only when this is true, so a
     * sheet closed before any code appeared sends no result.
     */
    private var shown = false

    override fun getTheme(): Int = R.style.QrBottomSheetDialogTheme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_qr_code, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageButton>(R.id.qrSheetClose).setOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.qrSheetTitle).apply {
            text = arguments?.getString(TITLE)
            // Hides the view when the argument is missing or blank, so an absent title takes no
            // space; the two views below follow the same rule.
            isVisible = !text.isNullOrBlank()
        }
        view.findViewById<TextView>(R.id.qrSheetText).apply {
            text = arguments?.getString(TEXT)
            isVisible = !text.isNullOrBlank()
        }
        view.findViewById<TextView>(R.id.qrSheetWarning).apply {
            text = arguments?.getString(WARNING)
            isVisible = !text.isNullOrBlank()
        }

        // Regenerate the code on the schedule given by QrCodeDialogFragment.refreshDelay
        // for as long as the view exists.
        timerJob = viewLifecycleOwner.lifecycleScope.launch {
            // Draws first, then waits a delay computed from the current time, so each pass is
            // timed from when it ran rather than from a fixed start.
            while (isActive) {
                refreshQrCode()
                delay(QrCodeDialogFragment.refreshDelay(System.currentTimeMillis()))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Open fully expanded: the sheet matches the parent's height, sits below the
        // top offset dimen, and skips the collapsed state.
        (dialog as? BottomSheetDialog)?.let { sheet ->
            sheet.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.let { bottomSheet ->
                val params = bottomSheet.layoutParams
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                bottomSheet.layoutParams = params
            }
            sheet.behavior.apply {
                isFitToContents = false
                expandedOffset = resources.getDimensionPixelSize(R.dimen.qr_sheet_top_offset)
                skipCollapsed = true
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        // Draws right away on every start, so the image is current after returning from the
        // background without waiting out the loop's pending delay.
        refreshQrCode()
    }

    private fun sameOwner(): Boolean {
        // With no owner argument the check passes; otherwise the sheet stays valid only while the
        // stored owner still equals NiaPrefs.currentOwner().
        val owner = arguments?.getString(OWNER) ?: return true
        return owner == NiaPrefs.currentOwner()
    }

    /** Renders the current code, or fails closed when the owner changed or generation fails. */
    private fun refreshQrCode() {
        // Without a view (before creation or after destruction) this returns without marking a
        // failure.
        val qrView = view?.findViewById<ImageView>(R.id.qrSheetImage) ?: return
        if (failed) return
        if (!sameOwner()) {
            fail(); return
        }
        val bitmap = try {
            val payload = QrCodeDialogFragment.payload(
                arguments?.getString("QR_CODE_SCHEME").orEmpty(),
                arguments?.getString("CARD_NUMBER"),
                arguments?.getString("TOTP_SECRET"),
                System.currentTimeMillis(),
                arguments?.getString("CODE"),
                arguments?.getString("ID"),
                arguments?.getString("ORGANIZATION_ID")
            )
            // A blank payload throws here, so it fails through the same catch as an encoding
            // error.
            require(payload.isNotBlank())
            // toBitmap turns its own errors into null, which is handled below as a failure.
            payload.toBitmap()
        } catch (t: Throwable) {
            // Log the exception type only (never the message) so a code or secret
            // cannot leak into logcat.
            Log.e("QrCode", "Generation failed: ${t.javaClass.simpleName}")
            null
        }
        if (bitmap == null) {
            fail(); return
        }
        qrView.setImageBitmap(bitmap)
        shown = true
    }

    private fun String.toBitmap(): Bitmap? = runCatching {
        // Requests a 1024 by 1024 matrix; the loop below uses the matrix's reported width and
        // height rather than these numbers.
        val matrix = MultiFormatWriter().encode(this, BarcodeFormat.QR_CODE, 1024, 1024)
        // Pixels are row-major: with width 1024, index 1030 maps to x = 6, y = 1.
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix[i % matrix.width, i / matrix.width]) Color.BLACK else Color.WHITE
        }
        Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }.getOrNull()

    /** Reports the failure result, then closes the sheet. */
    private fun fail() {
        // Guarding on failed keeps the error result and the dismiss to a single delivery, even if
        // the loop and onStart both hit a failure.
        if (failed) return
        failed = true
        arguments?.getString(RESULT_KEY)?.let { key ->
            parentFragmentManager.setFragmentResult(key, Bundle().apply { putBoolean(RESULT_ERROR, true) })
        }
        // May run from the coroutine after state is saved, where a plain dismiss would throw.
        dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        timerJob?.cancel()
        timerJob = null
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // A configuration change dismisses the dialog only for it to be recreated, so no result is
        // sent then.
        if (activity?.isChangingConfigurations == true) return
        // Success is an empty Bundle, so the host tells it apart from failure by the absence of
        // RESULT_ERROR.
        if (!failed && shown) {
            arguments?.getString(RESULT_KEY)?.let { key ->
                parentFragmentManager.setFragmentResult(key, Bundle())
            }
        }
    }

    companion object {
        const val TAG = "sheet_qr_code"

        /** Key into the failure fragment-result Bundle. */
        const val RESULT_ERROR = "qr_error"

        private const val TITLE = "qr_title"
        private const val TEXT = "qr_text"
        private const val WARNING = "qr_warning"
        private const val RESULT_KEY = "qr_result_key"
        private const val OWNER = "qr_owner"

        fun show(
            childFragmentManager: FragmentManager,
            totpSecret: String?,
            cardNumber: String?,
            qrCodeScheme: String,
            title: String?,
            text: String?,
            code: String? = null,
            cardId: String? = null,
            resultKey: String? = null,
            warningText: String? = null,
            ownerId: String? = null,
            organizationId: String? = null
        ) {
            // Opening after state is saved would throw, and a second sheet under the same tag is
            // not shown, so repeated taps open at most one.
            if (childFragmentManager.isStateSaved) return
            if (childFragmentManager.findFragmentByTag(TAG) != null) return
            QrCodeBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putString("TOTP_SECRET", totpSecret)
                    putString("CARD_NUMBER", cardNumber)
                    putString("QR_CODE_SCHEME", qrCodeScheme)
                    putString("CODE", code)
                    putString("ID", cardId)
                    putString(TITLE, title)
                    putString(TEXT, text)
                    putString(RESULT_KEY, resultKey)
                    putString(WARNING, warningText)
                    putString(OWNER, ownerId)
                    putString("ORGANIZATION_ID", organizationId)
                }
            }.showNow(childFragmentManager, TAG)
        }
    }
}
