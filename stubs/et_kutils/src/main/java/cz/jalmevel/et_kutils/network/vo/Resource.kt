// Stand-in for the maker's et_kutils network result holder, written from this app's callers.
package cz.jalmevel.et_kutils.network.vo

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

enum class Status { LOADING, SUCCESS, ERROR, ERROR_AUTHORIZATION }

/** One state of a request: its [status], the [data] if any, and the failure's [message] and [exception]. */
class Resource<out T>(
    val status: Status,
    val data: T?,
    val message: String?,
    val exception: Throwable? = null
) {
    companion object {
        fun <T> error(msg: String?, data: T?, exception: Throwable?): Resource<T> =
            Resource(Status.ERROR, data, msg, exception)

        fun <T> loading(data: T?): Resource<T> = Resource(Status.LOADING, data, null)
    }
}

/**
 * Hands every state to [observer] and stops observing after the first one that is not LOADING.
 */
fun <T> LiveData<Resource<T>>.observeOnceWhenFinished(
    owner: LifecycleOwner,
    observer: (Resource<T>) -> Unit
) {
    observe(owner, object : Observer<Resource<T>> {
        override fun onChanged(value: Resource<T>) {
            if (value.status != Status.LOADING) removeObserver(this)
            observer(value)
        }
    })
}

/** The same as the extension, with the live data first. */
@JvmName("observeOnceWhenFinishedOf")
fun <T> observeOnceWhenFinished(
    liveData: LiveData<Resource<T>>,
    owner: LifecycleOwner,
    observer: (Resource<T>) -> Unit
) = liveData.observeOnceWhenFinished(owner, observer)
