package unnamed

import android.util.Log
import contractor.data.remote.ApiResult
import contractor.data.remote.SafeApiCall
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class ContractorRepository(
    private val ioDispatcher: CoroutineDispatcher,
    private val api: ContractorApi
){

    /**
     * Empty is emitted first so collectors get a state before the call finishes; the call's
     * outcome is always the second emission.
     */
    suspend fun verify(phoneNumber: String, verificationCode: String): Flow<ApiResult> = flow {
        emit(ApiResult.Empty)
        val apiResult = SafeApiCall.execute(ioDispatcher) {
            api.verify("YOUR_APP_ID","YOUR_API_KEY",phoneNumber, verificationCode)
        }

        Log.i("data","call: "+apiResult)
        emit(apiResult)
    }
    /**
     * Unlike verify, the api call runs in the collector's context, and any exception becomes a
     * GenericError emission instead of propagating.
     */
    suspend fun getProfile(): Flow<ApiResult> = flow {
        try {
            emit(ApiResult.Empty)
            // Missing stored values fall back to an empty string, which is sent as is.
            val phone = PreferenceStore.getInstance().getString("phone","")
            val verificationCode=PreferenceStore.getInstance().getString("token","")
            val apiResult = api.getProfile("YOUR_APP_ID","YOUR_API_KEY",phone,verificationCode)
            emit(ApiResult.Success(apiResult))
        } catch (ex: java.lang.Exception) {
            emit(
                ApiResult.GenericError(
                    message = ex.message
                )
            )
        }
    }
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
    ): Flow<ApiResult> = flow {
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
}
