/*
 * Declares the Retrofit endpoints of the contractor server. Every method posts a form-encoded body
 * keyed by its @Field names, not its Kotlin parameter names, so desc goes out as amount, and
 * registerCargo's token goes out as password while its devicetoken becomes token. Because these
 * are suspend functions with body return types, a non-2xx answer throws HttpException and a
 * transport failure throws IOException, which is what CargoPagingSource catches. The cargo list
 * calls share username, password, mobile, token, filter and page. getAccountInfo and
 * getCargoStatus post the same fields to the same path and return the same type.
 */
package unnamed

import contractor.data.model.Bill
import contractor.data.model.CompanyList
import contractor.data.model.GetRedressFollowUpForFreeGoodByDriverDatum
import contractor.data.model.ListResponse
import contractor.data.model.RedressDataResponse
import contractor.data.model.WalletList
import contractor.dataModel.GetAgreementInCargoForContractor
import contractor.dataModel.GetFinishedInCargoForContractor
import contractor.dataModel.GetOfferInCargoForContractor
import contractor.dataModel.user.ProfileResponse
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** The contractor server's API. Every call but the sign-in ones carries mobile and token. */
interface ContractorApi {

    /**
     * Sends appId and secret with the mobile in place of a session token, as registerDevice also
     * does, and yields only a status and message. registerDevice instead returns the raw
     * ResponseBody, whose text the caller has to read and whose body the caller has to close, as
     * with any OkHttp ResponseBody.
     */
    @FormUrlEncoded
    @POST("auth/send-code")
    suspend fun sendLoginCode(@Field("appId") appId: String, @Field("secret") secret: String, @Field("mobile") mobile: String): HttpResponseResult

    /** Answers the token as plain text. */
    @FormUrlEncoded
    @POST("auth/verify")
    suspend fun registerDevice(
        @Field("appId") appId: String, @Field("secret") secret: String, @Field("mobile") mobile: String,
        @Field("code") code: String, @Field("device") device: String, @Field("version") version: String,
        @Field("os") os: String
    ): ResponseBody

    /** Registers the device's FCM token for the contractor. */
    @FormUrlEncoded
    @POST("contractor/device")
    suspend fun registerContractor(
        @Field("mobile") mobile: String, @Field("token") token: String, @Field("device") device: String,
        @Field("deviceMobile") deviceMobile: String, @Field("fcmToken") fcmToken: String
    ): HttpResponseResult

    /**
     * The profile calls send appId and apiKey rather than the username and password the cargo
     * calls use, alongside the same mobile and token. verify below takes exactly these four
     * fields, and register adds the profile fields to them.
     */
    @FormUrlEncoded
    @POST("contractor/profile")
    suspend fun getProfile(@Field("appId") appId: String, @Field("apiKey") apiKey: String, @Field("mobile") mobile: String, @Field("token") token: String): ProfileResponse

    /** Asks the server to verify the stored profile. */
    @FormUrlEncoded
    @POST("contractor/verification")
    suspend fun verify(@Field("appId") appId: String, @Field("apiKey") apiKey: String, @Field("mobile") mobile: String, @Field("token") token: String): HttpResponseResult

    /**
     * mode, stateCode and cityCode go out as integers and every other field as a string. An empty
     * string is still sent, as an empty value. Wire names come from the annotations: mellicode
     * travels as nationalCode, ostan as stateCode and shahrestan as cityCode. Renaming a Kotlin
     * parameter therefore changes nothing on the wire, while editing an annotation does. A
     * parameter inserted in the middle shifts every positional argument after it.
     */
    @FormUrlEncoded
    @POST("contractor/profile/update")
    suspend fun register(
        @Field("appId") appId: String, @Field("apiKey") apiKey: String, @Field("mobile") mobile: String,
        @Field("token") token: String, @Field("mode") mode: Int, @Field("firstName") fname: String,
        @Field("lastName") lname: String, @Field("fatherName") fathername: String,
        @Field("nationalCode") mellicode: String, @Field("stateCode") ostan: Int,
        @Field("stateName") statename: String, @Field("cityCode") shahrestan: Int,
        @Field("cityName") cityname: String, @Field("address") address: String,
        @Field("mainBoss") mainboss: String, @Field("bossMobile") mobileboss: String,
        @Field("coordinator") coordinator: String, @Field("coordinatorMobile") coordinatormobile: String,
        @Field("phone") phone: String, @Field("fax") fax: String, @Field("mail") mail: String,
        @Field("website") website: String, @Field("postalCode") postalcode: String
    ): HttpResponseResult

