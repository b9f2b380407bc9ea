/*
 * Turns each profile API result emitted for a CargoBillsFragment into UI actions. A generic error
 * whose message contains 404 or 403 calls authViewModel.register with the fragment's current
 * profile and then opens LoginActivity, and a network error with those codes does the same. Other
 * generic errors show a toast. A success closes both dialogs, maps the response into a Profile,
 * stores it on the fragment and hands it to the view model. Loading and Empty results do nothing,
 * and the error paths call requireContext, so they need the fragment to be attached.
 */
package contractor.ui.view.fragment

import android.content.Intent
import android.widget.Toast
import contractor.data.model.Profile
import contractor.data.remote.ApiResult
import contractor.dataModel.user.ProfileResponse
import contractor.ui.view.activity.LoginActivity
import unnamed.AppPreferences
import kotlinx.coroutines.flow.FlowCollector
import unnamed.LoadingDialog

class ProfileResultCollector(
    private val loadingDialog: LoadingDialog,
    private val fragment: CargoBillsFragment
) : FlowCollector<ApiResult<ProfileResponse>> {

    override suspend fun emit(value: ApiResult<ProfileResponse>) {
        when (value) {
            is ApiResult.GenericError -> {
                // This is built up front but only shown by the final case; for code 500 and
                // message "Timeout" the toast reads "#500: Timeout".
                val errorMsg = "#${value.code}: ${value.message}"
                when {
                    // Matching is a case-sensitive substring test. A null message makes both
                    // safe-call checks false and lands in the generic toast, which then shows the
                    // text null.
                    value.message?.contains("Unable to resolve host") == true -> {
                        loadingDialog.show()
                        Toast.makeText(
                            fragment.requireContext(),
                            "لطفا به شبکه اینترنت متصل شوید و دوباره تلاش کنید",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    // The server rejected the session: clear the profile and go back to login
                    value.message?.contains("404") == true || value.message?.contains("403") == true -> {
                        // The finally block opens LoginActivity whether or not register throws, so
                        // a failure only adds a toast before the navigation.
                        try {
                            fragment.authViewModel.register(fragment.profile)
                        } catch (e: Exception) {
                            Toast.makeText(
                                fragment.requireContext(),
                                "خروج شما با خطا روبرو شد",
                                Toast.LENGTH_LONG
                            ).show()
                        } finally {
                            fragment.startActivity(
                                Intent(
                                    fragment.requireContext(),
                                    LoginActivity::class.java
                                )
                            )
                        }

                    }

                    else -> Toast.makeText(fragment.requireContext(), errorMsg, Toast.LENGTH_LONG)
                        .show()
                }
            }


            is ApiResult.Loading -> {

            }

            is ApiResult.NetworkError -> {
                when {
                    // Only messages containing 404 or 403 lead anywhere, and any other network
                    // error is consumed without feedback. The second contains needs no safe call
                    // because the first call's !! smart-casts message.
                    value.message!!.contains("404") || value.message.contains("403") -> {
                        try {
                            fragment.authViewModel.register(fragment.profile)
                        } catch (e: Exception) {
                            Toast.makeText(
                                fragment.requireContext(),
                                "خروج شما با خطا روبرو شد",
                                Toast.LENGTH_LONG
                            ).show()
                        } finally {
                            fragment.startActivity(
                                Intent(
                                    fragment.requireContext(),
                                    LoginActivity::class.java
                                )
                            )
                        }

                    }
                }
            }

            // Like Loading, an empty result leaves the dialogs and fragment state untouched.
            ApiResult.Empty -> {
            }

            is ApiResult.Success -> {
                // Both the collector's dialog and the fragment's own progress dialog are closed
                // before mapping, so they are already closed if the mapping below throws.
                loadingDialog.dismiss()
                fragment.progressDialog.dismiss()

                // The nullable cast lets a null body through. Each field below then falls back to
                // an empty string, or to "0" for the token IDs, isActive and mode, so fullName
                // becomes a single space. isActive and mode go through toInt, which throws
                // NumberFormatException on non-numeric text, and the token comes from preferences
                // with an empty default.
                val result = value.data as ProfileResponse?

                val profile = Profile(
                    fName = result?.firstName.orEmpty(),
                    lName = result?.lastName.orEmpty(),
                    storeTokenID = result?.contractorTokenID ?: "0",
                    contractorTokenID = result?.contractorTokenID ?: "0",
                    descriptionContractor = (result?.descriptionContractor).orEmpty(),
                    isActive = (result?.isActive ?: "0").toInt(),
                    loadingStateName = (result?.loadingStateName).orEmpty(),
                    loadingStateCode = (result?.loadingStateCode).orEmpty(),
                    loadingCityName = (result?.loadingCityName).orEmpty(),
                    loadingCityCode = (result?.loadingCityCode).orEmpty(),
                    loadingLocationTitle = (result?.loadingLocationTitle).orEmpty(),
                    contractNumberOilCompany = (result?.contractNumberOilCompany).orEmpty(),
                    contractNumberJeyOil = (result?.contractNumberJeyOil).orEmpty(),
                    fatherName = (result?.fatherName).orEmpty(),
                    nationalCode = (result?.nationalCode).orEmpty(),
                    cityName = (result?.cityName).orEmpty(),
                    cityCode = (result?.cityCode).orEmpty(),
                    stateName = (result?.stateName).orEmpty(),
                    stateCode = (result?.stateCode).orEmpty(),
                    address = (result?.address).orEmpty(),
                    mainBoss = (result?.mainBoss).orEmpty(),
                    bossMobile = (result?.bossMobile).orEmpty(),
                    coordinator = (result?.coordinator).orEmpty(),
                    coordinatorMobile = (result?.coordinatorMobile).orEmpty(),
                    phone = (result?.phone).orEmpty(),
                    mobile = (result?.mobile).orEmpty(),
                    fax = (result?.fax).orEmpty(),
                    mail = (result?.mail).orEmpty(),
                    website = (result?.website).orEmpty(),
                    mode = (result?.mode ?: "0").toInt(),
                    postalCode = (result?.postalCode).orEmpty(),
                    naverID = (result?.naverID).orEmpty(),
                    contractorCode = (result?.code).orEmpty(),
                    refCompanyID = (result?.refCompanyID).orEmpty(),
                    token = AppPreferences.getInstance().getString("token", ""),
                    isSubmittedMobile = (result?.isSubmittedMobile).orEmpty(),
                    isSubmittedPhone = (result?.isSubmittedPhone).orEmpty(),
                    isSubmittedAddress = (result?.isSubmittedAddress).orEmpty(),
                    isSubmittedNationalCode = (result?.isSubmittedNationalCode).orEmpty(),
                    fullName = result?.firstName.orEmpty() + " " + result?.lastName.orEmpty()
                )

                // This must be assigned before the check below, which reads fName and lName back
                // from fragment.profile.
                fragment.profile = profile

                // The "name" key works as a first-run marker. Without it the profile goes through
                // updateProfile and the key is written, so every later success takes the
                // saveProfile branch instead.
                if (!AppPreferences.getInstance().contains("name")) {
                    fragment.authViewModel.updateProfile(profile)
                    // This reads back from fragment.profile, so with first name A and last name B
                    // the stored value is "A B".
                    AppPreferences.getInstance().putString("name", fragment.profile.fName + " " + fragment.profile.lName)
                } else {
                    // This branch leaves the stored "name" preference as it was, so a name changed
                    // on the server does not update it here.
                    fragment.authViewModel.saveProfile(profile)
                }
            }

        }
    }

}
