/*
 * Keeps the sign-in and profile state for the screens as LiveData. Each action launches a
 * coroutine in viewModelScope and calls ContractorRepository. It writes what the repository
 * returns or emits into a private MutableLiveData, which the screen observes through a getter. The
 * stored profile comes straight from the repository, while fetchProfile loads it once into
 * updateResult.
 */
package contractor.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import contractor.data.model.Profile
import contractor.data.remote.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import unnamed.CargoRepository
import unnamed.ContractorRepository

class AuthViewModel(private val repository: ContractorRepository,private val cargoRepo: CargoRepository) : ViewModel() {

    /**
     * Starts at 0. register replaces it with whatever insertProfile returns, so observers must
     * handle both kinds of value.
     */
    private var _stepState = MutableLiveData<Any>(0)
    private var _loadingState = MutableLiveData<Boolean>(false)

    // ✅ مقدار resultFlow اولیه (خالی)

    /** The stored profile, as the profile table holds it. */
    val rawResult: LiveData<Profile?> = repository.liveProfile
    private val _profileResult = MutableLiveData<ApiResult<Profile>>()

    private val _registerState = MutableLiveData<ApiResult<*>>()


    /**
     * Both sendCode and login write here, so each emission overwrites the last one and observers
     * cannot tell which call produced it.
     */
    private val _authResult = MutableLiveData<ApiResult<*>>()
    private val _codeResult = MutableLiveData<ApiResult<ResponseBody>>()
    private var _updateResult = MutableLiveData<Profile?>()

    val registerState: LiveData<ApiResult<*>> get() = _registerState

    val profileResult: LiveData<ApiResult<Profile>> get() = _profileResult

    val stepState: MutableLiveData<Any> get() = _stepState

    val loadingState: MutableLiveData<Boolean> get() = _loadingState

    val codeResult: LiveData<ApiResult<ResponseBody>> get() = _codeResult

    val authResult: LiveData<ApiResult<*>> get() = _authResult

    val updateResult: LiveData<Profile?> get() = _updateResult

    /**
     * The same object as rawResult.
     */
    val resultFlow: LiveData<Profile?> get() = rawResult

    fun checkSession() {
        viewModelScope.launch {
            try {
                repository.clearProfile()
                // Set to true only after clearProfile returns; if clearProfile throws, the flag is
                // set to false instead.
                _loadingState.setValue(true)
            } catch (t:Exception){
                _loadingState.setValue(false)
            }
        }
    }

    fun saveProfile(user: Profile) {
        viewModelScope.launch {
            repository.insertProfile(user)
        }
    }

    fun register(profile: Profile) {
        viewModelScope.launch {
            val result = repository.insertProfile(profile)
            // setValue works here because viewModelScope runs on the main dispatcher.
            stepState.setValue(result)
        }
    }


    fun updateProfile(profile: Profile) {
        viewModelScope.launch {
            repository.updateProfile(profile)
        }
    }

    fun sendCode(userMobile: String) {
        viewModelScope.launch {
            // The coroutine stays suspended in collect until the flow completes, pushing every
            // result in order.
            repository.sendLoginCode(userMobile).collect {result->
                _authResult.setValue(result)
            }
        }
    }

    fun login(userName: String, token: String, deviceToken: String, mobile: String, fcmToken: String) {
        viewModelScope.launch {
            repository.registerContractor(userName, token,deviceToken,mobile,fcmToken).collect {
                _authResult.setValue(it)
            }
        }
    }
    fun verifyCode(code: String, mobile: String) {
        viewModelScope.launch {
            repository.verifyCode(code, mobile).collect {
                _codeResult.setValue(it)
            }
        }
    }

    fun fetchProfile() = viewModelScope.launch(Dispatchers.IO) {
        // This coroutine runs on Dispatchers.IO, so postValue is needed; calling setValue off the
        // main thread throws.
        _updateResult.postValue(repository.loadProfile())
    }

}
