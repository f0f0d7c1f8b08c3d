// Stand-in for the maker's et_kutils network-only request, written from this app's callers.
package cz.jalmevel.et_kutils.network.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Runs the Retrofit call of [createCall] once and reports it as [Resource]s: LOADING first, then
 * SUCCESS with the body, ERROR_AUTHORIZATION for HTTP 401, ERROR with the error body text for
 * another failed status, or ERROR with the exception when the call fails. Results arrive on the
 * main thread.
 */
abstract class NetworkOnlyResource<T> {
    private val result = MutableLiveData<Resource<T>>(Resource.loading(null))

    abstract fun createCall(): Call<T>

    /** Starts the call; an exception from [createCall] reaches the caller. */
    fun asLiveData(): LiveData<Resource<T>> {
        createCall().enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                result.postValue(
                    if (response.isSuccessful) {
                        Resource(Status.SUCCESS, response.body(), null)
                    } else {
                        Resource(
                            if (response.code() == 401) Status.ERROR_AUTHORIZATION else Status.ERROR,
                            null,
                            response.errorBody()?.string()
                        )
                    }
                )
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                result.postValue(Resource.error(t.message, null, t))
            }
        })
        return result
    }
}
