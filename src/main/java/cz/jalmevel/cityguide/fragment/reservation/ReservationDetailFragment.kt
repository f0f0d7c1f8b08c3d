/*
 * Shows one reservation venue as a list of dynamic widgets, with a booking button pinned below the
 * list that opens the reservation calendar. showData works as a small state machine. When the
 * organization picker applies and organizations are still null, it fetches them first. Otherwise
 * it fetches the venue detail if none is cached, and renders once both are present. Each fetch
 * callback stores its result in a field and calls back into showData or renderModel, so clearing
 * organizations or detailBody (swipe-to-refresh, choosing an organization) forces a new fetch.
 * renderModel rebuilds the whole widget list from detailBody on every call, and
 * expandedContactKeys carries contact expansion across those rebuilds.
 */
package cz.jalmevel.cityguide.fragment.reservation

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import com.google.android.material.button.MaterialButton
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.fragment.cards.CardContentWidget
import cz.jalmevel.cityguide.model.ReservationAvailability
import cz.jalmevel.cityguide.model.ReservationOrganization
import cz.jalmevel.cityguide.model.ReservationPrice
import cz.jalmevel.cityguide.model.ReservationPriceTier
import cz.jalmevel.cityguide.model.ReservationVenueContact
import cz.jalmevel.cityguide.model.ReservationVenueDetail
import cz.jalmevel.cityguide.model.ReservationVenueDetailBody
import cz.jalmevel.cityguide.model.ReservationVenueImage
import cz.jalmevel.cityguide.model.ReservationVenueType
import cz.jalmevel.cityguide.repository.ReservationRepository
import cz.jalmevel.cityguide.widget.ReservationAvailabilityWidget
import cz.jalmevel.cityguide.widget.ReservationPriceWidget
import cz.jalmevel.cityguide.widget.SlideWidget.SliderItem
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.jalmevel.et_gallery.PhotoPagerFragment.Photo
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.sp
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import java.text.DecimalFormat

class ReservationDetailFragment : BaseDynamicWidgetFragmentV2(false) {

    /**
     * Label and value for one opening-hours line; it is mapped to
     * ReservationAvailabilityWidget.Row when rendered.
     */
    private data class AvailabilityRow(
        val label: String,
        val value: String
    )

    /**
     * Cached detail response; null means "not loaded", and showData starts a fetch whenever it
     * finds null here.
     */
    private var detailBody: ReservationVenueDetailBody? = null
    /**
     * Organization sent with the detail request and forwarded to the calendar; showData sets it
     * from the picker when the picker is shown, otherwise to null.
     */
    private var organizationId: String? = null
    /**
     * Null means not fetched yet. A failed or empty fetch stores an empty list instead, so
     * showData does not fetch organizations again in a loop.
     */
    private var organizations: List<ReservationOrganization>? = null
    /**
     * Keys of contacts whose phone and email rows are expanded, using the contact id or a
     * "contact_<index>" fallback; nothing in this class clears it on refresh or organization
     * change.
     */
    private val expandedContactKeys = mutableSetOf<String>()
    /**
     * Footer view added by hand into the coordinator layout, outside the widget list, and detached
     * again in onDestroyView.
     */
    private var bottomButtonContainer: View? = null
    private var bottomButton: MaterialButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = appContext.getString(R.string.reservation)
        // Clearing both caches makes showData fetch organizations again (when the picker applies)
        // and then the detail.
        w.swipeToRefresh {
            organizations = null
            detailBody = null
            showData()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The footer needs the fragment's view and its coordinator layout; addBottomButton quietly
        // does nothing if either is missing.
        addBottomButton()
    }

