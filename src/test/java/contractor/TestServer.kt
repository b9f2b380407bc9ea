/*
 * Holds the one stub server the tests share, plus helpers that sign a mobile in through its
 * endpoints and wait on the main looper. The server starts when server is first touched and
 * publishes its address in base_url, so it must be touched before anything reads that property;
 * the test classes do this in @BeforeClass. sendCode and signIn call the API client and block with
 * runBlocking, and await drives the looper so posted work runs.
 */
package contractor

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stub.StubServer
import unnamed.ApiClient
import unnamed.AppPreferences
import unnamed.ContractorApi
import kotlinx.coroutines.runBlocking
import java.time.Duration

/** The stub server for the tests, started once; App reads its address from base_url. */
object TestServer {
    val server: StubServer by lazy {
        StubServer("stubs/server/seed.json").also {
            // The port start returns goes into base_url; 0 asks it for a free one.
            System.setProperty("base_url", "http://127.0.0.1:${it.start(0)}/")
        }
    }

    /** Asks the server for a sign-in code and returns it, as the SMS would carry it. */
    fun sendCode(mobile: String): String = runBlocking {
        ApiClient.getClient().create(ContractorApi::class.java).sendLoginCode("", "", mobile)
        server.codeFor(mobile)
    }

    /** Signs the mobile in through the server's own code and stores phone and token. */
    fun signIn(mobile: String = "09121234567") = runBlocking {
        val code = sendCode(mobile)
        val token = ApiClient.getClient().create(ContractorApi::class.java).registerDevice("", "", mobile, code, "", "", "").string()
        AppPreferences.getInstance().putString("phone", mobile)
        AppPreferences.getInstance().putString("token", token)
    }

    /**
     * Runs the main looper, 100 ms of app time a step, until the condition holds; at most five
     * seconds of real time.
     */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            // Once the five seconds pass, check throws IllegalStateException with the message
            // timed out.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep gives work off the main looper time to deliver its results.
            Thread.sleep(10)
        }
    }
}