    /** Cargo offers, a page at a time. */
    @FormUrlEncoded
    @POST("cargo/offers")
    suspend fun getCargoCount(
        @Field("username") username: String, @Field("password") password: String, @Field("mobile") mobile: String,
        @Field("token") token: String, @Field("filter") filter: String, @Field("page") page: Int
    ): List<GetOfferInCargoForContractor>

    /** The first page of finished cargo. */
    @FormUrlEncoded
    @POST("cargo/finished")
    suspend fun getAccountInfo(
        @Field("username") username: String, @Field("password") password: String, @Field("mobile") mobile: String,
        @Field("token") token: String, @Field("filter") filter: String, @Field("page") page: Int
    ): List<GetFinishedInCargoForContractor>

    /** Agreements, a page at a time. */
    @FormUrlEncoded
    @POST("cargo/agreements")
    suspend fun updateDriverStatus(
        @Field("username") username: String, @Field("password") password: String, @Field("mobile") mobile: String,
        @Field("token") token: String, @Field("filter") filter: String, @Field("page") page: Int
    ): List<GetAgreementInCargoForContractor>

    /** Finished cargo, a page at a time. */
    @FormUrlEncoded
    @POST("cargo/finished")
    suspend fun getCargoStatus(
        @Field("username") username: String, @Field("password") password: String, @Field("mobile") mobile: String,
        @Field("token") token: String, @Field("filter") filter: String, @Field("page") page: Int
    ): List<GetFinishedInCargoForContractor>

    /** Turns the contractor's availability on or off. */
    @FormUrlEncoded
    @POST("contractor/availability")
    suspend fun updateDeviceStatus(
        @Field("username") username: String, @Field("password") password: String, @Field("mobile") mobile: String,
        @Field("token") token: String, @Field("filter") filter: String, @Field("status") status: Int
    ): HttpResponseResult

    /** The companies' bills for one cargo. */
    @FormUrlEncoded
    @POST("cargo/bills")
    suspend fun getFreeGoodList(
        @Field("username") username: String, @Field("password") password: String, @Field("mobile") mobile: String,
        @Field("token") token: String, @Field("page") page: Int, @Field("cargoId") freegoodid: String
    ): List<CompanyList>

    /** Sends the freight request for a company's bill. */
    @FormUrlEncoded
    @POST("cargo/freight")
    suspend fun requestFreeGood(
        @Field("username") username: String, @Field("password") password: String, @Field("mobile") mobile: String,
        @Field("token") token: String, @Field("freightId") freightid: String, @Field("cargoId") freegoodid: String
    ): HttpResponseResult

    /** Sends a bid amount on a company's bill. */
    @FormUrlEncoded
    @POST("cargo/bid")
    suspend fun requestFreeGoodWithDescription(
        @Field("username") username: String, @Field("password") password: String, @Field("mobile") mobile: String,
        @Field("token") token: String, @Field("freightId") freightid: String, @Field("cargoId") freegoodid: String,
        @Field("amount") desc: String
    ): HttpResponseResult

    /** Cancels a cargo or a bidding by its id. */
    @FormUrlEncoded
    @POST("cargo/cancel")
    suspend fun submitCargo(
        @Field("username") username: String, @Field("password") password: String, @Field("mobile") mobile: String,
        @Field("token") token: String, @Field("id") cargoId: String
    ): HttpResponseResult

    /** Withdraws the contractor's bids on a cargo. */
    @FormUrlEncoded
    @POST("cargo/cancel-bid")
    suspend fun cancelBidding(
        @Field("username") username: String, @Field("password") password: String, @Field("mobile") mobile: String,
        @Field("token") token: String, @Field("id") cargoId: String
    ): HttpResponseResult

    /** A compensation (redress) request for a cargo. */
    @FormUrlEncoded
    @POST("redress/submit")
    suspend fun editCargo(
        @Field("username") username: String, @Field("password") password: String, @Field("token") token: String,
        @Field("mobile") mobile: String, @Field("CityCode") cityCode: String, @Field("CityName") cityName: String,
        @Field("TargetCityCode") targetCityCode: String, @Field("TargetCityName") targetCityName: String,
        @Field("StateCode") statecode: String, @Field("StateName") statename: String,
        @Field("TargetStateCode") targetstatecode: String, @Field("TargetStateName") targetstatename: String,
        @Field("GoodID") goodid: String, @Field("RequestCount") requestcount: String, @Field("Price") price: String,
        @Field("DescriptionRedress") descriptionredress: String,
        @Field("NotificationFullTime") notificationfulltime: String, @Field("LoaderType") loaderType: String,
        @Field("CompanyID") companyId: String, @Field("ID") refrenceId: String
    ): HttpResponseResult

