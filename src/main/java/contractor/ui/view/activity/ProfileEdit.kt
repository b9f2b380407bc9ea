/*
 * Shows and edits a contractor profile. It fills the form from the profile flow once loadProfile
 * answers, and fills the state and city pickers from their LiveData lists. Two radio buttons
 * switch the form between person and legal layouts by showing and hiding fields. Submitting checks
 * the fields in order, then saveProfile sends every field, with the stored phone and token, to
 * updateProfile. The update result then drives the button animation, the error toasts and closing
 * the screen. The radio listeners are set before the default check and before loadProfile, so both
 * of those checks switch the layout.
 */
package contractor.ui.view.activity

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import contractor.data.model.IranCities
import contractor.data.model.KeyValuePair
import contractor.data.model.State
import contractor.data.remote.ApiResult
import contractor.hamgaman.R
import contractor.ui.viewModel.CityViewModel
import contractor.ui.viewModel.EditProfileViewModel
import contractor.ui.viewModel.StatesViewModel
import kotlinx.coroutines.launch
import unnamed.AppPreferences
import unnamed.ProfileEditBinding

class ProfileEdit : BaseActivity() {
    /**
     * Set in onCreate before any listener or observer can read it.
     */
    private lateinit var binding: ProfileEditBinding

    /**
     * All three view models are scoped to this activity.
     */
    private val editProfileViewModel: EditProfileViewModel by viewModels()
    private val cityViewModel: CityViewModel by viewModels()
    private val statesViewModel: StatesViewModel by viewModels()

    private var cities: List<IranCities> = emptyList()
    private var states: List<State> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding must be inflated before any field access below.
        binding = ProfileEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Replaced inside the observers by the mapped picker items.
        var cityItemList: List<KeyValuePair> = arrayListOf()
        var stateItemList: List<KeyValuePair> = arrayListOf()

        binding.toolbar.setNavigationOnClickListener { onBackClick(it) }

