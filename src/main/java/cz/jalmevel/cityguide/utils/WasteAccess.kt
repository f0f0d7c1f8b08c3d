package cz.jalmevel.cityguide.utils

/** Sign-in and access rules of the waste flow. */
object WasteAccess {
    /** The signed-in user's id; NiaPrefs holds it. */
    fun currentOwner(): String? = NiaPrefs.currentOwner()

    /**
     * A registration or a token means signed in, so the authenticated client is used; when one of
     * them is missing, that client fails and the caller drops the broken session.
     */
    fun useAuthenticatedRequest(token: String?, hasRegistration: Boolean): Boolean =
        hasRegistration || !token.isNullOrBlank()

    /** Signed in with a token, not loading, and access not explicitly denied (null = unknown). */
    fun canContinue(token: String?, canAccess: Boolean?, loading: Boolean): Boolean =
        !token.isNullOrBlank() && !loading && canAccess != false
}
