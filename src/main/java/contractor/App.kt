/*
 * Builds the objects the app shares, once per process, and hands them out. onCreate opens the
 * preferences store, starts Firebase, and builds the Retrofit ContractorApi from the base URL. The
 * database and the two cached repositories are created lazily, on the first ViewModel that needs
 * them, so they always see the api set in onCreate. Activities, fragments and sheets reach
 * viewModelFactory through their base classes. The companion holds process-wide values and the
 * keyboard helper.
 */
package contractor

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.google.firebase.FirebaseApp
import contractor.data.local.AppDatabase
import contractor.hamgaman.R
import contractor.ui.viewModel.AdaptiveBillsViewModel
import contractor.ui.viewModel.AuthViewModel
import contractor.ui.viewModel.CityViewModel
import contractor.ui.viewModel.EditProfileViewModel
import contractor.ui.viewModel.LoadUnitViewModel
import contractor.ui.viewModel.MessagesViewModel
import contractor.ui.viewModel.RedressViewModel
import contractor.ui.viewModel.StatesViewModel
import contractor.ui.viewModel.WalletViewModel
import kotlinx.coroutines.Dispatchers
import unnamed.ApiClient
import unnamed.AppPreferences
import unnamed.CargoRepository
import unnamed.ContractorApi
import unnamed.ContractorRepository
import unnamed.MessagesRepository
import unnamed.RedressRepository
import unnamed.WalletRepository

/**
 * Creates what the app's classes share: preferences, Firebase, the server API, the local database
 * and the factory that builds every ViewModel with its repository.
 */
class App : Application() {

    /**
     * Passed to every repository built here as the dispatcher for their work.
     */
    val ioDispatcher = Dispatchers.IO
    /**
     * Assigned in onCreate, and only this class can replace it. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var api: ContractorApi
        private set

    /** Opened on first use. */
    val database: AppDatabase by lazy { AppDatabase.getDatabase(this) }

    /**
     * One instance of each for the whole process, shared by every ViewModel that takes it.
     */
    private val contractorRepository by lazy { ContractorRepository(database.getProfileDao(), api, ioDispatcher) }
    private val cargoRepository by lazy { CargoRepository(ioDispatcher, database.getCargoDao(), database, api) }

    /**
     * Each initializer is keyed by its ViewModel class. Every request for a class the owner does
     * not hold yet runs its lambda again, so Messages, Redress and Wallet get a fresh repository
     * each time.
     */
    val viewModelFactory: ViewModelProvider.Factory = viewModelFactory {
        // createSavedStateHandle reads the owner's CreationExtras, so it only works inside an
        // initializer like this one.
        initializer { AdaptiveBillsViewModel(cargoRepository, createSavedStateHandle()) }
        initializer { AuthViewModel(contractorRepository, cargoRepository) }
        initializer { CityViewModel(database.getCityDao()) }
        initializer { EditProfileViewModel(contractorRepository) }
        initializer { LoadUnitViewModel(database.getUnitDao()) }
        initializer { MessagesViewModel(MessagesRepository(ioDispatcher, api)) }
        initializer { RedressViewModel(RedressRepository(ioDispatcher, api)) }
        initializer { StatesViewModel(database.getStateDao()) }
        initializer { WalletViewModel(WalletRepository(ioDispatcher, api)) }
    }

    override fun onCreate() {
        super.onCreate()
        // Opened first, because any AppPreferences.getInstance call before this line throws.
        AppPreferences.open(this)
        FirebaseApp.initializeApp(this)
        // The system property lets a start script or a test point the app at another server.
        ApiClient.baseUrl = System.getProperty("base_url") ?: getString(R.string.base_url)
        api = ApiClient.getClient().create(ContractorApi::class.java)
    }

    companion object {
        /** The typeface of the score screen's tab titles. */
        @JvmField
        var tabTypeface: Typeface = Typeface.DEFAULT

        /** Set by CountDownServiceSMS: true once the resend countdown has ended. */
        @JvmField
        var resendCountdownEnded = false

        /**
         * Returns without doing anything when no view in the activity has focus.
         */
        @JvmStatic
        fun hideKeyboard(activity: Activity) {
            val view = activity.currentFocus ?: return
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
