/*
 * Runs two redress requests through RedressRepository. submitRedress publishes its flow's results
 * to redressStatus, and updateRedress publishes to redressResult, each through a read-only
 * LiveData getter. Both collect in viewModelScope, so the work stops when the ViewModel is
 * cleared.
 */
package contractor.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import contractor.data.remote.ApiResult
import kotlinx.coroutines.launch
import contractor.data.model.GetRedressFollowUpForFreeGoodByDriverDatum
import contractor.data.model.ListResponse
import contractor.data.model.RedressDataResponse
import unnamed.RedressRepository

class RedressViewModel(
    private val repository: RedressRepository
) : ViewModel() {

    private val redressStatus = MutableLiveData<ApiResult<ListResponse<GetRedressFollowUpForFreeGoodByDriverDatum>>>()
    fun getRedressStatus(): LiveData<ApiResult<ListResponse<GetRedressFollowUpForFreeGoodByDriverDatum>>> = redressStatus

    private val redressResult = MutableLiveData<ApiResult<ListResponse<RedressDataResponse>>>()
    fun getRedressResult(): LiveData<ApiResult<ListResponse<RedressDataResponse>>> = redressResult

    fun submitRedress(username: String, token: String, deviceToken: String, mobile: String, redressId: String) {
        viewModelScope.launch {
            // The repository takes redressId third and deviceToken last, an order that differs
            // from this method's own parameters; keep this mapping when editing either signature.
            repository.submitRedress(username, token, redressId, mobile, deviceToken)
                .collect { result ->
                    redressStatus.value = result
                }
        }
    }

    fun updateRedress(username: String, token: String, deviceToken: String, mobile: String, redressId: Int) {
        viewModelScope.launch {
            // Reorders the arguments the same way as submitRedress, but redressId is an Int here,
            // not a String.
            repository.updateRedress(username, token, redressId, mobile, deviceToken)
                .collect { result ->
                    redressResult.value = result
                }
        }
    }
}