    override fun onDestroyView() {
        // The container was added to the coordinator layout manually, so it is detached here;
        // nulling the references stops updateBookingButton from touching a view of the destroyed
        // hierarchy.
        bottomButtonContainer?.let { container ->
            (container.parent as? ViewGroup)?.removeView(container)
        }
        bottomButtonContainer = null
        bottomButton = null
        super.onDestroyView()
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.apply {
            showToolbar(0, sectionTitle, true)
            handleBottomNavigation(false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Built from whatever organizations are known, an empty list before they load;
        // loadOrganizations invalidates the menu afterwards so this runs again with the real list.
        ReservationOrganizationPicker.addToolbarItem(
            fragment = this,
            menu = menu,
            inflater = inflater,
            organizations = organizations.orEmpty()
        ) {
            // After a selection, the new id is read back from the picker and the cached detail is
            // dropped, so showData requests the detail again for that organization.
            organizationId = ReservationOrganizationPicker.selectedOrganizationId()
            detailBody = null
            activity?.invalidateOptionsMenu()
            showData()
        }
    }

    override fun showData() {
        super.showData()

        // With the picker active, organizations load first; their callback calls showData again,
        // and the list is then non-null, so this branch is passed.
        if (ReservationOrganizationPicker.shouldShow() && organizations == null) {
            renderLoading()
            loadOrganizations()
            return
        }

        // Re-read on every pass so the detail request and the calendar always get the picker's
        // current selection.
        organizationId = if (ReservationOrganizationPicker.shouldShow()) {
            ReservationOrganizationPicker.selectedOrganizationId()
        } else {
            null
        }

        // No cached detail yet: show the placeholder and fetch; loadVenueDetail renders on its own
        // when the data arrives.
        if (detailBody == null) {
            renderLoading()
            loadVenueDetail()
            return
        }

        // Both parts are cached, so the screen is rebuilt without any request and the refresh
        // spinner is stopped.
        hideLoading()
        renderModel(detailBody)
        w.swipeLayout?.isRefreshing = false
    }

    private fun loadOrganizations() {
        ReservationRepository.reservationMyOrganizations().observeOnceWhenFinished(viewLifecycleOwner) { resource ->
            w.swipeLayout?.isRefreshing = resource.status == Status.LOADING
            // Loading emissions without data are ignored; the callback acts once a result or data
            // with a body is present.
            if (resource.status == Status.LOADING && resource.data?.body == null) return@observeOnceWhenFinished

            // Any non-success result becomes an empty list rather than null, which ends the
            // organization step of showData.
            organizations = if (resource.status == Status.SUCCESS) {
                resource.data?.body?.organizationsList ?: emptyList()
            } else {
                emptyList()
            }

            activity?.invalidateOptionsMenu()
            showData()
        }
    }

    private fun loadVenueDetail() {
        // The id comes from the newInstance arguments; a missing or blank id shows an error text
        // and sends no request.
        val venueId = arguments?.getString(ARG_VENUE_ID)
        if (venueId.isNullOrBlank()) {
            renderError("Chybí ID rezervacního místa.")
            return
        }

        ReservationRepository.reservationVenueDetail(venueId, organizationId).observeOnceWhenFinished(viewLifecycleOwner) { resource ->
            w.swipeLayout?.isRefreshing = resource.status == Status.LOADING
            // While loading with no data, keep the placeholder; a loading emission that already
            // carries a body is rendered straight away below.
            if (resource.status == Status.LOADING && resource.data?.body == null) {
                renderLoading()
                return@observeOnceWhenFinished
            }

            // On error the body may be null; renderModel then shows the failure text, and the null
            // cache makes the next showData fetch again.
            detailBody = resource.data?.body
            renderModel(detailBody, showError = resource.status == Status.ERROR)
        }
    }

    private fun renderLoading() {
        // The booking button stays disabled while only the placeholder is shown.
        updateBookingButton(false)
        w.adapter?.updateData(
            MyDynamicWidgetListModel().apply {
                add(
                    W.baseTextWidget("Nacitani detailu rezervace...").apply {
                        paddingTopPx = 32.dp
                        gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    }
                )
            }
        )
    }

    private fun renderError(message: String) {
        updateBookingButton(false)
        w.adapter?.updateData(
            MyDynamicWidgetListModel().apply {
                add(
                    W.baseTextWidget(message).apply {
                        paddingTopPx = 24.dp
                        gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    }
                )
            }
        )
    }

    /**
     * Rebuilds the full list: header image, name, type, price, description, location, photo
     * slider, opening hours, contacts and a bottom spacer. It runs after each load and again after
     * every contact tap, reading only the given body plus the fragment's fields.
     */
    private fun renderModel(body: ReservationVenueDetailBody?, showError: Boolean = false) {
        val venue = body?.reservationVenue
        if (body == null || venue == null) {
            // showError picks between the failure text and the "not available" text when the body
            // or venue is missing.
            renderError(if (showError) "Nepodařilo se načíst detail rezervace." else "Detail rezervace není k dispozici.")
            return
        }

        // The title falls back to the generic reservation string when the venue has no name, and
        // is pushed to the toolbar immediately.
        sectionTitle = venue.name ?: appContext.getString(R.string.reservation)
        (activity as? MainActivity)?.showToolbar(0, sectionTitle, true)

        val model = MyDynamicWidgetListModel()
        // Header image is the gallery image sharing the thumbnail's sort index
        val thumbnailUrl = venue.images
            ?.firstOrNull { it.sortIndex == venue.thumbnail?.sortIndex }
            ?.url
        // Photos are ordered by sortIndex, and their ids are positions in that order (see
        // buildPhotos).
        val photos = buildPhotos(venue.images.orEmpty())

        if (!thumbnailUrl.isNullOrBlank()) {
            model.add(
                W.detailImageWidget(
                    thumbnailUrl,
                    ImageView.ScaleType.CENTER_CROP
                ).apply {
                    // A tap on the header opens the gallery at the first photo; without photos the
                    // image has no click action.
                    if (photos.isNotEmpty()) {
                        setOnClickListener(getOpenGalleryClickListener(photos, photos.firstOrNull()?.id ?: 0L))
                        accessibilityClickText = getString(R.string.access_show_gallery)
                    }
                }
            )
        }

        model.add(
            TextWidget().apply {
                text = venue.name.orEmpty()
                textSize = 24f.sp
                typeface = Typeface.BOLD
                paddingTopPx = 16.dp
            }
        )

        model.add(
            TextWidget().apply {
                text = typeLabel(venue)
                textSize = 16f.sp
                textColor = appContext.getETColor(R.color.black)
                paddingTopPx = 4.dp
            }
        )

        addPriceSection(model, body)
        addDescriptionSection(model, venue)
        addLocationSection(model, venue)

        // One slider item per photo, each opening the gallery at its own photo id.
        val sliderItems = buildSliderItems(photos)
        if (sliderItems.isNotEmpty()) {
            val widget = W.slideWidget(ArrayList(sliderItems)).apply {
                paddingTopPx = 8.dp
                paddingBottomPx = 12.dp
                heightPx = 100.dp
                cornerRadiusPx = 10f.dp
                spaceBetwenImagesPx = Defaults.paddingRight
            }
            model.add(widget)
        }

        addAvailabilitySection(model, body.reservationAvailabilities)
        addContactsSection(model, venue.contacts)
        // Tall spacer at the end so the last content can scroll clear of the floating booking
        // button.
        model.add(SpaceWidget().apply { heightPx = 120.dp })

        // Enabled only for a non-blank venue id, the same condition navigateToCalendar checks
        // before navigating.
        updateBookingButton(venue.id.isNullOrBlank().not())
        w.adapter?.updateData(model)
    }

    private fun addBottomButton() {
        val root = view ?: return
        val coordinatorLayout = root.findViewById<CoordinatorLayout>(R.id.containerCoordinatorLayout) ?: return
        // Prevents a second footer when the container is already attached to this coordinator
        // layout.
        if (bottomButtonContainer?.parent == coordinatorLayout) return

        bottomButtonContainer = LayoutInflater.from(context).inflate(
            R.layout.layout_saving_button,
            coordinatorLayout,
            false
        )
        // The summary area of the shared layout is not used on this screen.
        bottomButtonContainer?.findViewById<View>(R.id.reservationBottomSummaryContainer)?.visibility = View.GONE
        bottomButton = bottomButtonContainer?.findViewById(R.id.savingButton)
        bottomButtonContainer?.isFocusable = false
        bottomButtonContainer?.isFocusableInTouchMode = false
        bottomButton?.isFocusable = false
        bottomButton?.isFocusableInTouchMode = false
        coordinatorLayout.addView(bottomButtonContainer)

        bottomButton?.setOnClickListener {
            navigateToCalendar()
        }
        // Uses the cached detail if any; before the first load this disables the button.
        updateBookingButton(detailBody?.reservationVenue?.id.isNullOrBlank().not())
    }

    /**
     * The text is reset on every call; a disabled button is also made non-clickable and drawn at
     * 45% opacity.
     */
    private fun updateBookingButton(enabled: Boolean) {
        bottomButton?.apply {
            text = appContext.getString(R.string.book)
            isEnabled = enabled
            isClickable = enabled
            alpha = if (enabled) 1f else 0.45f
        }
    }

    private fun navigateToCalendar() {
        // Reads the id from the cached body, and organizationId is passed along so the calendar
        // uses the same organization as this detail.
        val venueId = detailBody?.reservationVenue?.id.orEmpty()
        if (venueId.isBlank()) return

        navigator?.navigate(
            ReservationCalendarFragment.newInstance(
                venueId,
                organizationId
            )
        )
    }

    private fun addPriceSection(
        model: MyDynamicWidgetListModel,
        body: ReservationVenueDetailBody
    ) {
        // No section at all when the venue or every price is missing. Example: price 150, currency
        // "CZK", step 60 minutes gives "150 Kč" with unit " / 60 min".
        val venue = body.reservationVenue ?: return
        val price = resolveDisplayedPrice(body) ?: return
        val priceUnit = resolvePriceUnit(venue, price)
        val secondaryPriceText = resolveSecondaryPrice(body, price, priceUnit)

        model.add(
            ReservationPriceWidget().apply {
                priceTierText = toDisplayedPriceTierText(body.displayedPriceTier)
                displayedPriceText = toMoney(price.price, price.currency)
                priceUnitText = priceUnit
                // toDayLimit yields null for a missing or non-positive cap, leaving the day limit
                // empty.
                dayLimitText = toDayLimit(price.maxDayPrice, price.currency)
                this.secondaryPriceText = secondaryPriceText
            }
        )
    }

    private fun addDescriptionSection(
        model: MyDynamicWidgetListModel,
        venue: ReservationVenueDetail
    ) {
        model.add(
            TextWidget().apply {
                text = "Popis"
                textSize = 20f.sp
                typeface = Typeface.BOLD
                paddingTopPx = 16.dp
            }
        )

        // The description is a JSON string of blocks; a blank value or a literal empty array adds
        // nothing below the heading, which is always shown.
        val blocks = venue.textBlocks
        if (!blocks.isNullOrBlank() && blocks.trim() != "[]") {
            model.addAll(BlockRenderer.getWidgetsFromJson(blocks))
        }
    }

    private fun addLocationSection(
        model: MyDynamicWidgetListModel,
        venue: ReservationVenueDetail
    ) {
        // Label choice: the place text if it is non-blank, else a generic map label when both
        // coordinates exist, else null and no section. A place text without coordinates shows a
        // card whose tap does nothing.
        val placeText = venue.location?.place?.takeIf { it.isNotBlank() }
            ?: if (venue.location?.latitude != null && venue.location?.longitude != null) {
                "Otevřít v mapě"
            } else {
                null
            }

        if (placeText == null) return

        model.add(
            TextWidget().apply {
                text = "Poloha"
                textSize = 20f.sp
                typeface = Typeface.BOLD
                paddingTopPx = 16.dp
            }
        )
        model.add(
            CardContentWidget().apply {
                isFirst = true
                isLast = true
                title = placeText
                icon = Icon("assets://interaktivni_mapa")
                setOnClickListener {
                    val lat = venue.location?.latitude
                    val lng = venue.location?.longitude
                    if (lat != null && lng != null) {
                        startActivity(IntentUtils.showOnMap(lat, lng, venue.name.orEmpty()))
                    }
                }
            }
        )
        model.add(SpaceWidget().apply { heightPx = 16.dp })
    }

    private fun addAvailabilitySection(
        model: MyDynamicWidgetListModel,
        rows: List<ReservationAvailability>?
    ) {
        // Contains one row for every weekday plus one for each specific date found (see
        // buildAvailabilityRows).
        val rowsToShow = buildAvailabilityRows(rows)
        if (rowsToShow.isEmpty()) return

        model.add(
            TextWidget().apply {
                text = "Otevírací doba"
                textSize = 20f.sp
                typeface = Typeface.BOLD
                paddingTopPx = 16.dp
            }
        )
        model.add(
            ReservationAvailabilityWidget().apply {
                this.rows = rowsToShow.map { ReservationAvailabilityWidget.Row(it.label, it.value) }
            }
        )
        model.add(SpaceWidget().apply { heightPx = 24.dp })
    }

    private fun addContactsSection(
        model: MyDynamicWidgetListModel,
        contacts: List<ReservationVenueContact>?
    ) {
        // Keeps contacts with at least one non-blank field and sorts them by sortIndex with
        // missing indexes last; sortedBy is stable, so ties keep the server order.
        val visibleContacts = contacts.orEmpty()
            .filter { !it.title.isNullOrBlank() || !it.name.isNullOrBlank() || !it.phone.isNullOrBlank() || !it.email.isNullOrBlank() }
            .sortedBy { it.sortIndex ?: Int.MAX_VALUE }

        if (visibleContacts.isEmpty()) return

        model.add(
            TextWidget().apply {
                text = "Kontakty"
                textSize = 20f.sp
                typeface = Typeface.BOLD
                paddingTopPx = 16.dp
            }
        )

        val iconTint = appContext.getETColor(R.color.black)
        visibleContacts.forEachIndexed { index, contact ->
            val contactKey = contact.id?.takeIf { it.isNotBlank() } ?: "contact_$index"
            val title = contact.title?.trim()?.takeIf { it.isNotEmpty() }
            val name = contact.name?.trim()?.takeIf { it.isNotEmpty() }
            val phone = contact.phone?.trim()?.takeIf { it.isNotEmpty() }
            val email = contact.email?.trim()?.takeIf { it.isNotEmpty() }
            // Only contacts with a phone or email can expand; the others get no arrow and no click
            // handler.
            val hasDetails = phone != null || email != null
            val isExpanded = hasDetails && expandedContactKeys.contains(contactKey)

            val contactWidgets = mutableListOf<CardContentWidget>()
            contactWidgets.add(
                CardContentWidget().apply {
                    // Title falls back through title, name, phone and email. The name becomes the
                    // subtitle only when a title exists too; for example, title null and name
                    // "Novák" gives title "Novák" and an empty subtitle.
                    this.title = title ?: name ?: phone ?: email ?: ""
                    subtitle = if (title != null && name != null) name else ""
                    iconDrawable = appContext.getETDrawable(R.drawable.ic_person_black_24dp, iconTint)
                    outlined = isExpanded
                    if (hasDetails) {
                        showEndIcon = true
                        endIcon = appContext.getETDrawable(
                            if (isExpanded) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down
                        )
                        setOnClickListener {
                            // Toggle: remove returns false when the key was absent, and then it is
                            // added. The list is then rebuilt so the arrow and value rows update.
                            if (!expandedContactKeys.remove(contactKey)) {
                                expandedContactKeys.add(contactKey)
                            }
                            renderModel(detailBody)
                        }
                    }
                }
            )

            if (isExpanded) {
                // Dialing keeps only digits and '+', so "+420 123 456 789" is dialed as
                // "+420123456789", while the row still shows the trimmed original.
                phone?.let {
                    contactWidgets.add(
                        buildContactValueRow(
                            value = it,
                            icon = Icon("assets://phone", iconTint),
                            onClick = {
                                openContact(
                                    Intent(
                                        Intent.ACTION_DIAL,
                                        Uri.fromParts("tel", it.filter { ch -> ch.isDigit() || ch == '+' }, null)
                                    ),
                                    "Telefon se nepodařilo otevřít."
                                )
                            }
                        )
                    )
                }

                email?.let {
                    contactWidgets.add(
                        buildContactValueRow(
                            value = it,
                            icon = Icon("assets://email", iconTint),
                            onClick = {
                                openContact(
                                    Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", it, null)),
                                    "E-mail se nepodařilo otevřít."
                                )
                            }
                        )
                    )
                }
            }

            // Marks the first and last card of each contact group; a collapsed contact is one card
            // that is both first and last.
            contactWidgets.forEachIndexed { widgetIndex, widget ->
                widget.isFirst = widgetIndex == 0
                widget.isLast = widgetIndex == contactWidgets.lastIndex
                model.add(widget)
            }

            model.add(SpaceWidget().apply { heightPx = 12.dp })
        }

        model.add(SpaceWidget().apply { heightPx = 12.dp })
    }

    /**
     * Value row for a phone or email: a tap runs the given action, and a long press copies the
     * value and returns true so the long press is consumed.
     */
    private fun buildContactValueRow(
        value: String,
        icon: Icon,
        onClick: () -> Unit
    ): CardContentWidget {
        return CardContentWidget().apply {
            title = value
            titleBold = false
            outlined = true
            contentColor = Color.WHITE
            this.icon = icon
            showEndIcon = false
            setOnClickListener {
                onClick()
            }
            setOnLongClickListener {
                copyToClipboard(value)
                true
            }
        }
    }

    /**
     * When no app can handle the dial or mail intent, the toast replaces the crash from
     * ActivityNotFoundException.
     */
    private fun openContact(intent: Intent, errorMessage: String) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            appContext.toast(errorMessage)
        }
    }

