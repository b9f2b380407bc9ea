package contractor.ui.view.fragment

import android.app.Dialog
import android.content.Intent
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import contractor.data.model.Profile
import contractor.data.remote.ApiResult
import contractor.dataModel.user.ProfileResponse
import contractor.ui.view.activity.LoginActivity
import contractor.ui.viewModel.AuthViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.FlowCollector
import unnamed.AppPreferences
import unnamed.LoadingDialog

@AndroidEntryPoint
class CargoBillsFragment : Fragment(R.layout.fragment_cargo_bills) {

    private val LP by viewModels<AuthViewModel>()

    @Inject
    lateinit var progressDialog: Dialog

    /**
     * Assigned only in the Success branch below; every other read must come after at least one
     * successful profile load.
     */
    private lateinit var data: Profile

    /**
     * Maps each ApiResult to UI feedback. The requireContext calls throw IllegalStateException if
     * a result arrives after the fragment is detached.
     */
    internal class ProfileResultCollector(private val loadingDialog: LoadingDialog,private val fragment: CargoBillsFragment) : FlowCollector<ApiResult> {

        override suspend fun emit(value: ApiResult) {

            when (value) {
                is ApiResult.Idle -> {}
                is ApiResult.GenericError -> if (value.message?.contains("Unable to resolve host") == true) {
                    loadingDialog.show()
                    Toast.makeText(
                        fragment.requireContext(),
                        "لطفا به شبکه اینترنت متصل شوید و دوباره تلاش کنید", Toast.LENGTH_LONG
                    ).show()
                } else  if (value.message?.contains("404") == true || value.message?.contains("403") == true) {
                    // Session rejected by the server: sign out and return to login
                    try {
                        // fragment.data is lateinit and is only set by a Success result, so
                        // reading it before one arrives throws; the catch below turns that into
                        // the error toast.
                        fragment.LP.register(fragment.data)
                    } catch (e : Exception){
                        Toast.makeText(
                            fragment.requireContext(), "خروج شما با خطا روبرو شد", Toast.LENGTH_LONG
                        ).show()
                    }finally {
                        // Runs whether or not the call above threw, so this branch always ends on
                        // the login screen.
                        fragment.startActivity(Intent(fragment.requireContext(), LoginActivity::class.java))
                    }

                } else {
                    // Other errors are shown as "#code: message", e.g. "#500: Server error".
                    Toast.makeText(
                        fragment.requireContext(),
                        "#" + value.code.toString() + ": " + value.message, Toast.LENGTH_LONG
                    ).show()
                }
                is ApiResult.Empty -> {}
                is ApiResult.NetworkError -> {
                    Toast.makeText(
                        fragment.requireContext(),
                        "خطا در ارتباط با سرور", Toast.LENGTH_LONG
                    ).show()
                }
                is ApiResult.Success -> {
                    // Both dialogs are closed before the profile is built, so a failure in the
                    // mapping below leaves no spinner on screen.
                    loadingDialog.dismiss()
                    fragment.progressDialog.dismiss()
                    // A null payload makes res null, so every field below falls back to "0", "" or
                    // 0. A non-null payload of another type throws ClassCastException here.
                    val res = value.data as ProfileResponse?
                    val contractID = res?.contractorTokenID ?: "0"
                    val tokenID = res?.contractorTokenID ?: "0"
                    val fName = res?.firstName ?: ""
                    val lName = res?.lastName ?: ""
                    val fatherName = res?.fatherName ?: ""
                    val nationalCode = res?.nationalCode ?: ""
                    val cityCode = res?.cityCode ?: ""
                    val cityName = res?.cityName ?: ""
                    val stateCode = res?.stateCode ?: ""
                    val stateName = res?.stateName ?: ""
                    val address = res?.address ?: ""
                    val mainBoss = res?.mainBoss ?: ""
                    val bossMobile = res?.bossMobile ?: ""
                    val coordinator = res?.coordinator ?: ""
                    val coordinatorMobile = res?.coordinatorMobile ?: ""
                    val contractPhoneNumber = res?.phone ?: ""
                    val subscriberPhonNumber = res?.mobile ?: ""
                    val fax = res?.fax ?: ""
                    val email = res?.mail ?: ""
                    val webSite = res?.website ?: ""
                    // Falls back to 0 when the response or mode is null.
                    val oranBahreBardari = res?.mode?.toInt() ?:0
                    val contractNumberJeyOil = res?.contractNumberJeyOil ?: ""
                    val contractNumberOilCompany = res?.contractNumberOilCompany ?: ""
                    val loadingLocationTitle = res?.loadingLocationTitle ?: ""
                    val loadingCityCode = res?.loadingCityCode ?: ""
                    val loadingCityName = res?.loadingCityName ?: ""
                    val loadingStateCode = res?.loadingStateCode ?: ""
                    val loadingStateName = res?.loadingStateName ?: ""
                    val postalCode = res?.postalCode ?: ""
                    val naverID = res?.naverID ?: ""
                    val code = res?.code ?: ""
                    val refCompanyID = res?.refCompanyID ?: ""
                    // The token comes from preferences, not the response, and is "" when none was
                    // stored.
                    val token = AppPreferences.getInstance().getString("token", "")
                    val isSubmittedMobile = res?.isSubmittedMobile ?: ""
                    val isSubmittedPhone = res?.isSubmittedPhone ?: ""
                    val isSubmittedAddress = res?.isSubmittedAddress ?: ""
                    val isSubmittedNationalCode = res?.isSubmittedNationalCode ?: ""
                    val isActive = res?.isActive?.toInt() ?:0
                    val descriptionContractor = res?.descriptionContractor ?: ""
                    val driverName = res?.firstName + " " + res?.lastName

                    fragment.data = Profile(
                        contractID,
                        tokenID,
                        fName,
                        lName,
                        fatherName,
                        nationalCode,
                        cityCode,
                        cityName,
                        stateCode,
                        stateName,
                        address,
                        mainBoss,
                        bossMobile,
                        coordinator,
                        coordinatorMobile,
                        contractPhoneNumber,
                        subscriberPhonNumber,
                        fax,
                        email,
                        webSite,
                        oranBahreBardari,
                        contractNumberJeyOil,
                        contractNumberOilCompany,
                        loadingLocationTitle,
                        loadingCityCode,
                        loadingCityName,
                        loadingStateCode,
                        loadingStateName,
                        postalCode,
                        naverID,
                        code,
                        refCompanyID,
                        token,
                        isSubmittedMobile,
                        isSubmittedPhone,
                        isSubmittedAddress,
                        isSubmittedNationalCode,
                        isActive,
                        descriptionContractor,driverName
                    )

                    // The "name" key separates the first load from later ones: the first calls
                    // updateProfile and stores the display name, and later loads call saveProfile
                    // instead.
                    if (!AppPreferences.getInstance().contains("name")) {
                        fragment.LP.updateProfile(fragment.data)
                        // Stored as first and last name joined by one space, e.g. "A" and "B" give
                        // "A B".
                        AppPreferences.getInstance().putString("name", fragment.data.fName + " " + fragment.data.lName)
                    } else {
                        fragment.LP.saveProfile(fragment.data)
                    }
                }
            }
        }
    }
}
