/*
 * Shows a splash screen with a fading logo and version label, asks AuthViewModel for the profile,
 * and then opens MainActivity or LoginActivity. Routing is decided by whether both "token" and
 * "phone" keys exist in AppPreferences. Three LiveData observers drive control. updateResult
 * stores the profile and routes after a delay. profileResult turns server codes into update
 * dialogs or routing. registerState handles registration outcomes and reads the stored profile
 * with !!, so it relies on updateResult having set profile first.
 */
package contractor.ui.view.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.security.ProviderInstaller
import contractor.data.model.Profile
import contractor.data.remote.ApiResult
import contractor.hamgaman.R
import contractor.ui.viewModel.AuthViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.ActivitySplashBinding
import unnamed.AppPreferences
import unnamed.MandatoryUpdateDialog
import unnamed.NotActivatedDialog
import unnamed.OptionalUpdateDialog

@SuppressLint("CustomSplashScreen")
class SplashActivity : BaseActivity() {

    private lateinit var binding: ActivitySplashBinding
    private lateinit var notActivatedDialog: NotActivatedDialog
    private lateinit var optionalUpdateDialog: OptionalUpdateDialog
    private lateinit var mandatoryUpdateDialog: MandatoryUpdateDialog
    private var profile: Profile? = null
    private lateinit var fadeIn: Animation
    private lateinit var fadeOut: Animation

    private val viewModel: AuthViewModel by viewModels()

    /**
     * Goes to MainActivity only when both stored keys are present, otherwise to LoginActivity.
     * finish() removes the splash from the back stack, so Back cannot return to it.
     */
    private fun routeToHome() {
        if (AppPreferences.getInstance().contains("token")
            && AppPreferences.getInstance().contains("phone")
        ) {
            val token = AppPreferences.getInstance().getString("token", "")
            // Only whether a token is stored is logged, never its value.
            Log.i("info", "token: " + if (token.isNullOrEmpty()) "empty" else "stored")
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
            finish()
        }
    }

    /**
     * Applies the same token-and-phone check as routeToHome and is reached from the registerState
     * outcomes.
     */
    private fun routeWithProfile(profile: Profile) {
        if (
            AppPreferences.getInstance().contains("token")
            && AppPreferences.getInstance().contains("phone")
        ) {
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            finish()
        } else {
            startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets light mode as the process-wide default before the layout is inflated, so the splash
        // is drawn with day resources.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out)

        val versionName = "1.0.6-hamgaman"
        binding.logo.startAnimation(fadeIn)
        binding.versionText.text = String.format("نسخه %s", versionName)
        binding.versionText.visibility = View.VISIBLE
        binding.versionText.startAnimation(fadeIn)

        // The dialogs are built once here and shown later from the observers, so these lateinit
        // fields must be set before any observer below can fire.
        notActivatedDialog = NotActivatedDialog(this@SplashActivity)
        optionalUpdateDialog = OptionalUpdateDialog(this@SplashActivity)
        mandatoryUpdateDialog = MandatoryUpdateDialog(this@SplashActivity)

        // Cancelling the optional update dialog continues into normal routing, which lets the user
        // skip an optional update.
        optionalUpdateDialog.setOnCancelListener { routeToHome() }

        // Store the loaded profile and move on after a short splash delay
        viewModel.updateResult.observe(this) { loadedProfile ->
            profile = loadedProfile
            // lifecycleScope cancels the delay if the activity is destroyed, so routing cannot run
            // on a dead activity. With 2000 ms, the splash stays at least two seconds after the
            // profile arrives.
            lifecycleScope.launch {
                delay(2000)
                routeToHome()
            }
        }
        // The fetch starts only after the updateResult observer is attached.
        viewModel.fetchProfile()

        // ProviderInstaller updates the device security provider through Google Play services and
        // runs synchronously on the main thread.
        installSecurityProvider(this)

        viewModel.profileResult.observe(this) { result ->
            when (result) {
                is ApiResult.Success -> {
                    routeToHome()
                }
                is ApiResult.GenericError -> {
                    // The server code picks the path: 425 shows the optional update dialog and 426
                    // the mandatory one. Any other code, such as 500, routes as usual.
                    when (result.code) {
                        425 -> {
                            optionalUpdateDialog.show()
                        }
                        426 -> {
                            mandatoryUpdateDialog.show()
                        }
                        else -> {
                            routeToHome()
                        }
                    }
                }
                is ApiResult.NetworkError -> routeToHome()
                is ApiResult.Empty -> binding.loading.visibility = View.VISIBLE
                else -> {
                }
            }
        }

        viewModel.registerState.observe(this) { result ->
            when (result) {
                is ApiResult.NetworkError -> {
                    // A network failure still lets the user continue with whatever credentials are
                    // stored locally.
                    routeWithProfile(profile!!)
                    binding.loading.visibility = View.GONE
                }
                is ApiResult.Empty -> binding.loading.visibility = View.VISIBLE
                is ApiResult.GenericError -> {
                    binding.loading.visibility = View.GONE
                    when (result.code) {
                        // 402 and 406 both mark the profile inactive. copy replaces only isActive
                        // with 0, the result is persisted, and then the not-activated dialog
                        // appears.
                        406, 402 -> {
                            profile = profile!!.copy(isActive = 0)
                            viewModel.saveProfile(profile!!)
                            notActivatedDialog.show()
                        }
                        // Re-registers with the held profile and checks the session. Their results
                        // arrive again through this same observer.
                        403 -> {
                            notActivatedDialog.show()
                            viewModel.register(profile!!)
                            viewModel.checkSession()
                        }
                        else -> routeWithProfile(profile!!)
                    }
                }
                is ApiResult.Success -> {
                    binding.loading.visibility = View.GONE
                    // Success saves the held profile and opens MainActivity directly, without the
                    // stored-key check used by the other paths.
                    viewModel.saveProfile(profile!!)
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
                else -> {
                }
            }
        }
    }

    /**
     * A repairable Play services error yields an error dialog from its status code. Missing Play
     * services is only logged, and the splash continues either way.
     */
    private fun installSecurityProvider(activity: Activity) {
        try {
            ProviderInstaller.installIfNeeded(this)
        } catch (e: GooglePlayServicesRepairableException) {
            GooglePlayServicesUtil.getErrorDialog(e.connectionStatusCode, activity, 0)
        } catch (e: GooglePlayServicesNotAvailableException) {
            Log.e("SecurityException", "Google Play Services not available.")
        }
    }
}
