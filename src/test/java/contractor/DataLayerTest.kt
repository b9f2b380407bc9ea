/*
 * Robolectric tests of the data layer below the screens: SafeApiCall's mapping of exceptions to
 * ApiResult values, view models obtained from the app's factory and read through LiveData or
 * StateFlow, repositories called directly, and the Room database with its asset copy and
 * migrations. View models live in a ViewModelStore held by the test, and LiveData values are
 * gathered by observeForever into lists that TestServer.await polls. Sign-in state comes from
 * TestServer.signIn, and the token and phone are read back from AppPreferences.
 */
package contractor

import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.google.gson.JsonParseException
import contractor.data.local.AppDatabase
import contractor.data.remote.ApiResult
import contractor.data.remote.SafeApiCall
import contractor.ui.viewModel.AdaptiveBillsViewModel
import contractor.ui.viewModel.EditProfileViewModel
import contractor.ui.viewModel.RedressViewModel
import contractor.ui.viewModel.WalletViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.Response
import unnamed.ApiClient
import unnamed.CargoRepository
import unnamed.ContractorApi
import unnamed.WalletRepository

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Only reads the server, so it exists before the first test runs.
            TestServer.server
        }
    }

    private val app: App = RuntimeEnvironment.getApplication() as App
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh store and fresh view
     * models.
     */
    private val store = ViewModelStore()

    /**
     * View models come from the app's factory and stay in the test's store, so repeated calls with
     * one type return the same instance.
     */
    private fun <T : ViewModel> viewModel(type: Class<T>): T = ViewModelProvider(store, app.viewModelFactory)[type]

    /**
     * Records every value the LiveData delivers from now on; the observer is never removed, so the
     * list keeps growing while the test polls it.
     */
    private fun <T> values(liveData: LiveData<T>): List<T> = mutableListOf<T>().also { list -> liveData.observeForever { list.add(it) } }

    @Test
    fun safeApiCallMapsEachFailure() = runBlocking {
        // A 404 Response whose body is plain text, wrapped in the HttpException Retrofit throws
        // for unsuccessful responses.
        val http = HttpException(Response.error<Any>(404, "no such cargo".toResponseBody()))
        // executeWithHttpErrors reads the error body, so both the code and the body text land in
        // GenericError.
        assertEquals(ApiResult.GenericError(404, "no such cargo"), SafeApiCall.executeWithHttpErrors(Dispatchers.IO) { throw http })
        assertEquals(ApiResult.GenericError(message = "خطا در تجزیه پاسخ JSON لطفا دوباره امتحان کنید"),
            SafeApiCall.executeWithHttpErrors(Dispatchers.IO) { throw JsonParseException("bad") })
        // The exception's own text is replaced by a fixed retry message here, while the generic
        // case below passes its message through.
        assertEquals(ApiResult.GenericError(message = "لطفا دوباره تلاش کنید"),
            SafeApiCall.executeWithHttpErrors(Dispatchers.IO) { throw IllegalStateException("Expected BEGIN_OBJECT") })
        assertEquals(ApiResult.GenericError(message = "boom"), SafeApiCall.executeWithHttpErrors(Dispatchers.IO) { error("boom") })
        // Plain execute does not read the body: the HttpException's own message, built from the
        // status and the fake response's message, becomes the GenericError message.
        assertEquals(ApiResult.GenericError(message = "HTTP 404 Response.error()"), SafeApiCall.execute(Dispatchers.IO) { throw http })
        // A block that returns normally is wrapped in Success.
        assertEquals(ApiResult.Success(3), SafeApiCall.execute(Dispatchers.IO) { 3 })
    }

    @Test
    fun walletComesAfterEmpty() {
        TestServer.signIn()
        val wallet = viewModel(WalletViewModel::class.java)
        val seen = values(wallet.getWallet())
        wallet.loadWallet("09121234567", unnamed.AppPreferences.getInstance().getString("token", ""))
        // Two values are expected: Empty as the loading state first, then the server's wallet.
        TestServer.await { seen.size == 2 }
        assertEquals(ApiResult.Empty, seen[0])
        val result = seen[1] as ApiResult.Success
        assertEquals("1500000", result.data.wallet)
        assertEquals(2, result.data.data.size)
    }

    @Test
    fun profileNeedsASession() {
        val profile = viewModel(EditProfileViewModel::class.java)
        profile.loadProfile()
        // Before sign-in the profile request is rejected and the error message carries 401.
        TestServer.await { profile.profileStateFlow.value is ApiResult.GenericError }
        assertTrue((profile.profileStateFlow.value as ApiResult.GenericError).message!!.contains("401"))

        TestServer.signIn()
        profile.loadProfile()
        TestServer.await { profile.profileStateFlow.value is ApiResult.Success }
        assertEquals("علی", (profile.profileStateFlow.value as ApiResult.Success).data.firstName)

        val failure = runCatching {
            // A fresh repository's flow is collected directly; throwing from the collector on
            // Success checks that the exception leaves collect unchanged rather than being turned
            // into a GenericError by the flow.
            runBlocking { unnamed.ContractorRepository(app.database.getProfileDao(), app.api, app.ioDispatcher).getProfile().collect { if (it is ApiResult.Success) error("shown") } }
        }.exceptionOrNull()
        assertEquals("shown", failure?.message)
    }

    @Test
    fun unknownRedressIsNotFound() {
        TestServer.signIn()
        val redress = viewModel(RedressViewModel::class.java)
        val seen = values(redress.getRedressStatus())
        val prefs = unnamed.AppPreferences.getInstance()
        // Empty text and phone fields are sent for id 999, which the server does not know; the
        // second value must be a 404 error.
        redress.submitRedress("", "", prefs.getString("token", ""), prefs.getString("phone", ""), "999")
        TestServer.await { seen.size == 2 }
        assertEquals(404, (seen[1] as ApiResult.GenericError).code)
    }

    @Test
    fun noServerIsAnError() = runBlocking {
        // Nothing listens on port 1 of the loopback address, so the connection is refused and the
        // repository emits Empty, then a GenericError.
        ApiClient.baseUrl = "http://127.0.0.1:1/"
        val api = ApiClient.getClient().create(ContractorApi::class.java)
        val results = WalletRepository(Dispatchers.IO, api).fetchWallet("09121234567", "t").toList()
        assertEquals(ApiResult.Empty, results[0])
        assertTrue(results[1] is ApiResult.GenericError)
    }

    /**
     * Calls CargoRepository.registerCargo by reflection with 48 string arguments, all "1" except
     * phone and token at positions 2 and 3 and the minimum and maximum price at 46 and 47, and
     * collects the returned Flow into a list.
     */
    private fun registerCargo(minimum: String, maximum: String): List<ApiResult<*>> = runBlocking {
        val repository = CargoRepository(app.ioDispatcher, app.database.getCargoDao(), app.database, app.api)
        val prefs = unnamed.AppPreferences.getInstance()
        val args = MutableList<Any>(48) { "1" }
        args[2] = prefs.getString("phone", "")
        args[3] = prefs.getString("token", "")
        args[46] = minimum
        args[47] = maximum
        // The first method named registerCargo is taken; invoke needs the argument count and types
        // to match it exactly.
        val flow = CargoRepository::class.java.methods.first { it.name == "registerCargo" }.invoke(repository, *args.toTypedArray())
        @Suppress("UNCHECKED_CAST")
        (flow as kotlinx.coroutines.flow.Flow<ApiResult<*>>).toList()
    }

    @Test
    fun registerCargoParsesPricesAndStoresTheCargo() {
        TestServer.signIn()
        val added = TestServer.server.list("added").size()
        // The prices use the Arabic thousands separator, and the stored columns hold 4000000 and
        // 5000000, so the separators are removed before parsing; single() also checks that the
        // flow emits exactly one value.
        assertTrue(registerCargo("4٬000٬000", "5٬000٬000").single() is ApiResult.Success)
        // The newest cargo row, highest id first, holds the parsed prices.
        app.database.openHelper.readableDatabase.query("SELECT minimumPrice, maximumPrice FROM cargo ORDER BY id DESC").use {
            assertTrue(it.moveToFirst())
            assertEquals(4000000L, it.getLong(0))
            assertEquals(5000000L, it.getLong(1))
        }
        // The server's added list grew by one, so the cargo was also sent.
        assertEquals(added + 1, TestServer.server.list("added").size())

        // An empty minimum is stored as 0, and 3,000,000,000 exceeds Int's maximum of
        // 2,147,483,647, so the maximum must be parsed and stored as a Long.
        assertTrue(registerCargo("", "3,000,000,000").single() is ApiResult.Success)
        app.database.openHelper.readableDatabase.query("SELECT minimumPrice, maximumPrice FROM cargo ORDER BY id DESC").use {
            assertTrue(it.moveToFirst())
            assertEquals(0L, it.getLong(0))
            assertEquals(3000000000L, it.getLong(1))
        }
    }

    @Test
    fun assetDatabaseHoldsStatesCitiesAndUnits() {
        val states = viewModel(contractor.ui.viewModel.StatesViewModel::class.java).states
        val cities = viewModel(contractor.ui.viewModel.CityViewModel::class.java).cities
        val units = viewModel(contractor.ui.viewModel.LoadUnitViewModel::class.java).units
        // Empty observers make the three LiveData values active so the poll can see them set.
        listOf(states, cities, units).forEach { it.observeForever {} }
        TestServer.await { states.value != null && cities.value != null && units.value != null }
        // The bundled database holds exactly these three states in this order, five cities and
        // three load units.
        assertEquals(listOf("اصفهان", "تهران", "فارس"), states.value!!.map { it.stateName })
        assertEquals(5, cities.value!!.size)
        assertEquals(3, units.value!!.size)
    }

    @Test
    fun versionFiveDatabaseMigratesByTheGivenMigrations() {
        // Clears AppDatabase's private singleton so the next getDatabase call opens the file
        // prepared below instead of an instance from an earlier test.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val file = app.getDatabasePath("MyToDos").apply { parentFile!!.mkdirs() }
        // Copies the asset database over the app's database file, named MyToDos.
        app.assets.open("database/melco.db").use { input -> file.outputStream().use { input.copyTo(it) } }
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            // Back to version 5: before MIGRATION_5_6 and MIGRATION_6_7 added their columns.
            db.execSQL("ALTER TABLE cargo DROP COLUMN unLoadingDateTime")
            listOf("fullName", "isManager", "contractorGroupID", "groupName").forEach { db.execSQL("ALTER TABLE profile DROP COLUMN $it") }
            // One profile row is inserted so the migrations have data to carry over; only fName is
            // checked afterwards.
            db.execSQL("INSERT INTO profile (storeTokenID, contractorTokenID, fName, lName, fatherName, nationalCode, cityCode, cityName, stateCode, stateName, address, mainBoss, bossMobile, coordinator, coordinatorMobile, phone, mobile, fax, mail, website, mode, contractNumberJeyOil, contractNumberOilCompany, loadingLocationTitle, loadingCityCode, loadingCityName, loadingStateCode, loadingStateName, postalCode, naverID, contractorCode, refCompanyID, token, isSubmittedMobile, isSubmittedPhone, isSubmittedAddress, isSubmittedNationalCode, isActive, descriptionContractor) VALUES ('7', '7', 'Ali', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', 0, '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', 1, '')")
            // Setting the SQLite user_version to 5 makes Room run the migrations from version 5
            // when it opens the file.
            db.version = 5
        }
        val profile = runBlocking { AppDatabase.getDatabase(app).getProfileDao().load() }!!
        assertEquals("Ali", profile.fName)
        // fullName, a column the migrations add back, comes back null for the old row.
        assertEquals(null, profile.fullName)
    }
}
