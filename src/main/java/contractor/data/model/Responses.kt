package contractor.data.model

/** A server answer that carries a list under "data". */
data class ListResponse<T>(val data: List<T>)

/** The wallet: balance (wallet), blocked amount, total and the transaction rows. */
data class WalletList(
    val wallet: String? = null,
    val blocked: String? = null,
    val total: String = "",
    val data: List<Datum> = emptyList()
)

/** One wallet transaction. */
data class Datum(
    val date: String = "",
    val description: String = "",
    val creditor: String? = null,
    val status: String = ""
)

/** A company's bill for a cargo offer, to bid on. */
data class CompanyList(
    val freightID: String? = null,
    val companyName: String = "",
    val price: String = ""
)

/** A bill to pay. */
data class Bill(
    val id: Int = 0,
    val title: String = "",
    val amount: Long = 0,
    val date: String = "",
    val isPaid: Boolean = false
)

/** One follow-up of a compensation request. */
data class GetRedressFollowUpForFreeGoodByDriverDatum(
    val description: String = "",
    val operator: String = "",
    val redressPrice: String? = null,
    val submitFullTime: String = ""
)

/** The answer to a score: status 201 when it is stored, with the server's text. */
data class AddScoreAsCargo(val status: Int, val response: String)

/** One comment on a company. */
data class Comment(val name: String = "", val text: String = "", val rate: String = "", val date: String = "")

/** A picker item: the key goes in the picker's tag, the value is shown; checked in the multi-select picker. */
data class KeyValuePair(val key: String, val value: String, val icon: String, val iconRes: Int, var checked: Boolean?)
