/*
 * Shows the detail screen of one waste collection yard and lets the user begin or resume handing
 * in waste there. loadDetail first shows any cached detail from WasteYardCache, then asks
 * WasteRepository for a fresh one. applyDetail stores the result in the fragment's fields and
 * renderDetail turns it into a widget list. A bottom button either starts NIA sign-in or opens the
 * waste selection or prepared flow. The loading, loginInProgress, prepared, canAccess and yard
 * flags are shared by the list, the bottom button and the profile menu item, so updateBottomButton
 * is called after they change. A WasteFlowState survives recreation and fragment results, and it
 * is dropped whenever its owner or organization no longer matches the current one.
 */
package cz.jalmevel.cityguide.fragment.waste

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import com.google.android.material.button.MaterialButton
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.fragment.EshopProfilFragment
import cz.jalmevel.cityguide.fragment.EshopRegistrationFragment
import cz.jalmevel.cityguide.fragment.IEshopRegistrationDelegate
import cz.jalmevel.cityguide.fragment.IEshopRegistrationDismissDelegate
import cz.jalmevel.cityguide.fragment.cards.CardContentWidget
import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.model.WasteYard
import cz.jalmevel.cityguide.model.WasteYardDetailBody
import cz.jalmevel.cityguide.model.WasteOrganization
import cz.jalmevel.cityguide.preparator.NiaRegistrationException
import cz.jalmevel.cityguide.preparator.NoRegistrationException
import cz.jalmevel.cityguide.repository.NiaRepository
import cz.jalmevel.cityguide.repository.WasteRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.utils.WasteAccess
import cz.jalmevel.cityguide.utils.WasteCards
import cz.jalmevel.cityguide.utils.WasteOpeningHours
import cz.jalmevel.cityguide.utils.WasteOrganizationPrefs
import cz.jalmevel.cityguide.utils.WastePreparedFlow
import cz.jalmevel.cityguide.utils.WasteSelection
import cz.jalmevel.cityguide.utils.WasteSubmissionPrefs
import cz.jalmevel.cityguide.utils.WasteSubmissions
import cz.jalmevel.cityguide.utils.WasteTextBlocksPrefs
import cz.jalmevel.cityguide.utils.WasteYardCache
import cz.jalmevel.cityguide.widget.ReservationAvailabilityWidget
import cz.jalmevel.cityguide.widget.SlideWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.cityguide.widget.WasteInfoWidget
import cz.jalmevel.cityguide.widget.WasteProfileBadgeDrawable
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.getSp
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import java.util.UUID
import org.json.JSONObject

/**
 * Yard detail screen that also receives the registration dialog's callbacks. Only a dismissal has
 * an effect: it clears the login flag and either reloads or refreshes the button.
 */
