/*
 * Declares the backend endpoints as two Retrofit interfaces and builds one client for each from a
 * shared Moshi instance and the base URL RC.backendUrl. The public client sends requests
 * unchanged; the authenticated client sends every request through authorize, which reads the
 * session from NiaPrefs when the request is sent, so a token stored later is used without
 * rebuilding anything. Each client is created on first access and reused afterwards, and both post
 * their callbacks to the main looper.
 */
package cz.jalmevel.cityguide.preparator

import android.os.Handler
import android.os.Looper
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.EnumJsonAdapter
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.model.CardsRes
import cz.jalmevel.cityguide.model.GdprRes
import cz.jalmevel.cityguide.model.NiaLoginRes
import cz.jalmevel.cityguide.model.NiaRegReq
import cz.jalmevel.cityguide.model.NiaRegRes
import cz.jalmevel.cityguide.model.NiaUserUpdateReq
import cz.jalmevel.cityguide.model.NiaUserUpdateRes
import cz.jalmevel.cityguide.model.ReservationOrganizationsRes
import cz.jalmevel.cityguide.model.ReservationPickableCellsRes
import cz.jalmevel.cityguide.model.ReservationPriceTier
import cz.jalmevel.cityguide.model.ReservationUnavailableReason
import cz.jalmevel.cityguide.model.ReservationVenueDetailRes
import cz.jalmevel.cityguide.model.ReservationVenueType
import cz.jalmevel.cityguide.model.WasteSubmissionReq
import cz.jalmevel.cityguide.model.WasteSubmissionRes
import cz.jalmevel.cityguide.model.WasteSubmissionsListRes
import cz.jalmevel.cityguide.model.WasteYardDetailRes
import cz.jalmevel.cityguide.utils.NiaPrefs
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import java.util.Date

/** Requests that need no sign-in. */
interface CityguidePublicApi {
    /**
     * Relative to RC.backendUrl; Retrofit inserts id as an encoded path segment.
     */
    @GET("api/v1/public/waste/collection_yards/{id}")
    fun wasteYardDetail(@Path("id") id: String): Call<WasteYardDetailRes>

    @GET("api/v1/public/nia/gdpr")
    fun gdpr(): Call<GdprRes>

    /** NIA sign-in at RC.nia.loginBaseUrl. */
    @POST
    fun niaLogin(@Url url: String): Call<NiaLoginRes>

    /**
     * Moshi serializes the body as an object holding the assertion.
     */
    @POST("api/v1/public/nia/register")
    fun niaRegister(@Body request: NiaRegReq): Call<NiaRegRes>

    /**
     * No organization parameter; ReservationRepository uses this variant only when it does not
     * send the authenticated request.
     */
    @GET("api/v1/public/reservation/venues/{id}")
    fun reservationVenueDetail(@Path("id") id: String): Call<ReservationVenueDetailRes>

    @GET("api/v1/public/reservation/venues/{id}/pickable_cells")
    fun reservationPickableCells(@Path("id") id: String): Call<ReservationPickableCellsRes>
}

/** Requests of the signed-in user. */
interface CityguideNiaApi {
    @GET("api/v1/nia/waste/collection_yards/{id}")
    fun wasteYardDetail(
        @Path("id") id: String,
        @Query("organization_id") organizationId: String?
    ): Call<WasteYardDetailRes>

    /**
     * The submission goes in the body and the organization in the query; a null organizationId is
     * left out, as above.
     */
    @POST("api/v1/nia/waste/collection_yards/{id}/waste_submissions")
    fun wasteSubmit(
        @Path("id") id: String,
        @Body request: WasteSubmissionReq,
        @Query("organization_id") organizationId: String?
    ): Call<WasteSubmissionRes>

    @GET("api/v1/nia/waste/collection_yards/{id}/waste_submissions")
    fun wasteSubmissions(
        @Path("id") id: String,
        @Query("organization_id") organizationId: String?
    ): Call<WasteSubmissionsListRes>

    @GET("api/v1/nia/cards")
    fun cards(): Call<CardsRes>

    @PATCH("api/v1/nia/user")
    fun updateUser(@Body request: NiaUserUpdateReq): Call<NiaUserUpdateRes>

    /**
     * Takes no organization, because its answer is what the picker offers.
     */
    @GET("api/v1/nia/reservation/organizations")
    fun reservationMyOrganizations(): Call<ReservationOrganizationsRes>

    /**
     * Used for the signed-in case with the organization chosen in the picker, or null for none.
     */
    @GET("api/v1/nia/reservation/venues/{id}")
    fun reservationVenueDetail(
        @Path("id") id: String,
        @Query("organization_id") organizationId: String?
    ): Call<ReservationVenueDetailRes>

    @GET("api/v1/nia/reservation/venues/{id}/pickable_cells")
    fun reservationPickableCells(
        @Path("id") id: String,
        @Query("organization_id") organizationId: String?
    ): Call<ReservationPickableCellsRes>
}

object CityguideClient {
    /**
     * KotlinJsonAdapterFactory is added last because Moshi asks adapters in the order they were
     * added, so the per-class date and enum adapters win. nullSafe turns a JSON null into null
     * instead of an exception. The fallbacks make an unknown string parse rather than fail the
     * response: "stadium" as a venue type reads as UNKNOWN, and an unknown tier reads as null, so
     * displayedPriceTier is null.
     */
    private val moshi = Moshi.Builder()
        .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
        // Enum values this app does not know read as the fallback instead of failing the response.
        .add(
            ReservationVenueType::class.java,
            EnumJsonAdapter.create(ReservationVenueType::class.java)
                .withUnknownFallback(ReservationVenueType.UNKNOWN).nullSafe()
        )
        .add(
            ReservationUnavailableReason::class.java,
            EnumJsonAdapter.create(ReservationUnavailableReason::class.java)
                .withUnknownFallback(ReservationUnavailableReason.UNKNOWN).nullSafe()
        )
        .add(
            ReservationPriceTier::class.java,
            EnumJsonAdapter.create(ReservationPriceTier::class.java).withUnknownFallback(null).nullSafe()
        )
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * A plain OkHttpClient without the interceptor, so public requests never carry the token.
     */
    val wastePublicInstance: CityguidePublicApi by lazy {
        retrofit(OkHttpClient()).create(CityguidePublicApi::class.java)
    }

    /** Adds the user's token; without a registration or token the call fails before it is sent. */
    val reservationNiaInstance: CityguideNiaApi by lazy {
        // A separate OkHttpClient, because the interceptor would otherwise apply to public calls
        // too.
        retrofit(OkHttpClient.Builder().addInterceptor(::authorize).build())
            .create(CityguideNiaApi::class.java)
    }

    /**
     * OkHttp hands an IOException thrown here to the call's failure path, so nothing is sent and
     * the caller sees an error.
     */
    private fun authorize(chain: Interceptor.Chain): Response {
        // The registration is checked before the token, so a missing registration and a stored
        // registration without a usable token raise different exceptions.
        if (NiaPrefs.niaRegRes == null) throw NoRegistrationException()
        val token = NiaPrefs.niaJWTTokenRes?.token?.takeIf(String::isNotBlank)
            ?: throw NiaRegistrationException()
        // header replaces any Authorization value the request already has.
        return chain.proceed(
            chain.request().newBuilder().header("Authorization", "Bearer $token").build()
        )
    }

    // Results are delivered on the main thread, where the LiveData they feed must be set.
    private fun retrofit(client: OkHttpClient) = Retrofit.Builder()
        .baseUrl(RC.backendUrl)
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
}
