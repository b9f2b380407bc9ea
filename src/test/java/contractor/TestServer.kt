package contractor

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stub.StubServer
import unnamed.ApiClient
import unnamed.AppPreferences
import unnamed.ContractorApi
import kotlinx.coroutines.runBlocking

/** The stub server for the tests, started once; App reads its address from base_url. */
object TestServer {
    val server: StubServer by lazy {
        StubServer("stubs/server/seed.json").also {
            System.setProperty("base_url", "http://127.0.0.1:${it.start(0)}/")
        }
    }

    /** Signs the mobile in through the server's own code and stores phone and token. */
    fun signIn(mobile: String = "09121234567") = runBlocking {
        val api = ApiClient.getClient().create(ContractorApi::class.java)
        api.sendLoginCode("", "", mobile)
        val token = api.registerDevice("", "", mobile, server.codeFor(mobile), "", "", "").string()
        AppPreferences.getInstance().putString("phone", mobile)
        AppPreferences.getInstance().putString("token", token)
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
