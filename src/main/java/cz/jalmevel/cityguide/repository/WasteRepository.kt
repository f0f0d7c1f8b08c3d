/*
 * Each method wraps a network-only resource in LiveData for yard detail, submitting waste or
 * listing submissions. If building the resource throws IllegalArgumentException, the method
 * returns LiveData that already holds an error Resource. Only yardDetail chooses a client, using
 * WasteAccess with the stored token and registration state. submit and submissions always use
 * reservationNiaInstance.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.jalmevel.cityguide.model.WasteSubmissionReq
import cz.jalmevel.cityguide.model.WasteSubmissionRes
import cz.jalmevel.cityguide.model.WasteSubmissionsListRes
import cz.jalmevel.cityguide.model.WasteYardDetailRes
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.utils.WasteAccess
import cz.jalmevel.cityguide.utils.WasteOrganizationPrefs
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource
import cz.jalmevel.et_kutils.network.vo.Resource

object WasteRepository {

    /**
     * Kotlin evaluates the default argument on every call, so a changed active organization
     * applies to the next request.
     */
    fun yardDetail(
        id: String,
        organizationId: String? = WasteOrganizationPrefs.activeOrganizationId()
    ): LiveData<Resource<WasteYardDetailRes>> {
        return try {
            object : NetworkOnlyResource<WasteYardDetailRes>() {
                /**
                 * Passes the token, possibly null, and whether a registration response is stored.
                 * A true result sends organizationId, a false one drops it.
                 */
                override fun createCall() = if (WasteAccess.useAuthenticatedRequest(
                        NiaPrefs.niaJWTTokenRes?.token,
                        NiaPrefs.niaRegRes != null
                    )
                ) {
                    CityguideClient.reservationNiaInstance.wasteYardDetail(id, organizationId)
                } else {
                    // The public endpoint takes only the yard id.
                    CityguideClient.wastePublicInstance.wasteYardDetail(id)
                }
            }.asLiveData()
        } catch (e: IllegalArgumentException) {
            // Callers observe this error Resource the same way as a failed request.
            MutableLiveData<Resource<WasteYardDetailRes>>(
                Resource.error("Nepodařilo se načíst detail sběrného dvora.", null, null)
            )
        }
    }

    /**
     * Unlike the other methods, organizationId has no default and may be null.
     */
    fun submit(
        id: String,
        request: WasteSubmissionReq,
        organizationId: String?
    ): LiveData<Resource<WasteSubmissionRes>> {
        return try {
            object : NetworkOnlyResource<WasteSubmissionRes>() {
                override fun createCall() = CityguideClient.reservationNiaInstance.wasteSubmit(
                    id,
                    request,
                    organizationId
                )
            }.asLiveData()
        } catch (e: IllegalArgumentException) {
            MutableLiveData<Resource<WasteSubmissionRes>>(
                Resource.error("", null, null)
            )
        }
    }

    fun submissions(
        yardId: String,
        organizationId: String? = WasteOrganizationPrefs.activeOrganizationId()
    ): LiveData<Resource<WasteSubmissionsListRes>> {
        return try {
            object : NetworkOnlyResource<WasteSubmissionsListRes>() {
                override fun createCall() = CityguideClient.reservationNiaInstance.wasteSubmissions(
                    yardId,
                    organizationId
                )
            }.asLiveData()
        } catch (e: IllegalArgumentException) {
            MutableLiveData<Resource<WasteSubmissionsListRes>>(
                Resource.error("", null, null)
            )
        }
    }
}
