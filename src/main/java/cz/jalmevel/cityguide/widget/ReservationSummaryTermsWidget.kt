/*
 * Renders a reservation summary step made of a terms text with tappable links, an error line and a
 * consent checkbox. The public properties hold the state: bind copies termsText, showError and
 * checked into the views, and each user tap on the checkbox writes back into checked and then
 * calls onCheckedChanged.
 */
package cz.jalmevel.cityguide.widget

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import com.google.android.material.checkbox.MaterialCheckBox
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * Souhrnný krok: text podmínek s odkazy a zaškrtávací pole pro jejich odsouhlasení.
 */
class ReservationSummaryTermsWidget(
    idString: String = "reservation_summary_terms"
) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(
    -1L,
    idString
) {

    private val viewLayoutId = R.layout.widget_reservation_summary_terms

    override fun getViewLayoutId(): Int = viewLayoutId

    var termsText: CharSequence = ""
    var checked: Boolean = false
    var showError: Boolean = false

    var onCheckedChanged: ((Boolean) -> Unit)? = null
    var onCardClicked: (() -> Unit)? = null

    override fun bind(holder: DynamicViewHolder) {
        val view = holder.itemView
        view.findViewById<TextView>(R.id.reservationSummaryTermsTextView).text = termsText
        // The movement method makes link spans inside termsText respond to taps; a plain string
        // with no spans shows as ordinary text.
        view.findViewById<TextView>(R.id.reservationSummaryTermsTextView).movementMethod =
            LinkMovementMethod.getInstance()

        // GONE rather than INVISIBLE, so the hidden error line takes no space in the card.
        view.findViewById<TextView>(R.id.reservationSummaryTermsErrorTextView).visibility =
            if (showError) View.VISIBLE else View.GONE

        // Listener se odpojí, aby nastavení stavu nevyvolalo zpětné volání.
        view.findViewById<MaterialCheckBox>(R.id.reservationSummaryTermsCheckBox).setOnCheckedChangeListener(null)
        // Because the listener was removed just before, this assignment reaches neither checked
        // nor onCheckedChanged.
        view.findViewById<MaterialCheckBox>(R.id.reservationSummaryTermsCheckBox).isChecked = checked
        view.findViewById<MaterialCheckBox>(R.id.reservationSummaryTermsCheckBox).setOnCheckedChangeListener { _, isChecked ->
            checked = isChecked
            onCheckedChanged?.invoke(isChecked)
        }

    }
}
