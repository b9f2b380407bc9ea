/*
 * Sends a message request through MessagesRepository and publishes each result of the returned
 * flow on the LiveData that getMessages exposes.
 */
package contractor.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import contractor.data.remote.ApiResult
import kotlinx.coroutines.launch
import unnamed.HttpResponseResult
import unnamed.MessagesRepository

class MessagesViewModel(private val repository: MessagesRepository) : ViewModel() {
    private val messagesLiveData = MutableLiveData<ApiResult<HttpResponseResult>>()
    fun getMessages(): LiveData<ApiResult<HttpResponseResult>> = messagesLiveData

    fun sendMessage(devicetoken: String, messageType: Int, mobile: String) {
        viewModelScope.launch {
            // Each result replaces the previous value, so an observer that attaches late sees only
            // the latest; every call launches another collector in viewModelScope.
            repository.sendMessage(devicetoken, messageType, mobile).collect { result ->
                messagesLiveData.value = result
            }
        }
    }
}
