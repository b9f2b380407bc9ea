/*
 * Holds one user's profile as non-null, read-only values: contact and identity details, state and
 * city as code-and-name pairs, address, supervisor details and group.
 */
package contractor.data.model.melco.authDataModel

/**
 * Being a data class, equals, hashCode and copy cover all fourteen fields.
 */
data class AuthUserDataModel(
    val mobile: String,
    val userFullName: String,
    val fatherName: String,
    val userNationalCode: String,
    val stateCode: Int,
    val stateName: String,
    val cityCode: Int,
    val cityName: String,
    val address: String,
    val mainBoss: String,
    val bossPhoneNumber: String,
    val userLaneLine: String,
    val postalCode: String,
    val groupName: String
)