    private fun copyToClipboard(text: String) {
        val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip uses the value as both its label and its text.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
        appContext.toast("Zkopírováno do schránky")
    }

    /**
     * Sorts by sortIndex with nulls last and skips images without a URL, but ids come from the
     * sorted position, so they can have gaps; URLs at positions 0 and 2 give photos with ids 0 and
     * 2.
     */
    private fun buildPhotos(images: List<ReservationVenueImage>): ArrayList<Photo> {
        return ArrayList<Photo>().apply {
            images
                .sortedBy { it.sortIndex ?: Int.MAX_VALUE }
                .forEachIndexed { index, image ->
                    val imageUrl = image.url ?: return@forEachIndexed
                    add(
                        Photo().apply {
                            id = index.toLong()
                            url = imageUrl
                        }
                    )
                }
        }
    }

    /**
     * Falls back to the list index when a photo has no id.
     */
    private fun buildSliderItems(photos: ArrayList<Photo>): List<SliderItem> {
        return buildList {
            photos.forEachIndexed { index, photo ->
                add(
                    SliderItem(
                        imageUrl = photo.url,
                        onClickListener = getOpenGalleryClickListener(
                            photos,
                            photo.id ?: index.toLong()
                        )
                    )
                )
            }
        }
    }

    /**
     * An empty list does nothing. Otherwise the toolbar is hidden and the main container is
     * replaced by the pager on the back stack; commitAllowingStateLoss avoids an exception when
     * the tap lands after state was saved.
     */
    private fun getOpenGalleryClickListener(
        photos: ArrayList<Photo>,
        selectedPhotoId: Long
    ): View.OnClickListener = View.OnClickListener {
        if (photos.isEmpty()) return@OnClickListener

        (activity as? MainActivity)?.hideToolbar()
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.addToBackStack("PhotoPagerFragment")
            ?.replace(
                R.id.container,
                PhotoPagerFragment.newInstance(
                    photos,
                    selectedPhotoId,
                    true
                ),
                "PhotoPagerFragment"
            )
            ?.commitAllowingStateLoss()
    }

