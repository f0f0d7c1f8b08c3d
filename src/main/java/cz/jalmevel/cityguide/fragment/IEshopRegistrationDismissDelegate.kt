package cz.jalmevel.cityguide.fragment

/**
 * Implemented by a parent fragment that wants to know when the registration
 * flow was dismissed without continuing.
 */
interface IEshopRegistrationDismissDelegate {
    /**
     * Called only when the consent dialog closes without continuing, outside configuration
     * changes.
     */
    fun registrationDismissed()
}
