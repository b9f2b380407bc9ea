/*
 * Drives the one-time-code screen: the user types six digits into chained fields, or an SMS
 * delivered through the Play services SMS Retriever fills them, and the joined code goes with the
 * phone number to AuthViewModel.verifyCode. On success the response body is saved as the token,
 * together with the phone, in AppPreferences, and EditProfileViewModel.loadProfile is called. Its
 * result, collected from profileStateFlow, opens MainActivity and passes a Profile to
 * AuthViewModel.updateProfile. A 90-second countdown on the resend button sits in front of asking
 * for a new code. The SMS receiver is registered in onResume and unregistered in onPause, so it
 * listens only while the screen is in the foreground.
 */
package contractor.ui.view.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import contractor.App
import contractor.data.model.Profile
import contractor.data.remote.ApiResult
import contractor.hamgaman.R
import contractor.ui.viewModel.AuthViewModel
import contractor.ui.viewModel.EditProfileViewModel

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import unnamed.ActivityOtpBinding
import unnamed.AppPreferences
import unnamed.NotActivatedDialog
import unnamed.YearExtractor

class OtpActivity : BaseActivity() {
    private lateinit var binding: ActivityOtpBinding
    private val authViewModel: AuthViewModel by viewModels()
    private val editProfileViewModel: EditProfileViewModel by viewModels()
    /**
     * Matches only the SMS Retriever broadcast; the same filter is reused on every onResume
     * registration.
     */
    private val smsIntentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
    /**
     * On a SUCCESS status the SMS text goes through YearExtractor.extract, and a non-empty result
     * is typed into the fields and verified at once, without a press on the verify button; any
     * other status is only logged.
     */
    private val smsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == SmsRetriever.SMS_RETRIEVED_ACTION) {
                val status = intent.extras!![SmsRetriever.EXTRA_STATUS] as Status
                Log.d("SmsRetriever", "onReceive: " + status.statusCode)

                when (status.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        val smsMessage = intent.extras!![SmsRetriever.EXTRA_SMS_MESSAGE] as String
                        // An empty result means nothing usable was found, so the fields stay as
                        // they are.
                        val code = YearExtractor.extract(smsMessage)
                        if (code.isNotEmpty()) {
                            fillCodeFields(code)
                            verifyCode(code)
                        }

                    }

                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOtpBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // Passing true lets the loop run; with false it would end before the first tick.
        startCountDown(true)

        // A missing "phone" extra becomes an empty string. The lateinit phone has to be set here
        // before verifyCode or onResendClick read it.
        phone = intent.getStringExtra("phone") ?: ""

        binding.btnBack.setOnClickListener { onBackClick(it) }
        binding.txtSubtitle.text = "کد فعالسازی برای $phone ارسال شده است"

        binding.btnVerify.setOnClickListener {
            onVerifyClick(it)
        }
        notActivatedDialog = NotActivatedDialog(this)

        // Empty is treated as a request in flight. Each finished state stops the button's loading
        // and restores its btn_primary background in the stopLoading callback.
        authViewModel.codeResult.observe(this) { result ->
            when (result) {
                is ApiResult.Empty -> {
                    binding.btnVerify.startLoading()
                }

                is ApiResult.Success -> {

                    binding.btnVerify.stopLoading { binding.btnVerify.setBackgroundResource(R.drawable.btn_primary) }

                    // The response body's text becomes the token, or an empty string when there is
                    // no body. It is stored under "token", and the profile step reads it back from
                    // there.
                    token = result.data?.string() ?: ""
                    AppPreferences.getInstance().putString("token", token)
                    AppPreferences.getInstance().putString("phone", phone)
                    // The result does not come back here; it arrives through profileStateFlow in
                    // the collector below.
                    editProfileViewModel.loadProfile()

                }

                is ApiResult.GenericError -> {
                    binding.btnVerify.stopLoading { binding.btnVerify.setBackgroundResource(R.drawable.btn_primary) }

                    val code = result.code
                    val message = result.message
                    // The server's code and message are shown together, so code 400 with message X
                    // reads as "#400: X".
                    Toast.makeText(this, "#$code: $message", Toast.LENGTH_LONG).show()

                }

                is ApiResult.NetworkError -> {
                    binding.btnVerify.stopLoading { binding.btnVerify.setBackgroundResource(R.drawable.btn_primary) }

                    Toast.makeText(this, "لطفا اینترنت و اتصالات خود را چک کنید.", Toast.LENGTH_LONG)
                        .show()

                }
            }
        }
        // The collection runs inside lifecycleScope, so it stops when the activity is destroyed.
        lifecycleScope.launch {
            editProfileViewModel.profileStateFlow.collect { result ->
                when (result) {
                    is ApiResult.Success -> {
                        startActivity(
                            Intent(
                                this@OtpActivity, MainActivity::class.java
                            )
                        )
                        // Finishing removes this screen, so going back from MainActivity does not
                        // return to code entry.
                        finish()
                        val profile = result.data
                        // Each field missing from the loaded profile becomes "" or 0.
                        // contractorTokenID fills both of the first two arguments, the token comes
                        // from preferences as saved after verification, and the last argument
                        // joins first and last name with a space, so a null name shows up as the
                        // text "null".
                        authViewModel.updateProfile(
                            Profile(
                                profile?.contractorTokenID ?: "0",
                                profile?.contractorTokenID ?: "0",
                                profile?.firstName ?: "",
                                profile?.lastName ?: "",
                                profile?.fatherName ?: "",
                                profile?.nationalCode ?: "",

                                profile?.cityCode ?: "",
                                profile?.cityName ?: "",
                                profile?.stateCode ?: "",
                                profile?.stateName ?: "",
                                profile?.address ?: "",

                                profile?.mainBoss ?: "",
                                profile?.bossMobile ?: "",
                                profile?.coordinator ?: "",
                                profile?.coordinatorMobile ?: "",
                                profile?.phone ?: "",

                                profile?.mobile ?: "",
                                profile?.fax ?: "",
                                profile?.mail ?: "",
                                profile?.website ?: "",
                                profile?.mode?.toInt() ?: 0,

                                profile?.contractNumberJeyOil ?: "",
                                profile?.contractNumberOilCompany ?: "",
                                profile?.loadingLocationTitle ?: "",
                                profile?.loadingCityCode ?: "",
                                profile?.loadingCityName ?: "",

                                profile?.loadingStateCode ?: "",
                                profile?.loadingStateName ?: "",
                                profile?.postalCode ?: "",
                                profile?.naverID ?: "",
                                profile?.code ?: "",

                                profile?.refCompanyID ?: "",
                                AppPreferences.getInstance().getString("token", ""),
                                profile?.isSubmittedMobile ?: "",
                                profile?.isSubmittedPhone ?: "",
                                profile?.isSubmittedAddress ?: "",

                                profile?.isSubmittedNationalCode ?: "",
                                profile?.isActive?.toInt() ?: 0,
                                profile?.descriptionContractor ?: "",
                                "${profile?.firstName} ${profile?.lastName}"
                            )
                        )

                    }

                    is ApiResult.Empty -> {

                    }

                    is ApiResult.GenericError -> {
                        val code = result.code
                        val message = result.message
                        // Uses the same "#code: message" format as verification errors.
                        Toast.makeText(this@OtpActivity, "#$code: $message", Toast.LENGTH_LONG)
                            .show()
                    }

                    is ApiResult.NetworkError -> {

                        // Unlike the verification network error, this one reports a failure to
                        // reach the server.
                        Toast.makeText(
                            this@OtpActivity, "خطا در ارتباط با سرور", Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
        binding.btnResend.setOnClickListener {
            onResendClick(it)
        }
        // The six watchers chain the fields: one character moves focus forward, and clearing a
        // field moves it back. The first field has no previous field to return to.
        binding.txtCode1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length == 1) {
                    binding.txtCode2.requestFocus()
                }
            }

        })
        binding.txtCode2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length == 1) {
                    binding.txtCode3.requestFocus()
                } else if (s.toString().isEmpty()) {
                    binding.txtCode1.requestFocus()
                }
            }

        })
        binding.txtCode3.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length == 1) {
                    binding.txtCode4.requestFocus()
                } else if (s.toString().isEmpty()) {
                    binding.txtCode2.requestFocus()
                }
            }

        })
        binding.txtCode4.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length == 1) {
                    binding.txtCode5.requestFocus()
                } else if (s.toString().isEmpty()) {
                    binding.txtCode3.requestFocus()
                }
            }

        })
        binding.txtCode5.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length == 1) {
                    binding.txtCode6.requestFocus()
                } else if (s.toString().isEmpty()) {
                    binding.txtCode4.requestFocus()
                }
            }

        })
        binding.txtCode6.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length == 1) {
                    // The sixth field has no next field, so filling it hides the keyboard instead.
                    App.hideKeyboard(this@OtpActivity)
                } else if (s.toString().isEmpty()) {
                    binding.txtCode5.requestFocus()

                }
            }

        })

    }

    /**
     * Counts down from 90 seconds, updating the resend button once per second. At zero it enables
     * the button and shows the resend label. Each call keeps its own time variable.
     */
    private fun startCountDown(first: Boolean) {
        var time = 90
        // lifecycleScope ends the countdown when the activity is destroyed.
        lifecycleScope.launch {
            var isRunning = first
            // isRunning is the stop signal; it is cleared at zero, so the loop exits after that
            // tick.
            while (time > 0 && isRunning) {
                delay(1000) // Wait for 1 second
                time--
                val minutes = time / 60
                val seconds = time % 60

                // Seconds are not zero-padded: with 65 left, 65 / 60 = 1 and 65 % 60 = 5, so the
                // text reads "1 : 5".
                binding.btnResend.text = "$minutes : $seconds"

                if (time == 0) {
                    binding.btnResend.isEnabled = true
                    binding.btnResend.text = "ارسال مجدد کد"
                    isRunning = false
                    // The loop ends anyway because isRunning is false, so this reset does not
                    // start another round.
                    time = 90
                }
            }
        }
    }

    /**
     * A request is sent only when all six fields hold non-blank text. Otherwise a toast asks for
     * the code again and nothing is sent.
     */
    private fun onVerifyClick(view: View) {
        //if all fields are not empty then send code

        if (binding.txtCode1.text.isNotBlank() && binding.txtCode2.text.isNotBlank() && binding.txtCode3.text.isNotBlank() && binding.txtCode4.text.isNotBlank() && binding.txtCode5.text.isNotBlank() && binding.txtCode6.text.isNotBlank()) {
            // Joined in field order, so the digits 1 to 6 in txtCode1 to txtCode6 give "123456".
            val code = "${binding.txtCode1.text}${binding.txtCode2.text}${binding.txtCode3.text}${binding.txtCode4.text}${binding.txtCode5.text}${binding.txtCode6.text}"

            verifyCode(code)
        } else {

            Toast.makeText(this, "رمز را به درستی وارد کنید", Toast.LENGTH_LONG).show()
        }

    }

    private fun onResendClick(view: View) {
        // Asks for a new code for the same phone; the answer is not observed here.
        authViewModel.sendCode(phone)
        // The button waits for a new countdown, as when the screen opens.
        binding.btnResend.isEnabled = false
        startCountDown(true)
    }

    /**
     * Opens LoginActivity and finishes this one, so the user can enter another number and this
     * screen does not stay on the back stack.
     */
    private fun onBackClick(view: View) {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }


    /**
     * The code must have at least six characters; indexes 0 to 5 are used and any further
     * characters are ignored. Each setText fires the field watchers, which move focus forward and
     * hide the keyboard after the sixth digit.
     */
    private fun fillCodeFields(code: String) {
        val codeArray = code.toCharArray()
        binding.txtCode1.setText(codeArray[0].toString())
        binding.txtCode2.setText(codeArray[1].toString())
        binding.txtCode3.setText(codeArray[2].toString())
        binding.txtCode4.setText(codeArray[3].toString())
        binding.txtCode5.setText(codeArray[4].toString())
        binding.txtCode6.setText(codeArray[5].toString())
    }

    private var notActivatedDialog: NotActivatedDialog? = null

    private lateinit var phone: String
    /**
     * Assigned only when verification succeeds, so it must not be read before then.
     */
    private lateinit var token: String

    /**
     * Shared by the verify button and the SMS receiver, so both send the code with the phone given
     * in onCreate.
     */
    private fun verifyCode(code: String) {
        authViewModel.verifyCode(code, phone)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume. An SMS that arrives while the screen is paused
        // does not reach this receiver.
        unregisterReceiver(smsReceiver)
    }

    override fun onResume() {
        super.onResume()
        // The registerReceiver overload that takes flags exists from API 26. Play services, a
        // separate app, sends the retrieved SMS, so the receiver is exported; SEND_PERMISSION keeps
        // out broadcasts from senders without Play services' permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(
                smsReceiver,
                smsIntentFilter,
                SmsRetriever.SEND_PERMISSION,
                null,
                Context.RECEIVER_EXPORTED
            )
        else
            registerReceiver(smsReceiver, smsIntentFilter, SmsRetriever.SEND_PERMISSION, null)

    }

}