    /**
     * Non-organization tiers return their own text, or null for a null tier. The organization tier
     * shows the current organization's name from the loaded list, falling back to the tier text.
     */
    private fun toDisplayedPriceTierText(displayedTier: ReservationPriceTier?): String? {
        if (displayedTier != ReservationPriceTier.ORGANIZATION) {
            return displayedTier?.text
        }

        // Prefers the fragment's stored id and asks the picker only when it is null or blank.
        val organizationId = this.organizationId?.takeIf { it.isNotBlank() }
            ?: ReservationOrganizationPicker.selectedOrganizationId()
        val organizationName = organizations
            ?.firstOrNull { it.id == organizationId }
            ?.name
            ?.takeIf { it.isNotBlank() }

        return organizationName ?: displayedTier.text
    }

    /**
     * The price whose tier matches displayedPriceTier, otherwise the first price; null when the
     * list is null or empty.
     */
    private fun resolveDisplayedPrice(body: ReservationVenueDetailBody): ReservationPrice? {
        return body.reservationPrices?.firstOrNull {
            ReservationPriceTier.fromApiValue(it.tier) == body.displayedPriceTier
        } ?: body.reservationPrices?.firstOrNull()
    }

    /**
     * The first other price, compared by id, that has an amount; example result "Rezidentská cena:
     * 100 Kč / 60 min", reusing the displayed price's unit.
     */
    private fun resolveSecondaryPrice(
        body: ReservationVenueDetailBody,
        displayedPrice: ReservationPrice?,
        priceUnit: String
    ): String? {
        val secondaryPrice = body.reservationPrices
            ?.firstOrNull { it.id != displayedPrice?.id && it.price != null }

        return secondaryPrice?.let {
            "${toTierLabel(it.tier)}: ${toMoney(it.price, it.currency)}$priceUnit"
        }
    }

