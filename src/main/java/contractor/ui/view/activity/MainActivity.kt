/*
 * Hosts the app's main navigation and, on startup, re-registers this device with the backend when
 * a Firebase Cloud Messaging token has been stored. The token comes from the private "Preferences"
 * file, while the access token and phone come from AppPreferences, and all of them go to
 * viewModel.login. The authResult observer records a successful send under "is_sent", toasts
 * errors, and on 401 clears the credentials and returns to LoginActivity. The activity also
 * subscribes to two FCM topics and binds binding.navigationMain to the NavHostFragment's
 * controller.
 */
package contractor.ui.view.activity

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.viewModels
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import com.google.firebase.messaging.FirebaseMessaging
import contractor.data.remote.ApiResult
import contractor.hamgaman.R
import contractor.ui.viewModel.AuthViewModel
import unnamed.ActivityMainBinding
import unnamed.AppPreferences

class MainActivity : BaseActivity() {
    private lateinit var binding: ActivityMainBinding
    private val viewModel: AuthViewModel by viewModels()
    private lateinit var sharedPreferences: SharedPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sharedPreferences = getSharedPreferences("Preferences", MODE_PRIVATE)
        // When no token is stored this is null, login is skipped, and the observer gets no result
        // from this activity's request.
        val fcmToken = sharedPreferences.getString("fcm_token", null)

        if (fcmToken != null) {
            // Missing entries default to an empty string, so login can still be called with an
            // empty token or phone.
            val accessToken = AppPreferences.getInstance().getString("token", "")
            val userPhone = AppPreferences.getInstance().getString("phone", "")
            val grant = "CLIENT_SECRET_PLACEHOLDER"
            viewModel.login(
                deviceToken = "CLIENT_ID_PLACEHOLDER",
                mobile = grant,
                token = accessToken,
                userName = userPhone,
                fcmToken = fcmToken
            )
        }

        // These subscriptions run on every onCreate, and their success listeners are empty, so the
        // result is never acted on.
        FirebaseMessaging.getInstance().subscribeToTopic("All").addOnSuccessListener {

        }

        FirebaseMessaging.getInstance().subscribeToTopic("Contractor").addOnSuccessListener {

        }
        viewModel.authResult.observe(this) {

            when (it) {
                is ApiResult.Empty -> {

                }

                is ApiResult.GenericError -> {
                    val err = "#${it.code}: ${it.message}"
                    Log.i("data","main error : "+it.code)
                    Toast.makeText(this, err, Toast.LENGTH_LONG).show()
                    // Only 401 gets extra handling; every other code ends with the toast above.
                    when (it.code) {
                        401 -> {
                            // A 401 clears the stored token and phone and persists that before
                            // opening the login screen in place of this activity.
                            AppPreferences.getInstance().remove("token")
                            AppPreferences.getInstance().remove("phone")
                            AppPreferences.getInstance().save()
                            startActivity(Intent(this, LoginActivity::class.java))
                            finish()
                        }
                    }
                }

                is ApiResult.NetworkError -> {
                    Toast.makeText(this, "خطا", Toast.LENGTH_LONG).show()
                }

                is ApiResult.Success -> {
                    Log.i("data","main success : "+it.data)
                    // "is_sent" records that the login call succeeded, and apply() writes it to
                    // disk in the background.
                    val editor = sharedPreferences.edit()
                    editor.putBoolean("is_sent", true)
                    editor.apply()
                }

            }
        }


        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        // Selecting a menu item navigates to the matching destination, and the selected item
        // follows the controller's current destination.
        NavigationUI.setupWithNavController(binding.navigationMain, navController)

    }


}
