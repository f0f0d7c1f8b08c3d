/*
 * Shows one button that calls onGenerate; while busy, the button is disabled, dimmed to 45%
 * opacity and shows the submitting label instead of the generate label.
 */
package cz.jalmevel.cityguide.widget

import com.google.android.material.button.MaterialButton
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class WasteSummaryActionWidget(
    private val busy: Boolean,
    private val onGenerate: () -> Unit
) : MyNoIdDynamicWidget<DynamicViewHolder>() {

    override fun getViewLayoutId() = R.layout.widget_waste_summary_action

    override fun bind(holder: DynamicViewHolder) = with(holder.itemView) {
        findViewById<MaterialButton>(R.id.wasteGenerateQr).isEnabled = !busy
        findViewById<MaterialButton>(R.id.wasteGenerateQr).alpha = if (busy) 0.45F else 1F
        findViewById<MaterialButton>(R.id.wasteGenerateQr)
            .setText(if (busy) R.string.waste_submitting else R.string.waste_summary_generate_qr)
        // The click is also guarded by busy, so a click while busy never calls onGenerate.
        findViewById<MaterialButton>(R.id.wasteGenerateQr).setOnClickListener { if (!busy) onGenerate() }
    }
}
