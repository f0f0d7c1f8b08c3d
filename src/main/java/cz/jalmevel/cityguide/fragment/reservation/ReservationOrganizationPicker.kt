/*
 * Adds a toolbar action to the reservation screens through which a signed-in user chooses the
 * organization to book for, and keeps that choice under one key in NiaPrefs.prefs. shouldShow
 * gates both the item and the stored value on a non-blank session token, so selectedOrganizationId
 * returns null once the token is gone, even while the key is still stored. The dialog is built
 * anew on every click, so it always marks the current selection.
 */
package cz.jalmevel.cityguide.fragment.reservation

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ReservationOrganization
import cz.jalmevel.cityguide.utils.NiaPrefs

/**
 * The toolbar item of the reservation screens that picks the organization the user books for,
 * or none. The choice is kept with the session, so signing out forgets it.
 */
object ReservationOrganizationPicker {
    /**
     * Key of the chosen id in NiaPrefs.prefs; writing null for none removes the key, which reads
     * back as null.
     */
    private const val ORGANIZATION = "RESERVATION_ORGANIZATION_ID"

    /** Only a signed-in user has organizations. */
    fun shouldShow(): Boolean = !NiaPrefs.niaJWTTokenRes?.token.isNullOrBlank()

    /** The chosen organization's id, or null for none or when signed out. */
    fun selectedOrganizationId(): String? =
        if (shouldShow()) NiaPrefs.prefs.getString(ORGANIZATION, null) else null

    /**
     * Adds the item when signed in and the user has organizations. Picking one (or none) in its
     * dialog stores the choice and calls [onChanged]; picking the current one changes nothing.
     */
    fun addToolbarItem(
        fragment: Fragment,
        menu: Menu,
        inflater: MenuInflater,
        organizations: List<ReservationOrganization>,
        onChanged: () -> Unit
    ) {
        // The stored value is the id, so entries without one cannot be offered; a list holding
        // only such entries hides the item.
        val choices = organizations.filter { !it.id.isNullOrBlank() }
        if (!shouldShow() || choices.isEmpty()) return

        menu.add(fragment.getString(R.string.reservation_organization)).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener {
                // Index 0 is the none entry with id null, so dialog index i maps to ids[i] and
                // choices[i - 1].
                val ids = listOf(null) + choices.map { it.id }
                // Parallel to ids; a missing name shows the id.
                val names = listOf(fragment.getString(R.string.reservation_organization_none)) +
                    choices.map { it.name ?: it.id.orEmpty() }
                // indexOf(null) gives 0 when nothing is chosen; a stored id missing from ids
                // (stored "b", ids [null, "a"]) gives -1, which becomes 0.
                val current = ids.indexOf(selectedOrganizationId()).coerceAtLeast(0)
                AlertDialog.Builder(fragment.requireContext())
                    .setTitle(R.string.reservation_organization_title)
                    .setSingleChoiceItems(names.toTypedArray(), current) { dialog, which ->
                        dialog.dismiss()
                        if (which != current) {
                            NiaPrefs.prefs.edit { putString(ORGANIZATION, ids[which]) }
                            onChanged()
                        }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
                // Marks the click as handled.
                true
            }
        }
    }
}
