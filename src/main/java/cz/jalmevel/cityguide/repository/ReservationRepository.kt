/*
 * Loads reservation data as LiveData of Resource and chooses between the public and the
 * authenticated client. Venue detail and pickable cells decide through signedIn when the call is
 * created, so the choice follows the session at request time; organizations always go through the
 * authenticated client, which fails the call in authorize when there is no session. Each method
 * returns a LiveData already holding an error when building the call throws
 * IllegalArgumentException.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.jalmevel.cityguide.model.ReservationOrganizationsRes
import cz.jalmevel.cityguide.model.ReservationPickableCellsRes
import cz.jalmevel.cityguide.model.ReservationVenueDetailRes
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.utils.WasteAccess
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource
import cz.jalmevel.et_kutils.network.vo.Resource

object ReservationRepository {

    /**
     * Authenticated client only: the organizations the signed-in user may book for.
     */
    fun reservationMyOrganizations(): LiveData<Resource<ReservationOrganizationsRes>> {
        return try {
            object : NetworkOnlyResource<ReservationOrganizationsRes>() {
                /**
                 * Signed out, this call stops in authorize with NoRegistrationException before
                 * anything is sent.
                 */
                override fun createCall() = CityguideClient.reservationNiaInstance.reservationMyOrganizations()
            }.asLiveData()
        } catch (e: IllegalArgumentException) {
            // An error with an empty message and no data.
            MutableLiveData<Resource<ReservationOrganizationsRes>>(
                Resource.error("", null, null)
            )
        }
    }

    /**
     * Signed in, the authenticated client asks with the organization (the backend then offers
     * its tier); signed out, the public client asks without it.
     */
    fun reservationVenueDetail(
        venueId: String,
        organizationId: String?
    ): LiveData<Resource<ReservationVenueDetailRes>> {
        return try {
            object : NetworkOnlyResource<ReservationVenueDetailRes>() {
                /**
                 * With a stored registration and token that signedIn accepts, the request carries
                 * organizationId; otherwise the public call is made and organizationId is dropped.
                 */
                override fun createCall() = if (signedIn()) {
                    CityguideClient.reservationNiaInstance.reservationVenueDetail(venueId, organizationId)
                } else {
                    CityguideClient.wastePublicInstance.reservationVenueDetail(venueId)
                }
            }.asLiveData()
        } catch (e: IllegalArgumentException) {
            // The only one of these errors with a message for the user.
            MutableLiveData<Resource<ReservationVenueDetailRes>>(
                Resource.error("Nepodařilo se načíst detail rezervace.", null, null)
            )
        }
    }

    /**
     * The venue's slots of the coming days, priced for the user like the detail.
     */
    fun reservationPickableCells(
        venueId: String,
        organizationId: String?
    ): LiveData<Resource<ReservationPickableCellsRes>> {
        return try {
            object : NetworkOnlyResource<ReservationPickableCellsRes>() {
                /**
                 * The same decision as for the detail, so slots and detail are asked the same way
                 * within one session.
                 */
                override fun createCall() = if (signedIn()) {
                    CityguideClient.reservationNiaInstance.reservationPickableCells(venueId, organizationId)
                } else {
                    CityguideClient.wastePublicInstance.reservationPickableCells(venueId)
                }
            }.asLiveData()
        } catch (e: IllegalArgumentException) {
            // An error with an empty message and no data.
            MutableLiveData<Resource<ReservationPickableCellsRes>>(
                Resource.error("", null, null)
            )
        }
    }

    /**
     * Passes the raw, possibly null token and whether a registration is stored, the same two
     * things authorize checks.
     */
    private fun signedIn() = WasteAccess.useAuthenticatedRequest(
        NiaPrefs.niaJWTTokenRes?.token,
        NiaPrefs.niaRegRes != null
    )
}
