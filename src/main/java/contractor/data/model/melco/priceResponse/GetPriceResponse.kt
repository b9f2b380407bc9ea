/*
 * Holds a Gson-parsed reply: two city names plus the "data" array as GetPriceResponseData entries.
 */
package contractor.data.model.melco.priceResponse

import com.google.gson.annotations.SerializedName

data class GetPriceResponse(
    @SerializedName("cityName")
    val cityName: String,
    @SerializedName("data")
    val responseData: List<GetPriceResponseData>,
    @SerializedName("targetCityName")
    val targetCityName: String
)
