package contractor.data.remote

import android.util.Log

import com.google.gson.JsonParseException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

import retrofit2.HttpException

object SafeApiCall {

// Runs the block on the dispatcher and wraps any exception in a GenericError.
suspend fun <T> execute(
    dispatcher: CoroutineDispatcher,
    block: suspend () -> T
): ApiResult<T> =
    withContext(dispatcher) {
        try {
            ApiResult.Success(block())
        } catch (e: Exception) {
            // A null exception message becomes the text "null".
            ApiResult.GenericError(  message = e.message.toString())
        }
    }

// Like execute, but maps HTTP failures to a GenericError with their code and JSON failures to a
// fixed message.
suspend fun <T> executeWithHttpErrors(
    dispatcher: CoroutineDispatcher,
    block: suspend () -> T
): ApiResult<T> = withContext(dispatcher) {
    try {
        ApiResult.Success(block())
    } catch (e: HttpException) {
        // Reading errorBody consumes it; with no body the message is like "HTTP 404".
        val errorMessage = e.response()?.errorBody()?.string() ?: "HTTP ${e.code()}"
        Log.e("API_ERROR", "Http Exception: ${e.message}")
        ApiResult.GenericError(e.code(), errorMessage)
    } catch (e: JsonParseException) {
        Log.e("API_ERROR", "Json Exception: ${e.message}")
        ApiResult.GenericError(message = "خطا در تجزیه پاسخ JSON لطفا دوباره امتحان کنید")
    } catch (e: Exception) {
        Log.e("API_ERROR", "General Exception: ${e.message}")
        // Messages containing "Expected" get a fixed retry text; others pass through, possibly
        // null.
        if (e.message?.contains("Expected") == true)
            ApiResult.GenericError(message = "لطفا دوباره تلاش کنید")
        else
            ApiResult.GenericError(message = e.message)
    }
}
}