        // The collector runs on lifecycleScope until the activity is destroyed, so every later
        // emission of the profile flow refills the form.
        lifecycleScope.launch {
            editProfileViewModel.profileStateFlow.collect { result ->
                when (result) {
                    is ApiResult.Success -> {
                        val response = result.data

                        binding.addressInput.setText(response.address)
                        binding.citySpinner.setText(response.cityName)
                        binding.mailInput.setText(response.mail)
                        binding.faxInput.setText(response.fax)
                        binding.nationalCodeInput.setText(response.nationalCode)
                        binding.postalCodeInput.setText(response.postalCode)
                        binding.websiteInput.setText(response.website)
                        binding.fatherNameInput.setText(response.fatherName)
                        binding.stateSpinner.setText(response.stateName)
                        binding.phoneInput.setText(response.phone)
                        binding.mobileInput.setText(response.mobile)
                        binding.lastNameInput.setText(response.lastName)
                        binding.firstNameInput.setText(response.firstName)
                        binding.mainBossInput.setText(response.mainBoss)
                        binding.bossMobileInput.setText(response.bossMobile)
                        binding.coordinatorMobileInput.setText(response.coordinatorMobile)
                        binding.coordinatorInput.setText(response.coordinator)

                        // The loaded full name is cached under "name"; saveProfile overwrites it
                        // with the edited values.
                        AppPreferences.getInstance().putString("name", response.firstName + " " + response.lastName)

                        // Setting isChecked fires the listeners registered below, which switch the
                        // visible fields. Only "1" selects the person layout; any other value,
                        // including null, selects the legal layout.
                        if (response.mode == "1") {
                            binding.personTypeRadio.isChecked = true
                        } else {
                            binding.legalTypeRadio.isChecked = true
                        }
                    }

                    is ApiResult.GenericError -> {
                        Toast.makeText(this@ProfileEdit, "#${result.code}: ${result.message}", Toast.LENGTH_LONG).show()
                    }

                    is ApiResult.NetworkError -> {
                        Toast.makeText(this@ProfileEdit, "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show()
                    }

                    else -> Unit
                }
            }
        }

        // This observes the result of updateProfile. Empty marks a request in flight and starts
        // the button animation. Each error case stops the animation and restores the button
        // background so the form can be sent again.
        editProfileViewModel.getProfileLiveData().observe(this) { state ->
            when (state) {
                is ApiResult.Success -> {
                    Toast.makeText(this, "عملیات با موفقیت انجام شد", Toast.LENGTH_LONG).show()
                    // On success the screen closes and no form state is kept.
                    finish()
                }
                is ApiResult.Empty -> {
                    binding.submitButton.startAnimation()
                }
                is ApiResult.GenericError -> {
                    Toast.makeText(this, "#${state.code}: ${state.message}", Toast.LENGTH_LONG).show()
                    binding.submitButton.revertAnimation {
                        binding.submitButton.setBackgroundResource(R.drawable.btn_primary)
                    }
                }
                is ApiResult.NetworkError -> {
                    Toast.makeText(this, "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show()
                    binding.submitButton.revertAnimation {
                        binding.submitButton.setBackgroundResource(R.drawable.btn_primary)
                    }
                }
                else -> Unit
            }
        }

        // These lists live across emissions of the observers below, which append to them rather
        // than replace them.
        val cities_list: ArrayList<IranCities> = ArrayList()
        val states_list: ArrayList<State> = ArrayList()

        // A null list would throw at the !! below.
        cityViewModel.cities.observe(this, Observer { response ->
            cities = response!!

            for (item in response) {
                cities_list.add(item)
            }

            // Each item becomes a picker entry keyed by its id as text and labelled by its name.
            // For example, a city with id 12 becomes key "12" and label with the city name; the
            // extra arguments are fixed defaults.
            cityItemList = cities_list.map { item ->
                KeyValuePair(item.cityXid.toString(), item.cityName, "", 0, false)
            }

            // The same list is passed as both arguments to setItems.
            binding.citySpinner.setItems(
                cityItemList as ArrayList<KeyValuePair>,
                cityItemList as ArrayList<KeyValuePair>
            )
        })

        statesViewModel.states.observe(this, Observer { response ->
            states = response!!

            for (item in response) {
                states_list.add(item)
            }

            // States are mapped the same way as cities, keyed by stateXid.
            stateItemList = states_list.map { item ->
                KeyValuePair(item.stateXid.toString(), item.stateName, "", 0, false)
            }

            binding.stateSpinner.setItems(
                stateItemList as ArrayList<KeyValuePair>,
                stateItemList as ArrayList<KeyValuePair>
            )
        })

        binding.submitButton.setOnClickListener { onSubmitClick(it) }
        // The two listeners each act only when their own button becomes checked. Each one
        // therefore sets every toggled field itself.
        binding.personTypeRadio.setOnCheckedChangeListener { buttonView, isChecked -> onPersonTypeChecked(buttonView, isChecked) }
        binding.legalTypeRadio.setOnCheckedChangeListener { buttonView, isChecked -> onLegalTypeChecked(buttonView, isChecked) }

        // The default layout is person. A CompoundButton fires its listener only on a change, so
        // this runs after the listeners are attached in order to take effect.
        binding.personTypeRadio.isChecked = true

        // Loaded last: a quick answer is shown at once, and must not be overwritten by the
        // defaults above.
        editProfileViewModel.loadProfile()
    }

    /**
     * Legal layout: the last name, father name and person-only views are hidden, and the boss,
     * coordinator and legal-only views are shown. Unchecking does nothing here, because
     * onPersonTypeChecked handles the opposite case.
     */
    private fun onLegalTypeChecked(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            binding.lastNameInput.visibility = View.GONE
            binding.fatherNameInput.visibility = View.GONE
            binding.legalOnlyView1.visibility = View.VISIBLE
            binding.mainBossInput.visibility = View.VISIBLE
            binding.bossMobileInput.visibility = View.VISIBLE
            binding.coordinatorInput.visibility = View.VISIBLE
            binding.coordinatorMobileInput.visibility = View.VISIBLE
            binding.personOnlyView1.visibility = View.GONE
            binding.personOnlyView2.visibility = View.GONE
            binding.legalOnlyView2.visibility = View.VISIBLE
            binding.legalOnlyView3.visibility = View.VISIBLE
            binding.legalOnlyView4.visibility = View.VISIBLE
            binding.legalOnlyView5.visibility = View.VISIBLE
        }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Person layout: the exact inverse of onLegalTypeChecked for the same set of views.
     */
    private fun onPersonTypeChecked(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            binding.lastNameInput.visibility = View.VISIBLE
            binding.fatherNameInput.visibility = View.VISIBLE
            binding.legalOnlyView1.visibility = View.GONE
            binding.mainBossInput.visibility = View.GONE
            binding.bossMobileInput.visibility = View.GONE
            binding.coordinatorInput.visibility = View.GONE
            binding.coordinatorMobileInput.visibility = View.GONE
            binding.personOnlyView1.visibility = View.VISIBLE
            binding.personOnlyView2.visibility = View.VISIBLE
            binding.legalOnlyView2.visibility = View.GONE
            binding.legalOnlyView3.visibility = View.GONE
            binding.legalOnlyView4.visibility = View.GONE
            binding.legalOnlyView5.visibility = View.GONE
        }
    }

