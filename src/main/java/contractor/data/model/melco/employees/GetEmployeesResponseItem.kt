/*
 * Maps one employee entry; each SerializedName binds a capitalized serialized key to the camelCase
 * property below it, and every value is read as text.
 */
package contractor.data.model.melco.employees

import com.google.gson.annotations.SerializedName

data class GetEmployeesResponseItem(
    @SerializedName("ContractorID")
    val contractorID: String,
    @SerializedName("DeviceToken")
    val deviceToken: String,
    @SerializedName("Mobile")
    val mobile: String,
    @SerializedName("IsActive")
    val isActive: String,
    @SerializedName("Name")
    val name: String,
)
