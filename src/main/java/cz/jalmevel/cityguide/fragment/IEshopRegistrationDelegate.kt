package cz.jalmevel.cityguide.fragment

/** Implemented by a parent fragment that wants to know when the registration succeeded. */
interface IEshopRegistrationDelegate {
    /** Called once the sign-in and registration are stored. */
    fun registrationDone()
}