    private fun onSubmitClick(view: View) {
        // Checks run in order and stop at the first failure, so only one error shows at a time.
        // Minimum lengths are 10 for national code, 11 for mobile and phone, 8 for postal code,
        // and 1 for the rest. The last name, hidden for the legal type, is asked of a person only.
        // The !! throws if a field has no text.
        if (binding.nationalCodeInput.text?.length!! < 10) {
            // Setting error shows the message on that field; the request is not sent.
            binding.nationalCodeInput.error = "کدملی خود را کامل وارد کنید"
        } else if (binding.firstNameInput.text?.length!! < 1) {
            binding.firstNameInput.error = "نام خود را کامل وارد کنید"
        } else if (binding.personTypeRadio.isChecked && binding.lastNameInput.text?.length!! < 1) {
            binding.lastNameInput.error = "نام خانوادگی خود را کامل وارد کنید"
        } else if (binding.mobileInput.text?.length!! < 11) {
            binding.mobileInput.error = "تلفن همراه خود را کامل وارد کنید"
        } else if (binding.phoneInput.text?.length!! < 11) {
            binding.phoneInput.error = "تلفن ثابت خود را کامل وارد کنید"
        } else if (binding.postalCodeInput.text?.length!! < 8) {
            binding.postalCodeInput.error = "کدپستی خود را کامل وارد کنید"
        } else if (binding.stateSpinner.text?.length!! < 1) {
            binding.stateSpinner.error = "استان خود را کامل وارد کنید"
        } else if (binding.citySpinner.text?.length!! < 1) {
            binding.citySpinner.error = "شهر خود را کامل وارد کنید"
        } else if (binding.addressInput.text?.length!! < 1) {
            binding.addressInput.error = "آدرس خود را کامل وارد کنید"
        } else {
            saveProfile()
        }
    }

    /**
     * The request uses the stored "phone" and "token" values. Each falls back to an empty string
     * when nothing is stored.
     */
    private fun saveProfile() {
        try {
            // 1 for the person type, 2 for the legal type
            val mode = if (binding.personTypeRadio.isChecked) 1 else if (binding.legalTypeRadio.isChecked) 2 else 1

            AppPreferences.getInstance().run {
                // The name is cached before the request is sent, so it changes even if the update
                // later fails. For the legal type it still includes the hidden last name text.
                putString("name", "${binding.firstNameInput.getText()} ${binding.lastNameInput.text}")
            }

            // The state tag is parsed as a Double and then truncated, so a tag of "7.0" gives 7.
            // The city tag loses its first two characters before Int parsing. A null tag becomes
            // the text "null", and any unparsable tag throws before updateProfile is called.
            editProfileViewModel.updateProfile(
                AppPreferences.getInstance().getString("phone", ""),
                AppPreferences.getInstance().getString("token", ""),
                mode,
                binding.firstNameInput.getText().toString(),
                binding.lastNameInput.text.toString(),
                binding.fatherNameInput.text.toString(),
                binding.nationalCodeInput.text.toString(),
                binding.stateSpinner.tag.toString().toDouble().toInt(),
                binding.stateSpinner.text.toString(),
                binding.citySpinner.tag.toString().drop(2).toInt(),
                binding.citySpinner.text.toString(),
                binding.addressInput.text.toString(),
                binding.mainBossInput.text.toString(),
                binding.bossMobileInput.text.toString(),
                binding.coordinatorInput.text.toString(),
                binding.coordinatorMobileInput.text.toString(),
                binding.phoneInput.text.toString(),
                binding.faxInput.text.toString(),
                binding.mailInput.text.toString(),
                binding.websiteInput.text.toString(),
                binding.postalCodeInput.text.toString()
            )
        } catch (e: Exception) {
            // A failure while building the request sends nothing; it is printed and the user is
            // asked to check the form.
            e.printStackTrace()
            // The update LiveData is never touched on this path, so the button animation does not
            // start.
            Toast.makeText(this, "اطلاعات را به درستی وارد کنید", Toast.LENGTH_LONG).show()
        }
    }
}
