/*
 * Wraps ContractorApi requests for cargo, free goods, account data and status updates as cold
 * Kotlin flows, plus one paged list. Eleven of the thirteen methods follow one pattern: the flow
 * first emits ApiResult.Empty, then runs the request through SafeApiCall.executeWithHttpErrors
 * with ioDispatcher and emits what that returns. Nothing is sent until a collector starts, and
 * each new collection sends the request again. getCargoPager returns a Paging 3 stream backed by
 * CargoPagingSource. registerCargo is the only method that writes to cargoDao: after a Success it
 * stores a Cargo built from its own arguments, and it turns thrown exceptions into an emitted
 * NetworkError.
 */
package unnamed

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import contractor.data.local.AppDatabase
import contractor.data.model.Bill
import contractor.data.model.Cargo
import contractor.data.remote.ApiResult
import contractor.data.remote.SafeApiCall
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/**
 * The class keeps no mutable state of its own. ioDispatcher is handed to every SafeApiCall
 * wrapper, and getCargoPager is the only method that does not use it.
 */
class CargoRepository(
    private val ioDispatcher: CoroutineDispatcher,
    private val cargoDao: CargoDao,
    private val appDatabase: AppDatabase,
    private val api: ContractorApi
) {

    /**
     * Empty is emitted before the request starts, so collectors get a first value without waiting
     * on the network. The credentials are fixed string literals rather than parameters. freightid
     * is passed ahead of freegoodid, which is the reverse of this method's parameter order.
     */
    fun requestFreeGood(mobile: String,deviceToken: String,freegoodid: String,freightid: String) : Flow<ApiResult<HttpResponseResult>>  = flow {
        emit(ApiResult.Empty)
        val result = SafeApiCall.executeWithHttpErrors(ioDispatcher) {
            api.requestFreeGood("API_USERNAME","API_TOKEN",mobile,deviceToken,freightid,freegoodid)
        }
        emit(result)
    }

    /**
     * Unlike the fixed-credential methods, the caller supplies username and token here. cargoId is
     * sent last, after mobile and deviceToken.
     */
    fun submitCargo(username: String,token: String,cargoId: String,mobile:String , deviceToken: String) = flow {
        emit(ApiResult.Empty)
        val result = SafeApiCall.executeWithHttpErrors(ioDispatcher) {
            api.submitCargo(username,token,mobile,deviceToken,cargoId)
        }
        emit(result)
    }

    /**
     * This method sends api.cancelBidding, using the same argument layout as submitCargo.
     * Collectors see Empty first, then that call's result.
     */
    fun confirmCargo(username: String,token: String,cargoId: String,mobile:String , deviceToken: String) = flow {
        emit(ApiResult.Empty)
        val result = SafeApiCall.executeWithHttpErrors(ioDispatcher) {
            api.cancelBidding(username,token,mobile,deviceToken,cargoId)
        }
        emit(result)
    }

    /**
     * An empty string fills the fifth argument and status goes last. status is forwarded as given,
     * with no range check in this method.
     */
    fun updateDeviceStatus(mobile: String, devicetoken: String,status: Int) = flow {
        emit(ApiResult.Empty)
        val result = SafeApiCall.executeWithHttpErrors(ioDispatcher) {
            api.updateDeviceStatus("API_USERNAME","API_TOKEN",mobile,devicetoken,"",status)
        }
        emit(result)
    }


    /**
     * This has the same shape and fixed arguments as updateDeviceStatus, but it targets
     * api.updateDriverStatus.
     */
    fun updateDriverStatus(mobile: String, deviceToken: String,status: Int) = flow {
        emit(ApiResult.Empty)
        val result = SafeApiCall.executeWithHttpErrors(ioDispatcher) {
            api.updateDriverStatus("API_USERNAME","API_TOKEN",mobile,deviceToken,"",status)
        }
        emit(result)
    }

    /**
     * Each page asks for 20 items and placeholders are off, so the list grows only as pages
     * arrive. The factory lambda builds a new CargoPagingSource whenever the Pager needs a fresh
     * source, for example after invalidation, because a PagingSource instance cannot be reused.
     */
    fun getCargoPager(mobile: String,deviceToken: String): Flow<PagingData<Bill>> {
        return Pager(
            config = PagingConfig(pageSize = 20, enablePlaceholders = false),
            pagingSourceFactory = { CargoPagingSource(api,mobile,deviceToken) }
        ).flow
    }

    /**
     * status is forwarded unchanged after the empty-string argument. The sequence is again Empty,
     * then the single result.
     */
    fun getCargoStatus(mobile: String,deviceToken: String,status: Int) = flow {
        emit(ApiResult.Empty)
        val result = SafeApiCall.executeWithHttpErrors(ioDispatcher) {
            api.getCargoStatus("API_USERNAME", "API_TOKEN",mobile,deviceToken,"",status)
         }
        emit(result)
    }
    /**
     * The last argument is fixed at 1, so callers cannot change it through this method.
     */
    fun getAccountInfo(mobile: String,deviceToken: String) = flow {
        emit(ApiResult.Empty)
        val result = SafeApiCall.executeWithHttpErrors(ioDispatcher) {
            api.getAccountInfo("API_USERNAME", "API_TOKEN",mobile,deviceToken,"",1)
        }
        emit(result)
    }

    /**
     * Here the fixed 1 sits before freegoodid, in the position where other methods pass an empty
     * string.
     */
    fun getFreeGoodList(mobile: String,deviceToken: String,freegoodid: String) = flow {
        emit(ApiResult.Empty)
        val result = SafeApiCall.executeWithHttpErrors(ioDispatcher) {
            api.getFreeGoodList("API_USERNAME", "API_TOKEN",mobile,deviceToken,1,freegoodid)
        }
        emit(result)
    }

    /**
     * type is forwarded as given. Checking which values the server accepts is left to the API.
     */
    fun getCargoCount(mobile: String,deviceToken: String,type: Int) = flow {
        emit(ApiResult.Empty)
        val result = SafeApiCall.executeWithHttpErrors(ioDispatcher) {
            api.getCargoCount("API_USERNAME", "API_TOKEN",mobile,deviceToken,"",type)
        }
        emit(result)
    }
    /**
     * The explicit type on flow lets both ApiResult.Empty and the call's result be emitted into
     * one Flow<ApiResult<HttpResponseResult>>.
     */
    fun editCargo(
        username: String,
        token: String,
        deviceToken: String,
        mobile: String,
        cityCode: String,
        cityName: String,
        targetCityCode: String,
        targetCityName: String,
        statecode: String,
        statename: String,
        targetstatecode: String,
        targetstatename: String,
        price: String,
        descriptionredress: String,
        goodid: String,
        loaderType: String,
        requestcount: String,
        notificationfulltime: String,
        refrenceId: String,
        companyId: String
    )  = flow<ApiResult<HttpResponseResult>> {
        emit(ApiResult.Empty)

        val result = SafeApiCall.executeWithHttpErrors(ioDispatcher) {
            // Arguments go positionally in api.editCargo's order, which differs from this method's
            // order. goodid and requestcount precede price, and companyId precedes refrenceId.
            // Since every value is a String, a reordering mistake compiles without error.
            api.editCargo(username,
                token,
                deviceToken,
                mobile,
                cityCode,
                cityName,
                targetCityCode,
                targetCityName,
                statecode,
                statename,
                targetstatecode,
                targetstatename,
                goodid,
                requestcount,
                price,
                descriptionredress,
                notificationfulltime,
                loaderType,
                companyId,
                refrenceId
            )
        }
        emit(result)

    }
    /**
     * This flow emits no Empty first. Outcomes: on Success it emits the result and then inserts
     * one Cargo. GenericError and NetworkError are re-emitted. Empty or Idle complete the flow
     * with nothing emitted. For prices, "1٬500,000" becomes 1500000, while "abc" or "" become 0.
     */
    fun registerCargo(
        username: String,
        token: String,
        mobile: String,
        devicetoken: String,
        branchId: String,
        cityCode: String,
        cityName: String,
        targetCityCode: String,
        targetCityName: String,
        statecode: String,
        statename: String,
        targetstatecode: String,
        targetstatename: String,
        goodtype: String,
        carcount: String,
        gooddescription: String,
        goodweight: String,
        loadingdate: String,
        packingid: String,
        packingname: String,
        shipmenttype: String,
        kamyoonet: String,
        khavar: String,
        nohsadoyazdah: String,
        tak: String,
        joft: String,
        tereily: String,
        foghesangin: String,
        yakhchaldar: String,
        compressi: String,
        vanet: String,
        motorsikletbar: String,
        kamarshekan: String,
        jambo: String,
        buzhi: String,
        savarikesh: String,
        kafi: String,
        kafikeshoee: String,
        baghaldar: String,
        tunker: String,
        bonker: String,
        otaghdar: String,
        mosaghaffelezi: String,
        mosaghafchadori: String,
        contractorMobile: String,
        contractorName: String,
        minimumShippingPrice: String,
        maximumShippingPrice: String

        ) = flow<ApiResult<HttpResponseResult>> {
            // All forty-eight values are passed positionally in declaration order. Adding or
            // removing a parameter means updating both this list and api.registerCargo in step.
            val result = SafeApiCall.executeWithHttpErrors(ioDispatcher) {
                api.registerCargo(username,
                    token ,
                    mobile ,
                    devicetoken ,
                    branchId ,
                    cityCode ,
                    cityName ,
                    targetCityCode ,
                    targetCityName ,
                    statecode ,
                    statename ,
                    targetstatecode ,
                    targetstatename ,
                    goodtype ,
                    carcount ,
                    gooddescription ,
                    goodweight ,
                    loadingdate ,
                    packingid ,
                    packingname ,
                    shipmenttype ,
                    kamyoonet ,
                    khavar ,
                    nohsadoyazdah ,
                    tak ,
                    joft ,
                    tereily ,
                    foghesangin ,
                    yakhchaldar ,
                    compressi ,
                    vanet ,
                    motorsikletbar ,
                    kamarshekan ,
                    jambo ,
                    buzhi ,
                    savarikesh ,
                    kafi ,
                    kafikeshoee ,
                    baghaldar ,
                    tunker ,
                    bonker ,
                    otaghdar ,
                    mosaghaffelezi ,
                    mosaghafchadori ,
                    contractorMobile ,
                    contractorName,
                    minimumShippingPrice,
                    maximumShippingPrice)
            }
            // The when is used as a statement. Each branch decides whether anything is emitted and
            // whether the local table is touched.
            when (result) {
                is ApiResult.GenericError -> {
                    // A new GenericError is built from the received code and message, not the
                    // received object re-emitted, so only those two values reach collectors.
                    emit(ApiResult.GenericError(result.code,result.message))
                }
                is ApiResult.Success -> {
                    emit(result)
                    // Success is emitted before the row is written, so collectors see it even if
                    // the insert below throws. In that case the catch also emits a NetworkError
                    // after the Success. The stored Cargo is built from this method's own
                    // arguments, not from the server response.
                    cargoDao.insert(
                            arrayOf(
                                    Cargo(
                                            baordarName = statename,
                                            originCode = cityCode,
                                            origin = cityName,
                                            destinationName = targetstatename,
                                            destination = targetCityName,
                                            category = goodtype,
                                            kala = gooddescription,
                                            packing = packingname,
                                            shipmentTypeID = shipmenttype,
                                            weight = goodweight,
                                            amount = carcount,
                                            counter = loadingdate,
                                            description = "",
                                            requestNumber = packingid,
                                            loadBoardCode = statecode,
                                            destinationCode = targetCityCode,
                                            destinationStateCode = targetstatecode,
                                            kamionName = vanet,
                                            kamioonetName = kamyoonet,
                                            khavarName = khavar,
                                            takName  = tak,
                                            joftName = joft,
                                            tereilyName = tereily,
                                            nohSadoyazdahName = nohsadoyazdah,
                                            // prices may contain Arabic or Western thousands
                                            // separators; an empty price is stored as 0
                                            maximumPrice = maximumShippingPrice.replace("٬","").replace(",","").toLongOrNull() ?: 0,
                                            minimumPrice = minimumShippingPrice.replace("٬","").replace(",","").toLongOrNull() ?: 0,
                                    )
                            )
                    )
                }
                is ApiResult.NetworkError -> {
                    // As with GenericError, only code and message are carried over into the
                    // emitted NetworkError. No row is stored.
                    emit(ApiResult.NetworkError(result.code,result.message))
                }
                is ApiResult.Empty-> {}
                is ApiResult.Idle-> {}
            }

    }.catch { e ->
            // Any exception thrown while calling or inserting ends up here as a NetworkError; one
            // from the collector, or a cancellation, propagates. If the exception has no message,
            // localizedMessage is used as the fallback.
            emit(
                ApiResult.NetworkError(message = e.message ?: e.localizedMessage)
            )
    }

    /**
     * This matches requestFreeGood, including the fixed credentials and the
     * freightid-before-freegoodid order. desc is appended as the final argument.
     */
    fun requestFreeGoodWithDescription(mobile: String,deviceToken: String,freegoodid: String,freightid: String,desc: String) = flow {
        emit(ApiResult.Empty)
        val result = SafeApiCall.executeWithHttpErrors(ioDispatcher) {
            api.requestFreeGoodWithDescription("API_USERNAME","API_TOKEN",mobile,deviceToken,freightid,freegoodid,desc)
        }
        emit(result)
    }

}
