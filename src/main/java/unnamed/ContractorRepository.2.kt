package unnamed

import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import contractor.data.model.Profile
import contractor.data.remote.ApiResult
import contractor.data.remote.SafeApiCall
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class ContractorRepository(private val dao: ContractorDao,private val dibaApiService: ContractorApi,private val ioDispatcher: CoroutineDispatcher) {

    private var liveProfile: LiveData<Profile?> = dao.observeProfile().asLiveData()
    suspend fun insertProfile(profile: Profile) = withContext(ioDispatcher){dao.insert(profile)}
    suspend fun clearProfile() = withContext(ioDispatcher){dao.clear()}
    suspend fun loadProfile(): Profile?{ return dao.load()}
    suspend fun updateProfile(profile: Profile) = withContext(ioDispatcher){dao.update(profile)}
    suspend fun deleteProfile(profile: Profile) = withContext(ioDispatcher){dao.delete(profile)}

    /**
     * Each collection starts with Idle and then emits at most one result. An Empty result emits
     * nothing after Idle, and any exception becomes a NetworkError that carries only its message.
     */
    fun verifyCode(code: String, mobile:String): Flow<ApiResult> = flow {
        emit(ApiResult.Idle)
        try {
            // The version argument concatenates to "1.0.6-sample / 6". The OS argument joins
            // release and SDK level, for example "13/33".
            val result = SafeApiCall.executeWithHttpErrors(ioDispatcher){dibaApiService.registerDevice("YOUR_APP_ID","YOUR_API_SECRET",mobile,code,Build.MANUFACTURER+' '+Build.MODEL,"1.0.6-sample / "+6,(Build.VERSION.RELEASE+'/'+Build.VERSION.SDK_INT))}
            when(result){
                is ApiResult.Success -> {emit(result)}
                is ApiResult.Empty -> {}//NoAction
                is ApiResult.NetworkError -> {emit(ApiResult.NetworkError(result.code, result.message))}
                is ApiResult.GenericError -> {emit(ApiResult.GenericError(message = result.message))}
                ApiResult.Idle-> {emit(ApiResult.Idle)}
            }
        }
        catch (e: Exception){emit(ApiResult.NetworkError(message = e.message?:e.localizedMessage))}
    }
    suspend fun sendLoginCode(mobile: String): Flow<ApiResult> = flow {
        emit(ApiResult.Idle)
        // This has no try/catch, so an exception reaches the collector instead of becoming a
        // NetworkError.
        val result = SafeApiCall.executeWithHttpErrors(ioDispatcher){dibaApiService.sendLoginCode("YOUR_APP_ID","YOUR_API_SECRET",mobile)}
        emit(result)
    }
    suspend fun registerContractor(mobile:String,code:String,fName:String,lName:String,nationalCode:String ): Flow<ApiResult> = flow {
        emit(ApiResult.Idle)
        val result = SafeApiCall.executeWithHttpErrors(ioDispatcher){dibaApiService.registerContractor(mobile,code,lName,fName,nationalCode)}
        emit(result)
    }

}
