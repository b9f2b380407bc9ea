/*
 * Wraps ContractorApi calls in cold flows: nothing is requested until a flow is collected, and
 * each collection sends a new request. Every flow emits ApiResult.Empty, then whatever
 * SafeApiCall.executeWithHttpErrors returns for the call it is given along with the dispatcher.
 */
package unnamed

import contractor.data.remote.SafeApiCall
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.flow
import contractor.data.remote.ApiResult

/** Like the other repositories, each call emits Empty first and then its result. */
class RedressRepository(private val ioDispatcher: CoroutineDispatcher, private val api: ContractorApi) {

    /** The follow-ups of one compensation request. */
    fun submitRedress(username: String, token: String, redressId: String, mobile: String, deviceToken: String) = flow {
        emit(ApiResult.Empty)
        // Arguments pass to getRedressFollowUps by position, so token fills the password field and
        // deviceToken the token field.
        emit(SafeApiCall.executeWithHttpErrors(ioDispatcher) { api.getRedressFollowUps(username, token, redressId, mobile, deviceToken) })
    }

    /** One page of compensation requests; redressId is the page. */
    fun updateRedress(username: String, token: String, redressId: Int, mobile: String, deviceToken: String) = flow {
        emit(ApiResult.Empty)
        // Passed by position to getRedressList, token again fills password and deviceToken fills
        // the token field.
        emit(SafeApiCall.executeWithHttpErrors(ioDispatcher) { api.getRedressList(username, token, redressId, mobile, deviceToken) })
    }
}

class WalletRepository(private val ioDispatcher: CoroutineDispatcher, private val api: ContractorApi) {
    fun fetchWallet(mobile: String, deviceToken: String) = flow {
        emit(ApiResult.Empty)
        emit(SafeApiCall.executeWithHttpErrors(ioDispatcher) { api.getWallet(mobile, deviceToken) })
    }
}

class MessagesRepository(private val ioDispatcher: CoroutineDispatcher, private val api: ContractorApi) {
    fun sendMessage(devicetoken: String, messageType: Int, mobile: String) = flow {
        emit(ApiResult.Empty)
        emit(SafeApiCall.executeWithHttpErrors(ioDispatcher) { api.sendMessage(devicetoken, messageType, mobile) })
    }
}