    /**
     * A multi-day rule with a positive day cap gives a per-day unit, otherwise a positive step
     * gives " / N min", otherwise no unit; allowMultiDay false with step 30 yields " / 30 min".
     */
    private fun resolvePriceUnit(venue: ReservationVenueDetail, displayedPrice: ReservationPrice?): String {
        val stepMinutes = venue.reservationRule?.stepMinutes
        return when {
            venue.reservationRule?.allowMultiDay == true && (displayedPrice?.maxDayPrice ?: 0.0) > 0.0 -> " / den"
            stepMinutes != null && stepMinutes > 0 -> " / $stepMinutes min"
            else -> ""
        }
    }

    private fun buildAvailabilityRows(rows: List<ReservationAvailability>?): List<AvailabilityRow> {
        // Seeded with the seven weekday labels from Monday to Sunday, so every weekday appears and
        // a day without data shows as closed. The linked map keeps insertion order, so specific
        // dates follow the weekdays.
        val grouped = linkedMapOf<String, MutableList<String>>()
        (0..6).forEach { day ->
            grouped[toWeekdayLabel(day)] = mutableListOf()
        }

        // Specific dates sort first (false sorts before true), ordered by date, then weekday
        // entries by dayOfWeek; an entry with neither a date nor a weekday is skipped.
        rows.orEmpty()
            .sortedWith(
                compareBy<ReservationAvailability>(
                    { it.specificDate == null },
                    { it.specificDate },
                    { it.dayOfWeek ?: Int.MAX_VALUE }
                )
            )
            .forEach { availability ->
                val label = availability.specificDate?.toString(FormatterUtils.FMT_D_M_YYYY_NO_SPACE)
                    ?: availability.dayOfWeek?.let(::toWeekdayLabel)
                    ?: return@forEach
                val from = availability.timeFrom?.takeIf { it.isNotBlank() }?.let(::toHourMinute)
                val to = availability.timeTo?.takeIf { it.isNotBlank() }?.let(::toHourMinute)
                // Closed unless both times are present; times are shortened to hours and minutes.
                val value = if (from != null && to != null) "$from - $to" else "Zavřeno"
                grouped.getOrPut(label) { mutableListOf() }.add(value)
            }

        return grouped.map { (label, values) ->
            val openValues = values.filterNot { it == "Zavřeno" }
            AvailabilityRow(
                label = label,
                value = if (openValues.isNotEmpty()) openValues.distinct().joinToString(", ") else "Zavřeno"
            )
        }
    }

