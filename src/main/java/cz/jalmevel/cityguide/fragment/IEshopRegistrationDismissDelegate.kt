package cz.jalmevel.cityguide.fragment

/**
 * Implemented by a parent fragment that wants to know when the registration
 * flow was dismissed without continuing.
 */
interface IEshopRegistrationDismissDelegate {
    /**
     * Called when the consent dialog closes without continuing, or the registration dialog
     * closes, outside configuration changes.
     */
    fun registrationDismissed()
}
