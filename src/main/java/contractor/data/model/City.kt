package contractor.data.model

/**
 * Ids and tax values are Double to match the REAL columns.
 */
data class City(
    val id: Int,
    val cityXid: Double,
    val cityName: String,
    val taxId: Double,
    val taxOstan: Double,
    val codeAnbar: String
)