    private fun typeLabel(venue: ReservationVenueDetail): String {
        return when (venue.venueType) {
            null -> "Ostatní"
            ReservationVenueType.SPORTS -> "Sportovní zařízení"
            ReservationVenueType.CULTURAL -> "Kulturní zařízení"
            ReservationVenueType.UNKNOWN -> "Ostatní"
        }
    }

    /**
     * "resident" and "public" match after trimming and lowercasing; any other value gets its first
     * letter capitalized, and null becomes "Cena".
     */
    private fun toTierLabel(tier: String?): String {
        return when (tier?.trim()?.lowercase()) {
            "resident" -> "Rezidentská cena"
            "public" -> "Veřejnostní cena"
            else -> tier?.replaceFirstChar { char ->
                if (char.isLowerCase()) char.titlecase() else char.toString()
            } ?: "Cena"
        }
    }

    /**
     * Up to two decimals with grouping, using the default locale's symbols. A CZK, null or blank
     * code shows "Kč", and any other code is shown as given; for example 1234.5 with "czk" formats
     * as 1,234.5 Kč in an English locale.
     */
    private fun toMoney(amount: Double?, currency: String?): String? {
        if (amount == null) return null
        val formatter = DecimalFormat("#,##0.##")
        val currencyCode = currency?.trim()?.uppercase()
        val currencySign = when (currencyCode) {
            "CZK", null, "" -> "Kč"
            else -> currency
        }
        return "${formatter.format(amount)} $currencySign"
    }

