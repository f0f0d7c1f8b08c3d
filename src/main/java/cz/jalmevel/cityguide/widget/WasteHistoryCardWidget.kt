/*
 * Shows one waste submission history entry as a card. bind picks a date, a state, a plate and a
 * weight from the item and writes them into the card. The raw state string is mapped to a State
 * constant that supplies the label, text colour and badge background together. The companion's
 * parseDate, formatDate and formatWeight need no instance: formatDate runs the raw string through
 * parseDate and then the shared Czech output format.
 */
package cz.jalmevel.cityguide.widget

import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.WasteSubmissionHistoryItem
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Karta záznamu v historii odevzdání odpadu: datum, stav, SPZ a hmotnost.
 */
class WasteHistoryCardWidget(
    private val item: WasteSubmissionHistoryItem
) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(
    -1L,
    "waste_history_${item.id.orEmpty()}"
) {

    private val viewLayoutId = R.layout.widget_waste_history_card

    override fun getViewLayoutId(): Int = viewLayoutId

    override fun bind(holder: DynamicViewHolder) {
        val view = holder.itemView
        super.bindDefault(holder)
        // The state is resolved once, and its colour resource becomes an actual colour through the
        // view's context.
        val state = stateOf(item.state)
        val ctx = view.context
        val stateColor = ContextCompat.getColor(ctx, state.textColorRes)

        // The first non-null timestamp wins, in the order arrivedAt, appliedAt, created. If
        // arrivedAt is present but matches no pattern, formatDate returns null and the
        // unknown-date text is shown. The later fields are not tried in that case.
        view.findViewById<TextView>(R.id.wasteHistoryDate).text =
            formatDate(item.arrivedAt ?: item.appliedAt ?: item.created)
                ?: ctx.getString(R.string.waste_history_date_unknown)

        view.findViewById<TextView>(R.id.wasteHistoryState).setText(state.labelRes)
        view.findViewById<TextView>(R.id.wasteHistoryState).setTextColor(stateColor)
        view.findViewById<TextView>(R.id.wasteHistoryState).setBackgroundResource(state.backgroundRes)

        // A licensePlate that is null or only spaces falls through to associatedLicensePlate; if
        // both are empty, the no-plate text is used.
        view.findViewById<TextView>(R.id.wasteHistoryPlate).text =
            listOf(item.licensePlate, item.associatedLicensePlate)
                .firstOrNull { !it.isNullOrBlank() }
                ?: ctx.getString(R.string.waste_history_plate_none)

        // A null weight is shown as 0 through formatWeight.
        view.findViewById<TextView>(R.id.wasteHistoryWeight).text =
            ctx.getString(R.string.waste_history_weight_kg, formatWeight(item.totalWeight))
    }

    /**
     * Matching ignores case and surrounding spaces, so " Arrived " becomes AT_YARD, while null or
     * any unlisted value becomes OTHER.
     */
    private fun stateOf(raw: String?): State = when (raw?.trim()?.lowercase()) {
        "prepared" -> State.PREPARED
        "on_site", "at_yard", "arrived", "in_yard", "on_yard" -> State.AT_YARD
        "completed", "closed", "finished", "done" -> State.CLOSED
        else -> State.OTHER
    }

    /**
     * Stav záznamu: barva textu, pozadí štítku a popisek.
     */
    private enum class State(
        @ColorRes val textColorRes: Int,
        @DrawableRes val backgroundRes: Int,
        @StringRes val labelRes: Int
    ) {
        PREPARED(
            R.color.waste_state_prepared,
            R.drawable.waste_state_badge_prepared,
            R.string.waste_history_state_prepared
        ),
        AT_YARD(
            R.color.waste_state_at_yard,
            R.drawable.waste_state_badge_at_yard,
            R.string.waste_history_state_at_yard
        ),
        CLOSED(
            R.color.waste_state_closed,
            R.drawable.waste_state_badge_closed,
            R.string.waste_history_state_closed
        ),
        /**
         * The fallback for null or unrecognised states.
         */
        OTHER(R.color.waste_state_other,
              R.drawable.waste_state_badge_other,
              R.string.waste_history_state_unknown)
    }

    companion object {
        private val OUTPUT = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("cs", "CZ"))

        // Podporované vstupní formáty data, zkoušené v tomto pořadí.
        private val INPUT_PATTERNS = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd"
        )

        /**
         * The patterns are tried in list order, with a fresh Locale.US formatter for each one, and
         * the first successful parse is returned. The order matters because parse(String) accepts
         * a match on a prefix: "yyyy-MM-dd" would also accept a full timestamp and drop its time,
         * so it comes last. An IllegalArgumentException, as thrown for a pattern the runtime does
         * not support, is swallowed like a parse failure so that the next pattern is tried.
         */
        fun parseDate(value: String?): Date? {
            val raw = value?.trim()
            if (raw.isNullOrBlank()) return null
            for (pattern in INPUT_PATTERNS) {
                try {
                    return SimpleDateFormat(pattern, Locale.US).parse(raw)
                } catch (e: ParseException) {
                } catch (e: IllegalArgumentException) {
                }
            }
            // Reached only when every pattern has failed.
            return null
        }

        /** Vrací datum ve formátu dd.MM.yyyy HH:mm, nebo null, pokud ho nelze rozpoznat. */
        fun formatDate(value: String?): String? {
            val parsed = parseDate(value) ?: return null
            return OUTPUT.format(parsed)
        }

        /**
         * A whole value prints without decimals and anything else is rounded to one Czech decimal.
         * For example, null gives "0", 12.0 gives "12" and 12.34 gives "12,3".
         */
        fun formatWeight(weight: Double?): String {
            val value = weight ?: 0.0
            // U celé váhy zobrazíme bez desetinné části.
            return if (value == Math.rint(value)) value.toLong().toString()
            else String.format(Locale("cs", "CZ"), "%.1f", value)
        }
    }
}
