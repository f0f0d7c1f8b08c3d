/*
 * Lists a venue's pickable cells, grouped into one widget per date. showData reads the venue and
 * the optional organization from the arguments, shows a loading text and asks
 * ReservationRepository once. The finished answer becomes an error text, an empty text or the date
 * sections built by renderCells. Pull to refresh runs showData again. Each cell becomes a row of
 * its time range and a state text: the price or a free text when pickable, else the reason.
 */
package cz.jalmevel.cityguide.fragment.reservation

import android.os.Bundle
import android.view.Gravity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.model.ReservationPickableCell
import cz.jalmevel.cityguide.model.ReservationUnavailableReason
import cz.jalmevel.cityguide.repository.ReservationRepository
import cz.jalmevel.cityguide.widget.ReservationAvailabilityWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The slots of a venue for the coming days, by date: each with its time and price, or why it
 * cannot be picked. Nothing books a slot yet, so the screen only lists them.
 */
class ReservationCalendarFragment : BaseDynamicWidgetFragmentV2() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base class shows this title in the toolbar.
        sectionTitle = getString(R.string.reservation_calendar_title)
        w.swipeToRefresh { showData() }
    }

    override fun showData() {
        super.showData()
        // A missing venue id is sent as the empty string, and a missing organization as null.
        val venueId = arguments?.getString(ARG_VENUE_ID).orEmpty()
        val organizationId = arguments?.getString(ARG_ORGANIZATION_ID)
        // Replaces the list while waiting, also on a refresh.
        renderText(getString(R.string.reservation_calendar_loading))
        ReservationRepository.reservationPickableCells(venueId, organizationId)
            .observeOnceWhenFinished(viewLifecycleOwner) { resource ->
                w.swipeLayout?.isRefreshing = false
                if (resource.status == Status.LOADING) return@observeOnceWhenFinished
                val cells = resource.data?.body?.pickableCells
                when {
                    // A failed answer and a successful one without a list both show the error
                    // text.
                    resource.status != Status.SUCCESS || cells == null ->
                        renderText(getString(R.string.reservation_calendar_error))
                    cells.isEmpty() -> renderText(getString(R.string.reservation_calendar_empty))
                    else -> renderCells(cells)
                }
            }
    }

    private fun renderText(text: String) {
        w.adapter?.updateData(
            MyDynamicWidgetListModel().apply {
                add(
                    W.baseTextWidget(text).apply {
                        paddingTopPx = 24.dp
                        gravity = Gravity.CENTER_HORIZONTAL
                    }
                )
            }
        )
    }

    /** One section per date, in time order; a cell without a date goes under its start's date. */
    private fun renderCells(cells: List<ReservationPickableCell>) {
        val model = MyDynamicWidgetListModel()
        // Cells without a start sort first. groupBy keeps keys in first-seen order, so dates
        // appear in the time order of their first cell. Cells with neither date nor start share
        // one section with an empty title.
        cells.sortedBy { it.startAt }
            .groupBy { it.date ?: it.startAt?.toString(DATE) }
            .forEach { (date, dayCells) ->
                model.add(
                    ReservationAvailabilityWidget().apply {
                        titleText = dateLabel(date)
                        dayTextBold = false
                        // Rows keep the sorted order within the date.
                        rows = dayCells.map { ReservationAvailabilityWidget.Row(timeLabel(it), stateLabel(it)) }
                    }
                )
            }
        // Space after the last section.
        model.add(SpaceWidget().apply { heightPx = 24.dp })
        w.adapter?.updateData(model)
    }

    /** "2026-03-09" becomes "Pondělí 9. 3. 2026"; a date that does not parse is shown as it is. */
    private fun dateLabel(date: String?): String {
        // Parsed with a fixed pattern and the US locale; a null date gives an empty label.
        val parsed = date?.let { runCatching { SimpleDateFormat(DATE, Locale.US).parse(it) }.getOrNull() }
            ?: return date.orEmpty()
        // Capitalises only the first letter of the formatted weekday.
        return parsed.toString("EEEE d. M. yyyy").replaceFirstChar { it.titlecase() }
    }

    private fun timeLabel(cell: ReservationPickableCell): String =
        listOfNotNull(cell.startAt, cell.endAt).joinToString(" – ") { it.toString("HH:mm") }

    /**
     * A null isPickable counts as not pickable, and a blank price falls back to the free text.
     */
    private fun stateLabel(cell: ReservationPickableCell): String = if (cell.isPickable == true) {
        cell.price?.takeIf { it.isNotBlank() } ?: getString(R.string.reservation_slot_free)
    } else {
        getString(
            when (cell.unavailableReason) {
                ReservationUnavailableReason.BOOKED -> R.string.reservation_slot_booked
                ReservationUnavailableReason.PAST -> R.string.reservation_slot_past
                ReservationUnavailableReason.UNKNOWN -> R.string.reservation_slot_unavailable
            }
        )
    }

    companion object {
        private const val ARG_VENUE_ID = "ARG_VENUE_ID"
        private const val ARG_ORGANIZATION_ID = "ARG_ORGANIZATION_ID"
        /**
         * Used both to build grouping keys from startAt and to parse them back in dateLabel.
         */
        private const val DATE = "yyyy-MM-dd"

        /** The organization, when given, prices the slots with its tier. */
        fun newInstance(venueId: String, organizationId: String?) = ReservationCalendarFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_VENUE_ID, venueId)
                putString(ARG_ORGANIZATION_ID, organizationId)
            }
        }
    }
}
