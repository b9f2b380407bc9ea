/*
 * Collects a phone number, asks AuthViewModel to send a verification code for it, and moves on to
 * OtpActivity once the request succeeds. onCreate inflates the binding first, wires the login and
 * help buttons, and then observes viewModel.authResult, which drives both the button's progress
 * animation and navigation. An Empty result starts the animation, each error reverts it and shows
 * a toast, and Success hands the phone number to OtpActivity, starts the SMS retriever and closes
 * this screen.
 */
package contractor.ui.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import com.google.android.gms.auth.api.phone.SmsRetriever
import contractor.data.remote.ApiResult
import contractor.hamgaman.R
import contractor.ui.viewModel.AuthViewModel
import unnamed.ActivityLoginBinding
import unnamed.HelpDialog

class LoginActivity : BaseActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * viewModels() ties the AuthViewModel to this activity, so authResult keeps its state across
     * configuration changes.
     */
    private val viewModel: AuthViewModel by viewModels()

    private fun onLoginClick(view: View) {
        // A blank number, whether empty or whitespace only, just puts an error hint on the field
        // and sends nothing; text!! assumes the field always holds an Editable.
        if (binding.phoneEditText.text!!.isBlank()) {
            if (binding.phoneEditText.text!!.isBlank()) {
                binding.phoneEditText.error = "لطفا این قسمت را پر نمایید"
            }
        } else {
            viewModel.sendCode(binding.phoneEditText.text.toString())
        }
    }

    private fun onHelpClick(view: View) {
        val helpDialog = HelpDialog(this)
        helpDialog.show()
    }

    // Starts listening for the incoming verification SMS
    private fun startSmsRetriever() {
        val client = SmsRetriever.getClient(this)
        client.startSmsRetriever()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.loginButton.setOnClickListener { onLoginClick(it) }
        binding.helpButton.setOnClickListener { onHelpClick(it) }

        // Every emission of authResult lands here, so the button's state always follows the latest
        // request state.
        viewModel.authResult.observe(this) {

            when (it) {
                is ApiResult.Empty -> {
                    binding.loginButton.startAnimation()
                }

                is ApiResult.GenericError -> {
                    binding.loginButton.revertAnimation {
                        binding.loginButton.setBackgroundResource(R.drawable.btn_primary)
                    }
                    // Known codes get fixed messages, and any other code shows "#code: message",
                    // for example code 403 with message "Forbidden" gives "#403: Forbidden".
                    when (it.code) {

                        404 -> {
                            Toast.makeText(this, "یافت نشد", Toast.LENGTH_SHORT).show()
                        }

                        401 -> {
                            Toast.makeText(this, "درخواست شما یافت نشد.", Toast.LENGTH_SHORT)
                                .show()
                        }

                        201 -> {
                            Toast.makeText(
                                this, "کاربر اجازه ی ورود ندارد.", Toast.LENGTH_SHORT
                            ).show()
                        }

                        500 -> {
                            Toast.makeText(
                                this, R.string.HTTP_SERVER_ERROR, Toast.LENGTH_SHORT
                            ).show()
                        }

                        406 -> {
                            Toast.makeText(
                                this, getString(R.string.diba_not_activated), Toast.LENGTH_SHORT
                            ).show()
                        }

                        else -> {
                            Toast.makeText(
                                this, "#${it.code}: ${it.message}", Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

                is ApiResult.NetworkError -> {
                    Toast.makeText(this, "خطا", Toast.LENGTH_SHORT).show()
                    binding.loginButton.revertAnimation {
                        binding.loginButton.setBackgroundResource(R.drawable.btn_primary)
                    }
                }

                is ApiResult.Success -> {
                    // On success the button settles on the accent background, while the error
                    // branches restore the primary one.
                    binding.loginButton.revertAnimation {
                        binding.loginButton.setBackgroundResource(R.drawable.btn_accent)
                    }
                    val intent = Intent(this@LoginActivity, OtpActivity::class.java).apply {
                        // The number is read from the field again at this point, so OtpActivity
                        // receives whatever the field holds when the result arrives.
                        putExtra("phone", binding.phoneEditText.text.toString())
                    }
                    // The retriever is started before OtpActivity opens, so it is already
                    // listening when the SMS arrives; finish() then removes the login screen from
                    // the back stack.
                    startSmsRetriever()
                    startActivity(intent)
                    finish()
                }
            }
        }


    }
}