    /** Compensation requests, a page at a time. */
    @FormUrlEncoded
    @POST("redress/list")
    suspend fun getRedressList(
        @Field("username") username: String, @Field("password") password: String, @Field("page") page: Int,
        @Field("mobile") mobile: String, @Field("token") token: String
    ): ListResponse<RedressDataResponse>

    /** The follow-ups of one compensation request. */
    @FormUrlEncoded
    @POST("redress/followups")
    suspend fun getRedressFollowUps(
        @Field("username") username: String, @Field("password") password: String, @Field("id") redressId: String,
        @Field("mobile") mobile: String, @Field("token") token: String
    ): ListResponse<GetRedressFollowUpForFreeGoodByDriverDatum>

    /**
     * Identifies the caller by mobile and token alone, with no username, password, appId or
     * apiKey. getBills below follows the same pattern with a page number, which CargoPagingSource
     * advances until an empty list comes back.
     */
    @FormUrlEncoded
    @POST("wallet")
    suspend fun getWallet(@Field("mobile") mobile: String, @Field("token") token: String): WalletList

    /** Bills to pay, a page at a time. */
    @FormUrlEncoded
    @POST("bills")
    suspend fun getBills(@Field("mobile") mobile: String, @Field("token") token: String, @Field("page") page: Int): List<Bill>

    /**
     * Here token comes first, then type, then mobile. MessagesRepository.sendMessage passes its
     * devicetoken, messageType and mobile in that same order.
     */
    @FormUrlEncoded
    @POST("messages")
    suspend fun sendMessage(@Field("token") token: String, @Field("type") messageType: Int, @Field("mobile") mobile: String): HttpResponseResult

    /** A new cargo, each field under its own name. */
    @FormUrlEncoded
    @POST("cargo/add")
    suspend fun registerCargo(
        @Field("username") username: String,
        @Field("password") token: String,
        @Field("mobile") mobile: String,
        @Field("token") devicetoken: String,
        @Field("branchId") branchId: String,
        @Field("cityCode") cityCode: String,
        @Field("cityName") cityName: String,
        @Field("targetCityCode") targetCityCode: String,
        @Field("targetCityName") targetCityName: String,
        @Field("statecode") statecode: String,
        @Field("statename") statename: String,
        @Field("targetstatecode") targetstatecode: String,
        @Field("targetstatename") targetstatename: String,
        @Field("goodtype") goodtype: String,
        @Field("carcount") carcount: String,
        @Field("gooddescription") gooddescription: String,
        @Field("goodweight") goodweight: String,
        @Field("loadingdate") loadingdate: String,
        @Field("packingid") packingid: String,
        @Field("packingname") packingname: String,
        @Field("shipmenttype") shipmenttype: String,
        @Field("kamyoonet") kamyoonet: String,
        @Field("khavar") khavar: String,
        @Field("nohsadoyazdah") nohsadoyazdah: String,
        @Field("tak") tak: String,
        @Field("joft") joft: String,
        @Field("tereily") tereily: String,
        @Field("foghesangin") foghesangin: String,
        @Field("yakhchaldar") yakhchaldar: String,
        @Field("compressi") compressi: String,
        @Field("vanet") vanet: String,
        @Field("motorsikletbar") motorsikletbar: String,
        @Field("kamarshekan") kamarshekan: String,
        @Field("jambo") jambo: String,
        @Field("buzhi") buzhi: String,
        @Field("savarikesh") savarikesh: String,
        @Field("kafi") kafi: String,
        @Field("kafikeshoee") kafikeshoee: String,
        @Field("baghaldar") baghaldar: String,
        @Field("tunker") tunker: String,
        @Field("bonker") bonker: String,
        @Field("otaghdar") otaghdar: String,
        @Field("mosaghaffelezi") mosaghaffelezi: String,
        @Field("mosaghafchadori") mosaghafchadori: String,
        @Field("contractorMobile") contractorMobile: String,
        @Field("contractorName") contractorName: String,
        @Field("minimumShippingPrice") minimumShippingPrice: String,
        @Field("maximumShippingPrice") maximumShippingPrice: String
    ): HttpResponseResult
}
