/*
 * Stores a single organization choice in shared preferences as three entries (owner, organization
 * id, active flag) and reads it back through forOwner, which treats a record of another owner, or
 * one without an id, as an empty selection for the current owner. The public methods take the
 * owner from WasteAccess.currentOwner(). The select and sanitize methods do nothing when that
 * owner is null. sanitize rewrites the record when its id is missing from the supplied list.
 */
package cz.jalmevel.cityguide.utils

import androidx.core.content.edit
import cz.jalmevel.cityguide.model.WasteOrganization

/** Persists the selected waste organization for a single owner. */
object WasteOrganizationPrefs {
    private const val OWNER = "WASTE_ORGANIZATION_OWNER"
    private const val ORGANIZATION = "WASTE_ORGANIZATION_ID"
    private const val ACTIVE = "WASTE_ORGANIZATION_ACTIVE"

    data class Selection(
        val owner: String? = null,
        val organizationId: String? = null,
        val active: Boolean = false,
    )

    private fun read(): Selection = NiaPrefs.prefs.run {
        Selection(
            owner = getString(OWNER, null),
            organizationId = getString(ORGANIZATION, null),
            active = getBoolean(ACTIVE, false),
        )
    }

    private fun write(selection: Selection) {
        NiaPrefs.prefs.edit {
            putString(OWNER, selection.owner)
            putString(ORGANIZATION, selection.organizationId)
            putBoolean(ACTIVE, selection.active)
        }
    }

    fun activeOrganizationId(): String? = activeId(read(), WasteAccess.currentOwner())

    /**
     * Returns the owner's most recent organization choice, also while person mode is selected.
     */
    fun lastOrganizationId(): String? = forOwner(read(), WasteAccess.currentOwner()).organizationId

    fun selectOrganization(id: String) {
        val owner = WasteAccess.currentOwner() ?: return
        write(Selection(owner, id, true))
    }

    fun selectNaturalPerson() {
        val owner = WasteAccess.currentOwner() ?: return
        // Only the active flag changes, so the stored organization id survives and
        // lastOrganizationId can still return it while person mode is selected.
        write(forOwner(read(), owner).copy(owner = owner, active = false))
    }

    /**
     * Drops a stored organization that is no longer among the given ones, returning to person mode.
     *
     * @return true if the active organization id changed.
     */
    fun sanitize(organizations: List<WasteOrganization>?): Boolean {
        val owner = WasteAccess.currentOwner() ?: return false
        val current = read()
        val validIds = organizations.orEmpty().mapNotNull { it.id }
        val sanitized = sanitized(current, owner, validIds)
        if (sanitized != current) write(sanitized)
        // The active ids are compared rather than the records. For example, a stored inactive id
        // "A" that is missing from the list is still rewritten to an empty selection, but both
        // active ids are null, so the method returns false.
        return activeId(current, owner) != activeId(sanitized, owner)
    }

    fun clear() {
        NiaPrefs.prefs.edit {
            remove(OWNER)
            remove(ORGANIZATION)
            remove(ACTIVE)
        }
    }

    fun activeId(selection: Selection, owner: String?): String? =
        forOwner(selection, owner).takeIf(Selection::active)?.organizationId

    fun forOwner(selection: Selection, owner: String?): Selection =
        if (owner == null || selection.owner != owner || selection.organizationId.isNullOrBlank()) {
            Selection(owner = owner)
        } else {
            selection
        }

    fun sanitized(selection: Selection, owner: String, ids: List<String>): Selection {
        val scoped = forOwner(selection, owner)
        return if (scoped.organizationId in ids) scoped else Selection(owner = owner)
    }
}
