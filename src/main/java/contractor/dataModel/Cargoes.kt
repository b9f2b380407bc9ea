/*
 * Describes the cargo rows the server sends, in one shape for offers, agreements and finished
 * cargo. Codes and IDs that may be absent are nullable. The vehicle and loader flags default to
 * "0", which by the class comment means that kind is not asked for.
 */
package contractor.dataModel

/**
 * A cargo row as the server lists it: an offer, an agreement or a finished cargo. Vehicle and
 * loader flags hold "1" when the cargo asks for that kind.
 */
data class GetFinishedInCargoForContractor(
    val cargoID: String? = null,
    val cargoCode: String = "",
    val companyUserID: String = "",
    val freightCompany: String = "",
    val stateCode: String? = null,
    val stateName: String = "",
    val cityCode: String? = null,
    val cityName: String = "",
    val targetStateCode: String? = null,
    val targetStateName: String = "",
    val targetCityCode: String? = null,
    val targetCityName: String = "",
    val companyID: String? = null,
    val reserved: String? = null,
    val loaderType: String = "",
    val goodType: String = "",
    val packingName: String = "",
    val weight: String = "",
    val carCount: String = "",
    val loadingDate: String? = null,
    val tel: String = "",
    val maximumShippingPrice: String? = null,
    val minimumShippingPrice: String? = null,
    val vanet: String = "0",
    val kamyoonet: String = "0",
    val khavar: String = "0",
    val nohsadoYazdah: String = "0",
    val tak: String = "0",
    val joft: String = "0",
    val tereily: String = "0",
    val kafi: String = "0",
    val otaghDar: String = "0",
    val baghalDar: String = "0",
    val compressi: String = "0",
    val mosaghafChadori: String = "0",
    val mosaghafFelezi: String = "0",
    val yakhchalDar: String = "0",
    val bonker: String = "0",
    val tunker: String = "0",
    val kamarShekan: String = "0"
)

/**
 * The offer and agreement lists use this same class, so a field added here appears in all three
 * lists.
 */
typealias GetOfferInCargoForContractor = GetFinishedInCargoForContractor
typealias GetAgreementInCargoForContractor = GetFinishedInCargoForContractor
