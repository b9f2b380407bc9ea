/*
 * One "data" array entry; Gson reads distance, name and price from capitalized keys.
 */
package contractor.data.model.melco.priceResponse

import com.google.gson.annotations.SerializedName

data class GetPriceResponseData(
    @SerializedName("Distance")
    val distance:Int,
    @SerializedName("Name")
    val name:String,
    @SerializedName("Price")
    val price:Int
)
