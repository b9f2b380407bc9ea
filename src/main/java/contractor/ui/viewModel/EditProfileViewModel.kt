/*
 * Holds the profile screen's state. loadProfile streams repository.getProfile results into a
 * StateFlow that starts at ApiResult.Idle. updateProfile and requestVerification stream
 * repository.register and repository.verify results into two separate LiveData holders. Each call
 * starts its own coroutine in viewModelScope, so collection stops when the ViewModel is cleared,
 * and calling twice leaves two collectors writing the same holder.
 */
package contractor.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import contractor.data.remote.ApiResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import unnamed.HttpResponseResult
import contractor.dataModel.user.ProfileResponse
import unnamed.ContractorRepository

class EditProfileViewModel(private val repository: ContractorRepository) : ViewModel() {

    /**
     * Receives updateProfile results, not loadProfile ones; the loaded profile reaches observers
     * only through profileStateFlow.
     */
    private val profileLiveData = MutableLiveData<ApiResult<HttpResponseResult>>()
    /**
     * Filled from repository.verify in requestVerification; each collected result overwrites the
     * previous one.
     */
    private val updateLiveData = MutableLiveData<ApiResult<HttpResponseResult>>()
    /**
     * Starts at ApiResult.Idle so collectors get a value before loadProfile runs; as a StateFlow
     * it drops an emission equal to the current value.
     */
    private val profileState = MutableStateFlow<ApiResult<ProfileResponse>>(ApiResult.Idle)
    val profileStateFlow: StateFlow<ApiResult<ProfileResponse>> = profileState.asStateFlow()

    fun getProfileLiveData(): LiveData<ApiResult<HttpResponseResult>> = profileLiveData
    fun loadProfile() {
        viewModelScope.launch {
            // emit on a MutableStateFlow does not suspend; each result simply replaces the current
            // value.
            repository.getProfile().collect { result ->
                profileState.emit(result)
            }
        }
    }

    fun requestVerification(mobile: String, deviceToken: String) {
        viewModelScope.launch {
            // Setting value rather than posting needs the main thread, which viewModelScope's
            // dispatcher provides because collect runs in the collector's context.
            repository.verify(mobile, deviceToken)
                .collect { result ->
                    updateLiveData.value = result
                }
        }
    }

    fun updateProfile(
        mobile: String, devicetoken: String, genderId: Int, fname: String, lname: String,
        fathername: String, mellicode: String, typeId: Int, statename: String, cityId: Int, cityname: String,
        address: String, mainboss: String, mobileboss: String, coordinator: String, coordinatormobile: String,
        phone: String, fax: String, mail: String, website: String, postalcode: String

    ) {
        viewModelScope.launch {
            // Arguments are passed by position, so their order must match register's parameters;
            // swapping two Strings would still compile but send the wrong fields.
            repository.register(
                mobile,
                devicetoken,
                genderId,
                fname,
                lname,
                fathername,
                mellicode,
                typeId,
                statename,
                cityId,
                cityname,
                address,
                mainboss,
                mobileboss,
                coordinator,
                coordinatormobile,
                phone,
                fax,
                mail,
                website,
                postalcode
            ).collect { result ->
                profileLiveData.value = result
            }
        }
    }
}
