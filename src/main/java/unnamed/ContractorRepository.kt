/*
 * Wraps a remote contractor API and a local profile DAO behind one repository. Each network method
 * returns a cold Flow: nothing runs until it is collected, and each collection first emits a state
 * marker and then makes a fresh call. Most calls go through SafeApiCall on ioDispatcher, which
 * turns the outcome into an ApiResult; getProfile instead calls the API directly and turns
 * failures into results with catch. The profile methods run most DAO work on ioDispatcher, and
 * liveProfile exposes the DAO's observed profile as LiveData.
 */
package unnamed

import android.os.Build
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import contractor.data.model.Profile
import contractor.data.remote.ApiResult
import contractor.data.remote.SafeApiCall
import contractor.dataModel.user.ProfileResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import okhttp3.ResponseBody

/**
 * ioDispatcher is passed to SafeApiCall for the network calls and used for the DAO writes and
 * clear.
 */
class ContractorRepository(
    private val dao: ProfileDao,
    private val api: ContractorApi,
    private val ioDispatcher: CoroutineDispatcher
){

    /**
     * Emits Empty and then whatever SafeApiCall.execute returns. It is the only call here that
     * uses execute rather than executeWithHttpErrors.
     */
    suspend fun verify(phoneNumber: String, verificationCode: String): Flow<ApiResult<HttpResponseResult>> = flow {
        emit(ApiResult.Empty)
        val apiResult = SafeApiCall.execute(ioDispatcher) {
            api.verify("YOUR_APP_ID","YOUR_API_KEY",phoneNumber, verificationCode)
        }

        Log.i("data","call: "+apiResult)
        emit(apiResult)
    }
    /**
     * Unlike verify, the api call runs in the collector's context, and any exception it throws
     * becomes a GenericError emission instead of propagating. An exception from the collector, or
     * a cancellation, still propagates.
     */
    suspend fun getProfile(): Flow<ApiResult<ProfileResponse>> = flow {
            emit(ApiResult.Empty)
            // Phone and token are read again on every collection, so a value stored after the Flow
            // is created is still picked up.
            val phone = AppPreferences.getInstance().getString("phone","")
            val token=AppPreferences.getInstance().getString("token","")
            val apiResult = api.getProfile("YOUR_APP_ID","YOUR_API_KEY",phone,token)
            // No SafeApiCall wraps this call, so the raw response is wrapped in Success here.
            emit(ApiResult.Success(apiResult))
    }.catch { ex ->
            emit(
                ApiResult.GenericError(
                    message = ex.message
                )
            )
    }
    /**
     * Passes every field to api.register in the order given, after the two credential strings, and
     * emits Empty before the result.
     */
    fun register(
        mobile: String,
        devicetoken: String,
        kind: Int,
        fname: String,
        lname: String,
        fathername: String,
        mellicode: String,
        ostan: Int,
        statename: String,
        shahrestan: Int,
        cityname: String,
        address: String,
        mainboss: String,
        mobileboss: String,
        coordinator: String,
        coordinatormobile: String,
        phone: String,
        fax: String,
        mail: String,
        website: String,
        postalcode: String
    ): Flow<ApiResult<HttpResponseResult>> = flow {
        emit(ApiResult.Empty)
        emit(SafeApiCall.executeWithHttpErrors(ioDispatcher) {
            api.register(
                "YOUR_APP_ID","YOUR_API_KEY",mobile, devicetoken, kind,
                fname, lname, fathername, mellicode, ostan, statename, shahrestan, cityname,
                address, mainboss, mobileboss, coordinator, coordinatormobile, phone, fax, mail, website,
                postalcode
            )
        })
    }


    /**
     * Built once, when the repository is constructed. asLiveData collects the DAO flow only while
     * the LiveData has active observers.
     */
    val liveProfile: LiveData<Profile?> = dao.observeProfile().asLiveData()
    suspend fun insertProfile(profile: Profile) = withContext(ioDispatcher){dao.insert(profile)}
    suspend fun clearProfile() = withContext(ioDispatcher){dao.clear()}
    /**
     * Unlike the other DAO methods, this runs in the caller's context rather than on ioDispatcher.
     */
    suspend fun loadProfile(): Profile?{ return dao.load()}
    suspend fun updateProfile(profile: Profile) = withContext(ioDispatcher){dao.update(profile)}
    suspend fun deleteProfile(profile: Profile) = withContext(ioDispatcher){dao.delete(profile)}

    /**
     * Each collection starts with Empty, which the screen shows as busy, and then emits at most one
     * result. An Empty result emits nothing more, and any exception becomes a NetworkError that
     * carries only its message.
     */
    fun verifyCode(code: String, mobile:String): Flow<ApiResult<ResponseBody>> = flow {
        emit(ApiResult.Empty)
        try {
            // The device string joins manufacturer and model with a space. The OS string joins
            // release and SDK level, so release "13" with SDK_INT 33 gives "13/33".
            val result = SafeApiCall.executeWithHttpErrors(ioDispatcher){api.registerDevice("YOUR_APP_ID","YOUR_API_SECRET",mobile,code,Build.MANUFACTURER+' '+Build.MODEL,"1.0.6-sample / "+6,(Build.VERSION.RELEASE+'/'+Build.VERSION.SDK_INT))}
            // The error branches copy code and message into new instances of the same type.
            when(result){
                is ApiResult.Success -> {emit(result)}
                is ApiResult.Empty -> {}//NoAction
                is ApiResult.NetworkError -> {emit(ApiResult.NetworkError(result.code, result.message))}
                is ApiResult.GenericError -> {emit(ApiResult.GenericError(result.code, result.message))}
                ApiResult.Idle-> {emit(ApiResult.Idle)}
            }
        }
        catch (e: Exception){emit(ApiResult.NetworkError(message = e.message?:e.localizedMessage))}
    }
    suspend fun sendLoginCode(mobile: String): Flow<ApiResult<HttpResponseResult>> = flow {
        emit(ApiResult.Empty)
        val result = SafeApiCall.executeWithHttpErrors(ioDispatcher){api.sendLoginCode("YOUR_APP_ID","YOUR_API_SECRET",mobile)}
        emit(result)
    }
    /**
     * Starts with Idle instead of Empty, the only flow here that does. A collector that shows
     * Empty as busy therefore shows nothing before the result.
     */
    suspend fun registerContractor(mobile:String,code:String,fName:String,lName:String,nationalCode:String ): Flow<ApiResult<HttpResponseResult>> = flow {
        emit(ApiResult.Idle)
        val result = SafeApiCall.executeWithHttpErrors(ioDispatcher){api.registerContractor(mobile,code,lName,fName,nationalCode)}
        emit(result)
    }
}
