/*
 * Shows a profile list for a waste yard. It has two contact rows that save each change to the NIA
 * user record, the person or organization mode, and the submission history for the yard in that
 * mode. onCreate builds the contact rows once, and showData either shows a signed-out note or
 * starts loadHistory. Mode changes write WasteOrganizationPrefs and reload the history, and render
 * rebuilds the whole list from the current state each time. Single contact rows are redrawn
 * through rebind, which looks them up in rows from the last render.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import androidx.annotation.StringRes
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.fragment.waste.WasteOrganizationSheetFragment
import cz.jalmevel.cityguide.model.EshopUser
import cz.jalmevel.cityguide.model.NiaUserUpdateBody
import cz.jalmevel.cityguide.model.NiaUserUpdateReq
import cz.jalmevel.cityguide.model.WasteOrganization
import cz.jalmevel.cityguide.model.WasteSubmissionHistoryItem
import cz.jalmevel.cityguide.repository.NiaRepository
import cz.jalmevel.cityguide.repository.WasteRepository
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.utils.WasteAccess
import cz.jalmevel.cityguide.utils.WasteOrganizationPrefs
import cz.jalmevel.cityguide.widget.EshopProfileInputWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.cityguide.widget.WasteHistoryCardWidget
import cz.jalmevel.cityguide.widget.WasteModeWidget
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getSp
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * The user's profile opened from the waste yard's toolbar: e-mail and phone, person or
 * organization mode, and the user's submissions at the yard in that mode.
 */
class EshopProfilFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * Read from the arguments on every access; a missing id becomes the empty string.
     */
    private val yardId: String
        get() = requireArguments().getString(ARG_YARD_ID).orEmpty()

    /**
     * Read from the arguments on every access. When the list is empty, render leaves out the mode
     * section and no organization can be active.
     */
    private val organizations: List<WasteOrganization>
        get() = requireArguments().getParcelableArrayList<WasteOrganization>(ARG_ORGANIZATIONS).orEmpty()

    /**
     * Created once in onCreate and added to every rendered list, so typed text and error state
     * survive re-renders.
     */
    private lateinit var emailInput: EshopProfileInputWidget
    private lateinit var phoneInput: EshopProfileInputWidget

    /** Rows on screen, so a single row can be bound again. */
    private var rows: List<MyDynamicWidget<*>> = emptyList()

    /** Submissions at the yard in the current mode; null while loading or after a failure. */
    private var history: List<WasteSubmissionHistoryItem>? = null
    /**
     * Tells a failed load from a running one, since both leave history null.
     */
    private var historyFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starting values come from the stored registration answer; without one, both fields start
        // empty.
        val user = NiaPrefs.niaRegRes?.body?.niaUser
        emailInput = input(
            "profile_email",
            "assets://email",
            R.string.profile_email_hint,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            user?.email,
            R.string.profile_email_invalid,
            ::isEmail,
            { NiaUserUpdateBody(email = it) },
            EshopUser::email
        )
        phoneInput = input(
            "profile_phone",
            "assets://phone",
            R.string.profile_phone_hint,
            InputType.TYPE_CLASS_PHONE,
            user?.phoneNumber,
            R.string.profile_phone_invalid,
            ::isPhone,
            { NiaUserUpdateBody(phoneNumber = it) },
            EshopUser::phoneNumber
        )
        // The organization sheet answers through the child fragment manager under
        // ORGANIZATION_RESULT; an answer without an id changes nothing.
        childFragmentManager.setFragmentResultListener(ORGANIZATION_RESULT, this) { _, result ->
            result.getString(WasteOrganizationSheetFragment.RESULT_ID)?.let(::selectOrganization)
        }
    }

    override fun showData() {
        // Without an owner, only the note is shown and no history is requested.
        if (WasteAccess.currentOwner() == null) {
            w.adapter?.updateData(MyDynamicWidgetListModel().apply {
                add(W.baseTextWidget(getString(R.string.profile_signed_out)).apply { paddingTopPx = getDp(24) })
            })
        } else {
            loadHistory()
        }
    }

    /** A contact row; [value] of the stored user, saved as [body], read back from the answer by [read]. */
    private fun input(
        id: String,
        icon: String,
        @StringRes hint: Int,
        inputType: Int,
        value: String?,
        @StringRes error: Int,
        valid: (String) -> Boolean,
        body: (String) -> NiaUserUpdateBody,
        read: (EshopUser) -> String?
    ) = EshopProfileInputWidget(id, icon, getString(hint), inputType).apply {
        text = value.orEmpty()
        // The starting value counts as saved, so an untouched field shows no error.
        savedText = text
        tintColor = requireContext().getETColor(R.color.primaryEtColor)
        // Gives the error text for an invalid value, or null for a valid one.
        validator = { if (valid(it)) null else getString(error) }
        // Example: with saved "123456789", typing "12345" differs after trimming and fails
        // isPhone, so the phone error is set. Typing " 123456789 " again equals the saved value
        // and clears the error.
        onTextChanged = {
            // Only a changed value is checked; the save button follows on the rebind.
            errorText = if (it.trim() != savedText.trim()) validator?.invoke(it.trim()) else null
            rebind(this)
        }
        // The current text is read when save is tapped, trimmed, and sent as the body for this row
        // only.
        onSave = { save(this, body(text.trim()), read) }
    }

    private fun save(
        input: EshopProfileInputWidget,
        body: NiaUserUpdateBody,
        read: (EshopUser) -> String?
    ) {
        // The finished result comes once; only a successful answer that holds a user counts as
        // saved.
        NiaRepository.updateUser(NiaUserUpdateReq(body)).observeOnceWhenFinished(viewLifecycleOwner) { resource ->
            if (resource.status == Status.LOADING) return@observeOnceWhenFinished
            val user = resource.data?.body?.niaUser
            if (resource.status == Status.SUCCESS && user != null) {
                // The answered user is the stored one now (NiaRepository keeps it).
                input.text = read(user).orEmpty()
                input.savedText = input.text
                input.errorText = null
            } else {
                // The typed text and savedText stay, so the row still counts as changed and can be
                // saved again.
                input.errorText = getString(R.string.profile_save_failed)
            }
            rebind(input)
        }
    }

    /**
     * Redraws one row in place. A row missing from the last rendered list gives index -1 and is
     * ignored.
     */
    private fun rebind(row: MyDynamicWidget<*>) {
        // A payload keeps the row's view, so the field keeps focus and cursor.
        rows.indexOf(row).takeIf { it >= 0 }?.let { w.adapter?.notifyItemChanged(it, row) }
    }

    /**
     * Null in person mode, and also when the stored id is not among this yard's organizations.
     */
    private fun activeOrganization(): WasteOrganization? =
        WasteOrganizationPrefs.activeOrganizationId()?.let { id -> organizations.firstOrNull { it.id == id } }

    private fun selectPerson() {
        WasteOrganizationPrefs.selectNaturalPerson()
        loadHistory()
    }

    private fun selectOrganization(id: String) {
        WasteOrganizationPrefs.selectOrganization(id)
        loadHistory()
    }

    /** Organization mode returns to the last chosen organization, else the user picks one. */
    private fun switchToOrganization() {
        // The last chosen organization is used only while it is still among this yard's
        // organizations; otherwise the sheet opens.
        val last = WasteOrganizationPrefs.lastOrganizationId()?.takeIf { id -> organizations.any { it.id == id } }
        if (last != null) selectOrganization(last) else pickOrganization()
    }

    private fun pickOrganization() {
        WasteOrganizationSheetFragment.show(
            childFragmentManager,
            organizations,
            WasteOrganizationPrefs.activeOrganizationId(),
            ORGANIZATION_RESULT
        )
    }

    private fun loadHistory() {
        // Without a view, viewLifecycleOwner would throw, so a call before the view exists or
        // after it is gone does nothing.
        if (view == null) return
        // Null means person mode. The value is kept so the answer can be checked against the mode
        // when it arrives.
        val organizationId = WasteOrganizationPrefs.activeOrganizationId()
        history = null
        historyFailed = false
        // Clearing both flags first makes render show the loading text at once.
        render()
        WasteRepository.submissions(yardId, organizationId).observeOnceWhenFinished(viewLifecycleOwner) { resource ->
            // An answer for a mode left meanwhile is dropped.
            if (resource.status == Status.LOADING ||
                organizationId != WasteOrganizationPrefs.activeOrganizationId()
            ) {
                return@observeOnceWhenFinished
            }
            historyFailed = resource.status != Status.SUCCESS
            // A failure leaves null, while a successful answer without a submission list becomes
            // empty and shows the empty text.
            history = resource.data?.body?.submissions.orEmpty().takeUnless { historyFailed }
            render()
        }
    }

    private fun render() {
        val model = MyDynamicWidgetListModel()
        model.add(heading(R.string.profile_contact_title))
        model.add(emailInput)
        model.add(phoneInput)
        if (organizations.isNotEmpty()) {
            model.add(heading(R.string.profile_mode_title))
            model.add(
                WasteModeWidget(
                    activeOrganization(),
                    organizations.size > 1,
                    ::selectPerson,
                    ::switchToOrganization,
                    ::pickOrganization
                )
            )
        }
        model.add(heading(R.string.profile_history_title))
        val items = history
        // Checked in this order: failure, then still loading (null), then no submissions, then one
        // card per submission.
        when {
            historyFailed -> model.add(W.baseTextWidget(getString(R.string.profile_history_error)))
            items == null -> model.add(W.baseTextWidget(getString(R.string.waste_loading)))
            items.isEmpty() -> model.add(W.baseTextWidget(getString(R.string.profile_history_empty)))
            else -> items.forEach { model.add(WasteHistoryCardWidget(it)) }
        }
        // Kept for rebind, which finds rows by their place in this list.
        rows = model.widgets.toList()
        w.adapter?.updateData(model)
    }

    private fun heading(@StringRes text: Int) = W.baseTextWidget(getString(text)).apply {
        textSize = getSp(20f)
        typeface = Typeface.BOLD
        accessibilityIsHeader = true
        paddingTopPx = getDp(24)
        paddingBottomPx = getDp(8)
    }

    companion object {
        private const val ARG_YARD_ID = "yardId"
        private const val ARG_ORGANIZATIONS = "organizations"
        private const val ORGANIZATION_RESULT = "profile_organization"

        fun newInstance(yardId: String, organizations: List<WasteOrganization>): EshopProfilFragment =
            EshopProfilFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_YARD_ID, yardId)
                    // Copied into an ArrayList, the type the Bundle takes for parcelable lists.
                    putParcelableArrayList(ARG_ORGANIZATIONS, ArrayList(organizations))
                }
            }

        /**
         * The whole text must match the platform's e-mail pattern; callers pass it trimmed.
         */
        fun isEmail(text: String) = Patterns.EMAIL_ADDRESS.matcher(text).matches()

        /** Digits only, spaces allowed, an optional leading "+", 9 to 15 digits. */
        fun isPhone(text: String) = Regex("""\+?\d{9,15}""").matches(text.replace(" ", ""))
    }
}
