/*
 * Wraps the sign-in and account requests in NetworkOnlyResource LiveData through load, and
 * attaches storing steps with onSuccess. Sign-in runs login first and then register with the
 * assertion it returned; register fills NiaPrefs, which the authenticated client reads for its
 * token. The storing steps run inside a LiveData map, so they happen only while the returned
 * LiveData is observed.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.model.CardsRes
import cz.jalmevel.cityguide.model.GdprRes
import cz.jalmevel.cityguide.model.NiaLoginRes
import cz.jalmevel.cityguide.model.NiaRegReq
import cz.jalmevel.cityguide.model.NiaRegRes
import cz.jalmevel.cityguide.model.NiaUserUpdateReq
import cz.jalmevel.cityguide.model.NiaUserUpdateRes
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import retrofit2.Call

/**
 * NIA sign-in, registration, consent text, cards and user data. Results that belong to the session
 * are stored when they arrive, so callers only have to observe.
 */
object NiaRepository {

    /**
     * Public client; needs no session.
     */
    fun gdpr(): LiveData<Resource<GdprRes>> = load { CityguideClient.wastePublicInstance.gdpr() }

    /** Signs in at the NIA sign-in (RC.nia.loginBaseUrl); its assertion goes on to [register]. */
    fun login(): LiveData<Resource<NiaLoginRes>> =
        load { CityguideClient.wastePublicInstance.niaLogin("${RC.nia.loginBaseUrl}login") }

    /** Registers the signed-in identity with the backend and stores the session it answers. */
    fun register(assertion: String): LiveData<Resource<NiaRegRes>> =
        load { CityguideClient.wastePublicInstance.niaRegister(NiaRegReq(assertion)) }.onSuccess { res ->
            val body = res.body
            // Only a complete answer starts a session.
            if (!body?.niaUser?.id.isNullOrBlank() && !body?.jwt?.token.isNullOrBlank()) {
                // Registration and token are stored together, because authorize needs both before
                // it sends anything.
                NiaPrefs.niaRegRes = res
                NiaPrefs.niaJWTTokenRes = body?.jwt
            }
        }

    /** Fetches the user's cards into CityguidePrefs.cards. */
    fun cards(): LiveData<Resource<CardsRes>> =
        load { CityguideClient.reservationNiaInstance.cards() }.onSuccess {
            // A missing list is stored as empty, not null, so the cards then read as known and
            // empty.
            CityguidePrefs.cards = it.body?.cards.orEmpty()
        }

    /** Saves e-mail and phone; the answered user replaces the stored one. */
    fun updateUser(request: NiaUserUpdateReq): LiveData<Resource<NiaUserUpdateRes>> =
        load { CityguideClient.reservationNiaInstance.updateUser(request) }.onSuccess { res ->
            val user = res.body?.niaUser ?: return@onSuccess
            // Only with a stored registration; the copy keeps the jwt and replaces niaUser alone,
            // and with a null body the user is not stored.
            NiaPrefs.niaRegRes?.let { NiaPrefs.niaRegRes = it.copy(body = it.body?.copy(niaUser = user)) }
        }

    /** Like WasteRepository: a call that cannot be built gives a LiveData already holding an error. */
    private fun <T> load(call: () -> Call<T>): LiveData<Resource<T>> = try {
        // call runs only when the resource asks for the call in createCall.
        object : NetworkOnlyResource<T>() {
            override fun createCall() = call()
        }.asLiveData()
    } catch (e: IllegalArgumentException) {
        // An error with an empty message and no data, already set, so observers get it at once.
        MutableLiveData(Resource.error("", null, null))
    }

    /**
     * Returns a mapped LiveData; the store function runs once per emission while it is observed.
     */
    private fun <T> LiveData<Resource<T>>.onSuccess(store: (T) -> Unit): LiveData<Resource<T>> = map {
        // Only a SUCCESS with data is stored; loading and error pass through.
        if (it.status == Status.SUCCESS) it.data?.let(store)
        // The Resource is passed on unchanged.
        it
    }
}