class WasteYardDetailFragment : BaseDynamicWidgetFragmentV2(false), IEshopRegistrationDelegate,
    IEshopRegistrationDismissDelegate {
    /**
     * Yard currently on screen; null while nothing is rendered or after renderError. A non-null
     * value is required to enable the bottom button and stops loadDetail from reading the cache
     * again.
     */
    private var yard: WasteYard? = null
    /**
     * True while a detail request is in flight. It blocks new loads, the profile menu item and the
     * bottom button, and it is cleared by the request callback and in onDestroyView.
     */
    private var loading = false
    private var loginInProgress = false
    /**
     * The first onResume does not reload; only later resumes call loadDetail.
     */
    private var resumedOnce = false
    private var bottomPanel: View? = null
    private var bottomButton: MaterialButton? = null
    /**
     * Tri-state access flag taken from body.accessAllowed and passed to WasteAccess.canContinue;
     * reset to null after a session error or a render error.
     */
    private var canAccess: Boolean? = null
    private var accessWarning: String? = null
    /**
     * Set when a refresh fails while a yard is already shown, which adds an offline notice;
     * cleared by the next successful network load.
     */
    private var offline = false
    /**
     * Cards are requested once per instance, but a new request is made again whenever
     * WasteCards.dumpCard of the stored cards returns null.
     */
    private var cardsFetched = false
    private var flowState: WasteFlowState? = null
    /**
     * True when the loaded detail carries an existing waste submission. It changes the button
     * label and sends the button click to openPreparedFlow.
     */
    private var prepared = false
    private var rulesBlocks: String? = null
    /**
     * Guards this instance so the rules screen is navigated to at most once.
     */
    private var rulesOffered = false
    /**
     * Organization id the current detail was requested with; used to match or build the
     * WasteFlowState.
     */
    private var detailOrganizationId: String? = null
    private var organizations: List<WasteOrganization> = emptyList()
    /**
     * Result key unique to this fragment, kept across recreation so that results from the
     * selection screens still reach the listener registered in onCreate.
     */
    private lateinit var selectionResultKey: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the login flag and flow state after recreation; both are false or null on a
        // fresh start.
        loginInProgress = savedInstanceState?.getBoolean(STATE_LOGIN) == true
        flowState = savedInstanceState?.getParcelable(STATE_FLOW)
        selectionResultKey =
            savedInstanceState?.getString(STATE_RESULT_KEY) ?: "waste_selection_${UUID.randomUUID()}"
        // A returned state is kept only if its owner and organization match the current ones.
        // Because takeIf yields null on a mismatch or a missing state, such a result clears the
        // existing flowState instead of leaving it in place.
        parentFragmentManager.setFragmentResultListener(selectionResultKey, this) { _, result ->
            val state = result.getParcelable<WasteFlowState>(STATE_FLOW)
            flowState = state?.takeIf {
                it.ownerId == WasteAccess.currentOwner() &&
                    it.organizationId == WasteOrganizationPrefs.activeOrganizationId()
            }
        }
        // Any result under this key marks the rules for this yard as shown, so offerRules will not
        // navigate to them again.
        parentFragmentManager.setFragmentResultListener(
            RULES_RESULT,
            this
        ) { _, _ ->
            WasteTextBlocksPrefs.markShown(WasteTextBlocksPrefs.RULES, requestedYardId)
        }
        sectionTitle = getString(R.string.waste_yard_title)
        // Pull-to-refresh calls loadDetail, which ignores the call while a load or login is in
        // progress.
        w.swipeToRefresh { loadDetail() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The bottom panel is added here, after the base view hierarchy is available.
        addBottomPanel()
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.apply {
            showToolbar(title = sectionTitle, showBack = true)
            handleBottomNavigation(false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Profile icon tinted with the toolbar tint; it gets a badge only when the user is signed
        // in and an organization is active.
        val icon = requireContext().getETDrawable(
            R.drawable.ic_person_black_24dp,
            requireContext().getThemeColor(R.attr.toolbarMenuItemTint)
        )
        val hasOrganization =
            icon != null && hasToken() && WasteOrganizationPrefs.activeOrganizationId() != null
        val profileIcon = if (icon != null && hasOrganization) {
            WasteProfileBadgeDrawable(
                icon,
                requireContext().getETColor(R.color.primaryEtColor)
            )
        } else {
            icon
        }
        val item = menu.add(getString(R.string.waste_profile))
        item.icon = profileIcon
        // The item is disabled during loading or login. updateBottomButton invalidates the menu,
        // so this state is recomputed whenever the flags change.
        item.isEnabled = !loading && !loginInProgress
        if (hasOrganization) {
            // With an organization, a custom ImageView action view shows the badge drawable and
            // handles its own clicks, dimmed to 0.45 alpha when disabled.
            item.actionView = ImageView(requireContext()).apply {
                setImageDrawable(profileIcon)
                setPadding(
                    12.getDp(),
                    0,
                    12.getDp(),
                    0
                )
                minimumWidth = 48.getDp()
                scaleType = ImageView.ScaleType.CENTER
                contentDescription = getString(R.string.waste_profile)
                setBackgroundResource(
                    requireContext().themeResource(android.R.attr.selectableItemBackgroundBorderless)
                )
                isEnabled = !loading && !loginInProgress
                alpha = if (isEnabled) 1f else .45f
                setOnClickListener { openProfile() }
            }
        }
        item.setOnMenuItemClickListener {
            openProfile()
            true
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onResume() {
        super.onResume()
        // Drops a flow state that belongs to another user or organization, for example after
        // signing out or switching organization while away.
        if (flowState?.ownerId != WasteAccess.currentOwner() ||
            flowState?.organizationId != WasteOrganizationPrefs.activeOrganizationId()
        ) {
            flowState = null
            prepared = false
        }
        activity?.invalidateOptionsMenu()
        // Taken from whether the registration dialog is still attached, rather than from the saved
        // flag.
        loginInProgress = EshopRegistrationFragment.isShowing(childFragmentManager)
        if (resumedOnce && !loginInProgress) loadDetail()
        resumedOnce = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The flow state is saved only if its owner still matches; onResume and the result
        // listener check the organization.
        outState.putBoolean(STATE_LOGIN, loginInProgress)
        outState.putString(STATE_RESULT_KEY, selectionResultKey)
        outState.putParcelable(
            STATE_FLOW,
            flowState?.takeIf { it.ownerId == WasteAccess.currentOwner() }
        )
        super.onSaveInstanceState(outState)
    }

    override fun showData() {
        // Re-renders the yard already held, or starts the first load.
        yard?.let { renderDetail(it) } ?: loadDetail()
    }

    private fun loadDetail() {
        // A single load at a time, none during login, and none without a view, because the result
        // is observed on viewLifecycleOwner.
        if (loading || loginInProgress || view == null) return
        loading = true
        updateBottomButton()
        // Captured before the request so the callback knows whether this request was sent with the
        // session, even if prefs change meanwhile.
        val auth = WasteAccess.useAuthenticatedRequest(
            NiaPrefs.niaJWTTokenRes?.token,
            NiaPrefs.niaRegRes != null
        )
        val organizationId = WasteOrganizationPrefs.activeOrganizationId()
        // The cache key combines owner and organization so that cached details are not shared
        // between users or organizations.
        val ownerKey = WasteYardCache.owner(WasteAccess.currentOwner(), organizationId)
        // Show the cached detail first while the fresh one is loading
        if (yard == null) {
            // Only a cached body with a collectionYard is used. fromNetwork=false skips the card
            // fetch, the submission prefs write and the rules offer.
            WasteYardCache.read(requestedYardId, ownerKey)?.takeIf {
                it.collectionYard != null
            }?.let {
                applyDetail(it, organizationId, fromNetwork = false)
            }
        }
        // The full loading indicator appears only when nothing is shown yet and the user is not
        // already pulling to refresh.
        if (yard == null && w.swipeLayout?.isRefreshing != true) {
            w.showLoading()
        }
        val source = WasteRepository.yardDetail(requestedYardId, organizationId)
        source.observeOnceWhenFinished(viewLifecycleOwner) { resource ->
            if (resource.status == Status.LOADING) return@observeOnceWhenFinished
            loading = false
            w.hideLoading()
            w.swipeLayout?.isRefreshing = false
            val body = resource.data?.body
            if (resource.status == Status.SUCCESS && body?.collectionYard != null) {
                // When sanitize returns true for the representatives of an authenticated response,
                // the menu is refreshed and the detail requested again; this body is neither
                // cached nor applied. loading is already false, so the new call passes the guard.
                if (auth && hasToken() &&
                    WasteOrganizationPrefs.sanitize(body.organizationRepresentatives)
                ) {
                    activity?.invalidateOptionsMenu()
                    loadDetail()
                    return@observeOnceWhenFinished
                }
                WasteYardCache.save(requestedYardId, ownerKey, body)
                applyDetail(body, organizationId, fromNetwork = true)
            } else if (auth && (resource.status == Status.ERROR_AUTHORIZATION ||
                    resource.exception is NoRegistrationException ||
                    resource.exception is NiaRegistrationException)
            ) {
                NiaPrefs.deleteAll()
                CityguidePrefs.cards = null
                canAccess = null
                yard?.let(::renderDetail)
                loadDetail()
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.waste_login_error_title)
                    .setMessage(R.string.waste_session_expired)
                    .setPositiveButton(R.string.waste_sign_in) { _, _ -> startLogin() }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            } else {
                // A failed refresh keeps the yard already shown and marks it offline instead of
                // replacing it with an error.
                if (yard != null && resource.status != Status.SUCCESS) {
                    offline = true
                    yard?.let(::renderDetail)
                    return@observeOnceWhenFinished
                }
                // The error text comes from resource.message parsed as JSON, using a nested
                // "error" object if present, then title and message (or msg). Example:
                // {"error":{"title":"A","msg":"B"}} gives "A\nB". Non-JSON or empty text gives "",
                // so a generic string is used.
                val message = runCatching {
                    JSONObject(resource.message ?: "")
                        .let { it.optJSONObject("error") ?: it }
                        .let { json ->
                            listOf(
                                json.optString("title"),
                                json.optString("message").ifBlank { json.optString("msg") }
                            ).filter(String::isNotBlank).joinToString("\n")
                        }
                }.getOrDefault("").ifBlank {
                    // A non-success status means a load error; success without a collectionYard
                    // means an empty detail.
                    getString(
                        if (resource.status != Status.SUCCESS) {
                            R.string.waste_detail_error
                        } else {
                            R.string.waste_detail_empty
                        }
                    )
                }
                renderError(message)
            }
        }
    }

    private fun applyDetail(
        body: WasteYardDetailBody,
        organizationId: String?,
        fromNetwork: Boolean
    ) {
        val collectionYard = body.collectionYard ?: return
        yard = collectionYard
        // Representatives without an id are dropped.
        organizations = body.organizationRepresentatives
            .orEmpty()
            .filter { !it.id.isNullOrBlank() }
        detailOrganizationId = organizationId
        canAccess = body.accessAllowed
        // Rules text on the yard itself takes precedence over the body-level rules text.
        rulesBlocks = collectionYard.rulesTextBlocks.takeUnless { it.isNullOrBlank() }
            ?: body.rulesTextBlocks
        // A blank or whitespace-only warning becomes null, so no warning widget is shown.
        accessWarning = body.card?.warning?.trim()?.takeIf { it.isNotBlank() }
        // Reset here and set again only if a submission is restored below.
        prepared = false
        // Network-only side effects; a cached body must not clear the offline flag or trigger
        // fetches.
        if (fromNetwork) {
            offline = false
            fetchCards()
        }
        // Submission handling happens only with a known owner; without one, flowState is left
        // unchanged.
        WasteAccess.currentOwner()?.let { owner ->
            val submission = body.wasteSubmission
            if (submission?.id.isNullOrBlank()) {
                // With no submission on the server, stored submission data is cleared, but only
                // for network data.
                if (fromNetwork) WasteSubmissionPrefs.clear()
                flowState = null
            } else {
                // Uses the yard's own id, falling back to the requested id.
                val yardId = collectionYard.id ?: requestedYardId
                flowState = WasteSubmissions.restore(
                    owner,
                    yardId,
                    submission!!,
                    requestedYardId,
                    organizationId
                )
                // Persisted only for network data, so a cached body never overwrites the stored
                // submission.
                if (fromNetwork) WasteSubmissionPrefs.save(flowState!!, submission)
                prepared = true
            }
        }
        renderDetail(collectionYard)
        // Rules are offered only after a fresh network load.
        if (fromNetwork) offerRules()
    }

    private fun offerRules() {
        val blocks = rulesBlocks?.takeUnless(String::isBlank) ?: return
        // Rules are shown only when signed in, not yet offered in this instance, not during login,
        // and not already marked shown for this yard. The navigation is also skipped once the
        // parent's state is saved.
        if (!hasToken() || rulesOffered || loginInProgress ||
            parentFragmentManager.isStateSaved ||
            WasteTextBlocksPrefs.wasShown(WasteTextBlocksPrefs.RULES, requestedYardId)
        ) {
            return
        }
        // Set before navigating so a reload cannot open the rules a second time.
        rulesOffered = true
        getNavigator()?.navigate(
            WasteTextBlocksFragment.newInstance(
                getString(R.string.waste_rules_title),
                blocks,
                R.string.waste_rules_continue,
                RULES_RESULT
            )
        )
    }

    private fun fetchCards() {
        // Since && binds tighter than ||, an earlier fetch is skipped only while dumpCard of the
        // stored cards is non-null.
        if (!hasToken() || view == null || cardsFetched &&
            WasteCards.dumpCard(CityguidePrefs.cards) != null
        ) {
            return
        }
        cardsFetched = true
        // The result is not read here.
        NiaRepository.cards().observeOnceWhenFinished(viewLifecycleOwner) { }
    }

    private fun renderError(message: String) {
        // Clearing yard and access disables the bottom button and hides its panel while the error
        // is shown.
        yard = null
        canAccess = null
        updateBottomButton()
        bottomPanel?.visibility = View.GONE
        val adapter = w.adapter ?: return
        // Replaces the whole list with the message and a retry card that calls loadDetail.
        adapter.updateData(
            MyDynamicWidgetListModel().apply {
                add(
                    W.baseTextWidget(message).apply {
                        paddingTopPx = 32.getDp()
                    }
                )
                add(
                    CardContentWidget().apply {
                        first = true
                        last = true
                        title = getString(R.string.waste_retry)
                        setOnClickListener { loadDetail() }
                    }
                )
            }
        )
    }

    private fun renderDetail(detail: WasteYard) {
        sectionTitle = detail.name?.takeUnless(String::isBlank)
            ?: getString(R.string.waste_yard_title)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = true)
        val model = MyDynamicWidgetListModel()
        // The thumbnail comes first, then the images; URLs are trimmed, empty ones dropped and
        // duplicates removed. Example: thumbnail "a.jpg" with images [" a.jpg ", "b.jpg", ""]
        // gives ["a.jpg", "b.jpg"].
        val photoUrls = buildList {
            detail.thumbnail?.url?.let(::add)
            detail.images.orEmpty().mapTo(this) { it.url }
        }.mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }.distinct()
        // Photo ids are list indices, so galleryClick can open the pager at a given position.
        val photos = ArrayList(photoUrls.mapIndexed { index, url ->
            PhotoPagerFragment.Photo().apply {
                id = index.toLong()
                this.url = url
            }
        })
        model.add(
            W.detailImageWidget(photoUrls.firstOrNull().orEmpty()).apply {
                heightPx = 218.getDp()
                if (photoUrls.isEmpty()) {
                    drawableRes = R.drawable.ic_participatory_image_placeholder
                } else {
                    setOnClickListener(galleryClick(photos, 0L))
                    accessibilityClickText = getString(R.string.access_show_gallery)
                }
            }
        )
        model.add(heading(sectionTitle ?: getString(R.string.waste_yard_title), 24f))
        detail.location?.place?.takeUnless(String::isBlank)?.let {
            model.add(W.baseTextWidget(it))
        }
        if (offline) {
            model.add(
                WasteInfoWidget(R.string.waste_detail_offline).apply { paddingTopPx = 16.getDp() }
            )
        }
        val warning = accessWarning
        // At most one notice is added, checked in this order: signed out, server warning, access
        // denied, then no available waste types.
        if (!hasToken()) {
            model.add(WasteInfoWidget().apply { paddingTopPx = 16.getDp() })
        } else if (warning != null) {
            model.add(
                WasteInfoWidget.warning(warning).apply { paddingTopPx = 16.getDp() }
            )
        } else if (!WasteAccess.canContinue(
                NiaPrefs.niaJWTTokenRes?.token,
                canAccess,
                false
            )
        ) {
            model.add(
                WasteInfoWidget(R.string.waste_access_denied).apply { paddingTopPx = 16.getDp() }
            )
        } else if (WasteSelection.availableTypes(detail.wasteTypes.orEmpty()).isEmpty()) {
            model.add(
                WasteInfoWidget(R.string.waste_types_empty).apply { paddingTopPx = 16.getDp() }
            )
        }
        // Unparseable text blocks yield null, and the plain description is used instead.
        val descriptionWidgets = detail.textBlocks?.takeUnless(String::isBlank)?.let { blocks ->
            runCatching {
                BlockRenderer.getWidgetsFromJson(blocks)
            }.getOrNull()
        }
        // Rich text blocks take precedence over the plain description
        if (!descriptionWidgets.isNullOrEmpty()) {
            model.add(heading(getString(R.string.waste_description)))
            model.addAll(
                descriptionWidgets.toList()
            )
        } else {
            detail.description?.takeUnless(String::isBlank)?.let { description ->
                model.add(heading(getString(R.string.waste_description)))
                model.add(W.baseTextWidget(description))
            }
        }
        // The two strings are passed as the closed label and the default section title.
        val hours = WasteOpeningHours.sections(
            detail.openingHours.orEmpty(),
            getString(R.string.waste_closed),
            getString(R.string.waste_hours)
        )
        if (hours.isNotEmpty()) model.add(heading(getString(R.string.waste_hours)))
        hours.forEach { section ->
            model.add(
                ReservationAvailabilityWidget().apply {
                    // A section titled with the generic hours label gets no title, because the
                    // heading above already shows it.
                    titleText = section.title.takeIf { it != getString(R.string.waste_hours) }
                    dayTextBold = false
                    rows = section.rows.map {
                        ReservationAvailabilityWidget.Row(it.day, it.time)
                    }
                }
            )
        }
        // The slide strip appears only with at least two photos and skips the first one, which is
        // already the header image; each slide opens the pager at its own id.
        if (photos.size > 1) {
            model.add(heading(getString(R.string.waste_gallery)))
            model.add(
                W.slideWidget(
                    ArrayList(
                        photos.drop(1).map { photo ->
                            SlideWidget.SliderItem(
                                null,
                                null,
                                null,
                                photo.url,
                                null,
                                galleryClick(photos, photo.id ?: 0L)
                            )
                        }
                    )
                ).apply {
                    paddingTopPx = 8.getDp()
                    paddingBottomPx = 12.getDp()
                    heightPx = 100.getDp()
                    cornerRadiusPx = 10f.getDp()
                    spaceBetwenImagesPx = Defaults.paddingRight
                }
            )
        }
        addContact(model, detail)
        model.add(SpaceWidget().apply { heightPx = 16.getDp() })
        w.adapter?.updateData(model)
        // The panel becomes visible only after a yard is rendered; renderError hides it.
        bottomPanel?.visibility = View.VISIBLE
        updateBottomButton()
    }

    /**
     * Bold section heading marked as an accessibility header; the text size is in sp with a
     * default of 20.
     */
    private fun heading(
        text: String,
        textSize: Float = 20f
    ) = W.baseTextWidget(text).apply {
        typeface = Typeface.BOLD
        this.textSize = textSize.getSp()
        paddingTopPx = 24.getDp()
        accessibilityIsHeader = true
    }

    private fun addContact(
        model: MyDynamicWidgetListModel,
        detail: WasteYard
    ) {
        val color = requireContext().getETColor(R.color.black)
        val entries = buildList {
            detail.contactName?.trim()?.takeIf(String::isNotEmpty)?.let { value ->
                add(CardContentWidget().apply { title = value })
            }
            // Only digits and '+' are kept for dialling. Example: "+420 123-456" dials
            // "+420123456" while the original text is displayed. A number without any digit gets
            // no entry.
            detail.contactPhone?.trim()?.takeIf(String::isNotEmpty)?.let { phone ->
                val clean = phone.filter { it.isDigit() || it == '+' }
                if (clean.any(Char::isDigit)) {
                    add(
                        CardContentWidget().apply {
                            title = getString(R.string.phone)
                            subtitle = phone
                            icon = Icon("assets://phone", color)
                            setOnClickListener {
                                openContact(
                                    Intent(
                                        Intent.ACTION_DIAL,
                                        Uri.fromParts("tel", clean, null)
                                    ),
                                    R.string.waste_phone_error
                                )
                            }
                        }
                    )
                }
            }
            detail.contactEmail?.trim()?.takeIf(String::isNotEmpty)?.let { email ->
                add(
                    CardContentWidget().apply {
                        title = getString(R.string.email)
                        subtitle = email
                        icon = Icon("assets://email", color)
                        setOnClickListener {
                            openContact(
                                Intent(
                                    Intent.ACTION_SENDTO,
                                    Uri.fromParts("mailto", email, null)
                                ),
                                R.string.waste_email_error
                            )
                        }
                    }
                )
            }
        }
        // The contact heading appears only when at least one entry exists.
        if (entries.isEmpty()) return
        model.add(heading(getString(R.string.waste_contact)))
        entries.forEachIndexed { index, widget ->
            widget.first = index == 0
            widget.last = index == entries.lastIndex
            model.add(widget)
        }
    }

    private fun openContact(intent: Intent, message: Int) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Shown when no app can handle the dial or mail intent.
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Hides the toolbar and replaces the activity's container with the photo pager at selectedId,
     * on the back stack, so Back returns to this detail.
     */
    private fun galleryClick(photos: ArrayList<PhotoPagerFragment.Photo>, selectedId: Long) =
        View.OnClickListener {
            (activity as? MainActivity)?.hideToolbar()
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.addToBackStack("WasteGallery")
                ?.replace(R.id.container, PhotoPagerFragment.newInstance(photos, selectedId, true))
                ?.commit()
        }

    private fun addBottomPanel() {
        // The panel is added only when the root is a CoordinatorLayout; otherwise there is no
        // bottom button.
        val root = w.rootView as? CoordinatorLayout ?: return
        bottomPanel = LayoutInflater.from(context).inflate(R.layout.layout_saving_button, root, false)
        bottomButton = bottomPanel?.findViewById(R.id.savingButton)
        bottomButton?.apply {
            layoutParams.height = 56.getDp()
            cornerRadius = 12.getDp()
            // A signed-in user goes to waste selection; anyone else starts login.
            setOnClickListener { if (hasToken()) openWasteSelection() else startLogin() }
        }
        bottomPanel?.visibility = if (yard == null) View.GONE else View.VISIBLE
        // Keep the list scrollable above the bottom panel
        bottomPanel?.addOnLayoutChangeListener { panel, _, _, _, _, _, _, _, _ ->
            w.recyclerView?.apply {
                // Bottom padding equal to the panel height lets the last items scroll above the
                // panel. Setting it only when it differs avoids triggering another layout pass.
                if (clipToPadding) clipToPadding = false
                if (paddingBottom != panel.height) {
                    setPadding(paddingLeft, paddingTop, paddingRight, panel.height)
                }
            }
        }
        root.addView(bottomPanel)
        updateBottomButton()
    }

    private fun updateBottomButton() {
        // Label priority: busy, then prepared submission, then take waste, then sign in.
        bottomButton?.setText(
            when {
                loading || loginInProgress -> R.string.waste_loading
                hasToken() && prepared -> R.string.waste_prepared
                hasToken() -> R.string.waste_take_waste
                else -> R.string.waste_sign_in
            }
        )
        // When signed out the button stays enabled so the user can sign in. When signed in it
        // needs access and at least one available waste type; in every case it needs a rendered
        // yard and no load or login in progress.
        val enabled = !loading && !loginInProgress && yard != null && if (hasToken()) {
            WasteAccess.canContinue(NiaPrefs.niaJWTTokenRes?.token, canAccess, loading) &&
                WasteSelection.availableTypes(yard?.wasteTypes.orEmpty()).isNotEmpty()
        } else {
            true
        }
        bottomButton?.isEnabled = enabled
        bottomButton?.isClickable = enabled
        bottomButton?.alpha = if (enabled) 1f else .45f
        // The profile menu item follows the same busy flags, so the menu is rebuilt too.
        activity?.invalidateOptionsMenu()
    }

    private fun openProfile() {
        if (loading || loginInProgress) return
        // Falls back to the requested id when the yard has no id.
        val yardId = yard?.id?.takeIf(String::isNotBlank) ?: requestedYardId
        getNavigator()?.navigate(
            EshopProfilFragment.newInstance(yardId, organizations).apply {
                sectionTitle = appContext.getString(R.string.waste_profile)
            }
        )
    }

    private fun openWasteSelection() {
        // Repeats the button's checks, because the click may arrive after the state has changed.
        if (!WasteAccess.canContinue(
                NiaPrefs.niaJWTTokenRes?.token,
                canAccess,
                loading || loginInProgress
            )
        ) {
            return
        }
        if (WasteSelection.availableTypes(yard?.wasteTypes.orEmpty()).isEmpty()) return
        val yardId = yard?.id?.takeIf(String::isNotBlank) ?: requestedYardId
        val owner = WasteAccess.currentOwner() ?: return
        // An existing submission resumes the prepared flow instead of starting a new selection.
        if (prepared && !parentFragmentManager.isStateSaved) {
            openPreparedFlow(owner, yardId)
            return
        }
        // Reuses the current flow state only if it belongs to this owner, yard and organization;
        // otherwise it starts a new one.
        val state = flowState?.takeIf {
            it.belongsTo(owner, yardId, detailOrganizationId)
        } ?: WasteFlowState(
            owner,
            yardId,
            detailId = requestedYardId,
            organizationId = detailOrganizationId
        )
        pushWasteScreen(
            WasteSelectionFragment.newInstance(state, selectionResultKey, wasteTypes = yard?.wasteTypes)
        )
    }

    private fun openPreparedFlow(owner: String, yardId: String) {
        // Does nothing when no matching flow state exists or after the parent's state is saved.
        val state = flowState?.takeIf {
            it.belongsTo(owner, yardId, detailOrganizationId)
        } ?: return
        if (parentFragmentManager.isStateSaved) return
        WastePreparedFlow.open(
            state,
            selectionResultKey,
            "waste_summary_${UUID.randomUUID()}",
            object : WastePreparedFlow.Navigator {
                override fun openSummary(
                    state: WasteFlowState,
                    selectionResultKey: String,
                    summaryResultKey: String,
                    openQrOnStart: Boolean,
                    returnToYardAfterQr: Boolean
                ) {
                    getNavigator()?.navigate(
                        WasteSummaryFragment.newInstance(
                            state,
                            selectionResultKey,
                            summaryResultKey,
                            openQrOnStart,
                            returnToYardAfterQr,
                            wasteTypes = yard?.wasteTypes
                        )
                    )
                }
            }
        )
    }

    private fun startLogin() {
        // Login needs an idle screen, no existing token, and a child fragment manager that can
        // still show the dialog.
        if (loading || loginInProgress || hasToken() || childFragmentManager.isStateSaved) return
        // Login cannot start unless these NIA settings are all present.
        if (RC.nia.serviceProviderBaseUrl.isNullOrBlank() ||
            RC.nia.serviceProviderUrl.isNullOrBlank() ||
            RC.nia.loginBaseUrl.isNullOrBlank() ||
            RC.nia.baseUrl.isNullOrBlank() ||
            RC.nia.publicKey.isNullOrBlank()
        ) {
            Toast.makeText(context, R.string.waste_login_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        // An existing registration without a token only reloads the detail instead of showing the
        // dialog again.
        if (NiaPrefs.niaRegRes != null) {
            loadDetail()
            return
        }
        // The flag is set before the dialog is shown so the button and menu show the busy state at
        // once.
        loginInProgress = true
        updateBottomButton()
        EshopRegistrationFragment.showDialog(childFragmentManager, true)
    }

    /**
     * Nothing happens on completion; registrationDismissed handles the result.
     */
    override fun registrationDone() = Unit

    override fun registrationDismissed() {
        loginInProgress = false
        if (view == null) return
        // Reloads after a successful registration; otherwise it only restores the button.
        if (NiaPrefs.niaRegRes != null) loadDetail() else updateBottomButton()
    }

    private fun Context.themeResource(attr: Int): Int {
        val value = TypedValue()
        // Resolves the theme attribute, following references, to a resource id.
        theme.resolveAttribute(attr, value, true)
        return value.resourceId
    }

    /**
     * Signed in means the stored NIA token is not blank.
     */
    private fun hasToken() = !NiaPrefs.niaJWTTokenRes?.token.isNullOrBlank()
    /**
     * Argument id, or the default yard when missing.
     */
    private val requestedYardId: String
        get() = arguments?.getString(ARG_YARD_ID) ?: DEFAULT_YARD

    override fun onDestroyView() {
        (bottomPanel?.parent as? ViewGroup)?.removeView(bottomPanel)
        bottomPanel = null
        bottomButton = null
        // Cleared because the request callback, observed on the view lifecycle, is the only other
        // place that resets it.
        loading = false
        super.onDestroyView()
    }

    companion object {
        private const val ARG_YARD_ID = "waste_yard_id"
        private const val DEFAULT_YARD = "plana"
        private const val RULES_RESULT = "waste_rules_confirmed"
        private const val STATE_LOGIN = "waste_login_in_progress"
        private const val STATE_FLOW = "waste_flow_state"
        private const val STATE_RESULT_KEY = "waste_selection_result_key"
        fun newInstance(yardId: String? = null) = WasteYardDetailFragment().apply {
            arguments = Bundle().apply {
                // A null or blank id falls back to the default yard.
                putString(ARG_YARD_ID, yardId?.ifBlank { null } ?: DEFAULT_YARD)
            }
        }
    }
}
