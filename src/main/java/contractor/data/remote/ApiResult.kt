package contractor.data.remote

/**
 * Covariant T lets the Nothing-typed states stand for any ApiResult<T>. Screens handle only the
 * states they show, so the class is abstract rather than sealed.
 */
abstract class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class NetworkError(val code:Int?=null,val message: String?) : ApiResult<Nothing>()
    data class GenericError(val code: Int?=null,val message: String?) : ApiResult<Nothing>()
    /** A request on its way; Empty is the one its callers emit. */
    open class Loading : ApiResult<Nothing>()
    object Empty : Loading()
    data object Idle : ApiResult<Nothing>()
}
