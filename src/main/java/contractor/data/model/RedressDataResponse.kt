/*
 * Holds one record parsed from a JSON response, with each property bound to a fixed PascalCase key
 * through Gson's SerializedName annotation. The properties are plain values with no behavior, so
 * callers only read them after Gson has built the object.
 */
package contractor.data.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key comes from the annotation string, not the property name, so Kotlin names such as
 * companyNationalCode or lastName can be renamed freely, while editing an annotation string
 * changes which key is read. Properties typed Any get whatever Gson's default object adapter
 * yields for that JSON value: a String, a Double for a number, a Boolean, a list, a map, or null.
 * Gson sets fields by reflection without Kotlin's null checks, so a key missing from the JSON
 * leaves even a String-typed property null at runtime.
 */
data class RedressDataResponse(
    @SerializedName("BranchID")
    val branchID: String,
    @SerializedName("CityCode")
    val cityCode: String ,
    @SerializedName("CityName")
    val cityName: String ,
    @SerializedName("CompanyID")
    val companyID: String ,
    @SerializedName("CompanyMelliCode")
    val companyNationalCode: String ,
    @SerializedName("CompanyName")
    val companyName: String ,
    @SerializedName("ContractorMobile")
    val contractorMobile: String ,
    @SerializedName("ContractorName")
    val contractorName: String ,
    @SerializedName("DescriptionRedress")
    val descriptionRedress: String ,
    @SerializedName("DriverMelliCode")
    val driverNationalCode: Any ,
    @SerializedName("DriverName")
    val driverName: Any ,
    @SerializedName("FName")
    val fName: Any ,
    @SerializedName("FinishedFullTime")
    val finishedFullTime: Any ,
    @SerializedName("FinishedOperator")
    val finishedOperator: Any ,
    @SerializedName("GoodCode")
    val goodCode: Any ,
    @SerializedName("GoodID")
    val goodID: String ,
    @SerializedName("ID")
    val id: String ,
    @SerializedName("LName")
    val lastName: Any ,
    @SerializedName("LoaderType")
    val loaderType: String ,
    @SerializedName("Mobile")
    val mobile: Any ,
    @SerializedName("NotificationFullTime")
    val notificationFullTime: String ,
    @SerializedName("Price")
    val price: String ,
    @SerializedName("ProcessType")
    val processType: String ,
    @SerializedName("RecoveryDescription")
    val recoveryDescription: Any ,
    @SerializedName("RedressCode")
    val redressCode: String ,
    @SerializedName("RedressFor")
    val redressFor: Any ,
    @SerializedName("RedressPrice")
    val redressPrice: Any ,
    @SerializedName("RedressStatus")
    val redressStatus: String ,
    @SerializedName("RedressSupplyFrom")
    val redressSupplyFrom: Any ,
    @SerializedName("RequestCount")
    val requestCount: String ,
    @SerializedName("StateCode")
    val stateCode: String ,
    @SerializedName("StateName")
    val stateName: String ,
    @SerializedName("SubmitDate")
    val submitDate: String ,
    @SerializedName("SubmitFullTime")
    val submitFullTime: String ,
    @SerializedName("SubmitTime")
    val submitTime: String ,
    @SerializedName("TargetCityCode")
    val targetCityCode: String ,
    @SerializedName("TargetCityName")
    val targetCityName: String ,
    @SerializedName("TargetStateCode")
    val targetStateCode: String ,
    @SerializedName("TargetStateName")
    val targetStateName: String ,
    @SerializedName("ToUserId")
    val toUserId: String ,
    @SerializedName("Type")
    val type: String ,
    @SerializedName("UserID")
    val userID: String ,
    @SerializedName("VehicleCapacity")
    val vehicleCapacity: Any ,
    @SerializedName("VehicleLoaderType")
    val vehicleLoaderType: String
)