    /**
     * Only a positive cap produces text; null or zero or below returns null.
     */
    private fun toDayLimit(maxDayPrice: Double?, currency: String?): String? {
        if (maxDayPrice == null) return null
        return if (maxDayPrice > 0.0) {
            "Limit dne ${toMoney(maxDayPrice, currency)}"
        } else {
            null
        }
    }

    /**
     * Days start from Monday as 0; both 6 and 7 map to Sunday, so they share one row, and any
     * other value becomes "Den".
     */
    private fun toWeekdayLabel(day: Int?): String {
        return when (day) {
            0 -> "Pondělí"
            1 -> "Úterý"
            2 -> "Středa"
            3 -> "Čtvrtek"
            4 -> "Pátek"
            5 -> "Sobota"
            6, 7 -> "Neděle"
            else -> "Den"
        }
    }

    /**
     * Keeps the first two colon-separated parts, so "08:30:00" becomes "08:30"; a string without a
     * colon is returned unchanged.
     */
    private fun toHourMinute(time: String): String = time.split(":").takeIf { it.size >= 2 }?.let { "${it[0]}:${it[1]}" } ?: time

    private fun fallbackImageUrl(venue: ReservationVenueDetail): String {
        val thumbnail = venue.thumbnail?.url
        if (!thumbnail.isNullOrBlank()) return thumbnail

        return when (venue.venueType) {
            null -> "https://picsum.photos/id/1025/1200/700"
            ReservationVenueType.SPORTS -> "https://picsum.photos/id/1040/1200/700"
            ReservationVenueType.CULTURAL -> "https://picsum.photos/id/1060/1200/700"
            ReservationVenueType.UNKNOWN -> "https://picsum.photos/id/1025/1200/700"
        }
    }

    companion object {
        private const val ARG_VENUE_ID = "ARG_VENUE_ID"

        /**
         * The only way the venue id reaches the fragment; loadVenueDetail reads it back from these
         * arguments.
         */
        fun newInstance(venueId: String): ReservationDetailFragment = ReservationDetailFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_VENUE_ID, venueId)
            }
        }
    }
}
