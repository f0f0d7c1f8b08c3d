package cz.jalmevel.cityguide.fragment.waste

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.model.WasteSubmission
import cz.jalmevel.cityguide.model.WasteSubmissionPayload
import cz.jalmevel.cityguide.model.WasteSubmissionReq
import cz.jalmevel.cityguide.model.WasteSubmissionRes
import cz.jalmevel.cityguide.model.WasteSubmissionValue
import cz.jalmevel.cityguide.repository.WasteRepository
import cz.jalmevel.cityguide.utils.WasteAccess
import cz.jalmevel.cityguide.utils.WasteSubmissionPrefs
import cz.jalmevel.cityguide.utils.WasteVehicles
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status

/**
 * Owns the waste-submission request. The result is kept on the view model, so a recreated
 * fragment still receives it.
 */
class WasteSubmissionViewModel(
    private val post: (String, WasteSubmissionReq, String?) -> LiveData<Resource<WasteSubmissionRes>> =
        WasteRepository::submit,
    private val owner: () -> String? = WasteAccess::currentOwner,
    private val persist: (WasteFlowState, WasteSubmission) -> Unit = WasteSubmissionPrefs::save
) : ViewModel() {

    /**
     * Null means there is nothing to deliver, either because nothing has run yet or because the
     * result was consumed.
     */
    val result = MutableLiveData<Resource<WasteSubmissionRes>>()

    /** State saved after a confirmed submission; null until then or after [clearConfirmed]. */
    private var confirmed: WasteFlowState? = null

    /** Request in flight and its observer; non-null while a submission is running. */
    private var pending: LiveData<Resource<WasteSubmissionRes>>? = null
    private var pendingObserver: Observer<Resource<WasteSubmissionRes>>? = null

    /**
     * Submits the form. Protected against a double tap (a new request does not start while the
     * previous one is running) and against mismatched data: the state must belong to the current
     * user, must be unlocked and must have a license plate and quantities. A switch to a different
     * user while the request is running is handled separately below.
     */
    fun submit(state: WasteFlowState) {
        // While pending is non-null, every further call returns here, so at most one request runs.
        if (pending != null) return
        if (state.ownerId != owner()) return
        if (!state.canEdit) return

        val licensePlate = state.licensePlate ?: return
        val quantities = state.quantities ?: return
        if (quantities.isEmpty()) return

        val req = WasteSubmissionReq(
            WasteSubmissionPayload(
                WasteVehicles.plateOrNull(licensePlate),
                quantities.map { WasteSubmissionValue(it.key, it.value.toDouble()) }
            )
        )

        // Published before the call starts, so observers show progress at once.
        result.value = Resource.loading(null)
        val source = post(state.yardId, req, state.organizationId)
        pending = source
        pendingObserver = object : Observer<Resource<WasteSubmissionRes>> {
            override fun onChanged(value: Resource<WasteSubmissionRes>) {
                // LOADING emissions are skipped, so only the first finished value is handled and
                // the observer stays attached until it arrives.
                if (value.status == Status.LOADING) return
                source.removeObserver(this)
                // Cleared before result is set, so an observer reacting to the result can start a
                // new submission.
                pending = null
                pendingObserver = null
                when {
                    // The user has switched since the tap: the result does not belong to them,
                    // so it is not saved and an error is reported instead.
                    state.ownerId != owner() ->
                        result.value = Resource.error("", null, null)
                    // A successful response without a submission id is treated as an error.
                    value.status == Status.SUCCESS
                        && value.data?.body?.submission?.id.isNullOrBlank() ->
                        result.value = Resource.error("", null, null)
                    value.status == Status.SUCCESS -> {
                        // The branch above already rejected a null or blank id, so this is
                        // non-null.
                        val submission = value.data?.body?.submission!!
                        // Must be set before result.value below, because observers read
                        // getConfirmed() as soon as the success arrives.
                        confirmed = state.copy(
                            submissionId = submission.id,
                            canEdit = submission.canEdit != false
                        )
                        // Persisted before the result is published.
                        persist(confirmed!!, submission)
                        result.value = value
                    }
                    else -> result.value = value
                }
            }
        }
        // observeForever, because a view model has no lifecycle. The observer is removed on the
        // finished value or in onCleared.
        source.observeForever(pendingObserver!!)
    }

    fun consumeResult() {
        result.value = null
    }

    fun clearConfirmed() {
        confirmed = null
    }

    fun getConfirmed(): WasteFlowState? = confirmed

    /**
     * Detaches the observer so the request no longer holds this view model. A late result is then
     * never published.
     */
    override fun onCleared() {
        pendingObserver?.let { pending?.removeObserver(it) }
    }
}
