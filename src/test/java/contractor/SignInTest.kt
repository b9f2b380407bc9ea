/*
 * Walks the sign-in flow from splash through login and one-time-code entry to main, plus the
 * session reset after an expired token, under Robolectric against the shared stub server. Each
 * test builds the activity it needs directly, drives it through its views, and follows navigation
 * with nextActivity, which waits for the shadow to record the next started intent. Codes come from
 * the server itself through TestServer.sendCode, so a test can type the right code, a short one or
 * a wrong one. Session state lives in AppPreferences and the local database, which tests set or
 * clear before acting.
 */
package contractor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import contractor.ui.view.activity.LoginActivity
import contractor.ui.view.activity.MainActivity
import contractor.ui.view.activity.OtpActivity
import contractor.ui.view.activity.SplashActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import unnamed.AppPreferences
import unnamed.HelpDialog

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestServer.server
        }
    }

    private val app = RuntimeEnvironment.getApplication() as App
    private val prefs get() = AppPreferences.getInstance()

    /** Waits for the next activity the given one starts and returns its intent. */
    private fun nextActivity(activity: Activity): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so each call sees only activities
        // started after the last one read; the loop keeps the last read value, which is non-null
        // once the condition holds.
        TestServer.await { next = shadowOf(activity).nextStartedActivity; next != null }
        return next!!
    }

    /**
     * Compares the whole toast text, so a toast that only contains the message does not count.
     */
    private fun awaitToast(text: String) = TestServer.await { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun splashRoutesByTheStoredToken() {
        // With no stored token the splash goes to login, and it also shows the version label the
        // test pins.
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("نسخه 1.0.6-hamgaman", first.findViewById<TextView>(contractor.hamgaman.R.id.version_text).text)
        assertEquals(LoginActivity::class.java.name, nextActivity(first).component!!.className)

        // Once a token and phone are stored, a new splash goes to main instead.
        prefs.putString("token", "token-5f1c")
        prefs.putString("phone", "09121234567")
        val second = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, nextActivity(second).component!!.className)
        // No log line may carry the token's value.
        assertTrue(ShadowLog.getLogs().none { it.msg.contains("token-5f1c") })
    }

    @Test
    fun loginAsksForACodeAndOpensOtp() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val phone = login.findViewById<TextView>(contractor.hamgaman.R.id.phone_edit_text)
        val button = login.findViewById<TextView>(contractor.hamgaman.R.id.login_button)

        button.performClick()
        // An empty phone is caught on the device before any request, and the error is already set
        // right after the click.
        assertNotNull(phone.error)

        // Three digits get past that check to the server, whose 400 reply is shown as a toast with
        // the status code in front.
        phone.text = "123"
        button.performClick()
        awaitToast("#400: شماره موبایل نامعتبر است")

        phone.text = "09125550000"
        button.performClick()
        // A valid number opens the code screen with the mobile in the phone extra, and the server
        // then holds a code for it.
        val otp = nextActivity(login)
        assertEquals(OtpActivity::class.java.name, otp.component!!.className)
        assertEquals("09125550000", otp.getStringExtra("phone"))
        assertNotNull(TestServer.server.codeFor("09125550000"))

        login.findViewById<TextView>(contractor.hamgaman.R.id.help_button).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is HelpDialog)
    }

    /**
     * Builds the code screen the way login starts it, with the mobile in the phone extra.
     */
    private fun otp(mobile: String): OtpActivity =
        Robolectric.buildActivity(OtpActivity::class.java, Intent(app, OtpActivity::class.java).putExtra("phone", mobile)).setup().get()

    private fun typeCode(otp: OtpActivity, code: String) {
        val ids = listOf(contractor.hamgaman.R.id.txt_code1, contractor.hamgaman.R.id.txt_code2, contractor.hamgaman.R.id.txt_code3,
            contractor.hamgaman.R.id.txt_code4, contractor.hamgaman.R.id.txt_code5, contractor.hamgaman.R.id.txt_code6)
        // Fills the six one-digit fields from the code and leaves the rest empty when it is
        // shorter; a five-character code leaves txt_code6 blank.
        ids.forEachIndexed { i, id -> otp.findViewById<TextView>(id).text = code.getOrNull(i)?.toString() ?: "" }
        otp.findViewById<TextView>(contractor.hamgaman.R.id.btn_verify).performClick()
    }

    @Test
    fun otpWithTheServersCodeSignsInAndStoresTheProfile() {
        // The profile table is cleared first, so the profile loaded later can only come from this
        // sign-in.
        runBlocking { app.database.getProfileDao().clear() }
        val code = TestServer.sendCode("09126660000")
        val otp = otp("09126660000")
        typeCode(otp, code)
        assertEquals(MainActivity::class.java.name, nextActivity(otp).component!!.className)
        assertEquals("09126660000", prefs.getString("phone", ""))
        // The test expects the server to drop a code once it has been used.
        assertEquals(TestServer.server.codeFor("09126660000"), null)
        // The profile is stored only after main has started, so the test waits for the row instead
        // of reading it at once.
        TestServer.await { runBlocking { app.database.getProfileDao().load() } != null }
        assertEquals("علی", runBlocking { app.database.getProfileDao().load() }!!.fName)
    }

    @Test
    fun otpRejectsAWrongOrShortCode() {
        val code = TestServer.sendCode("09127770000")
        val otp = otp("09127770000")
        // Five digits fail the screen's own length check with a toast and reach no server.
        typeCode(otp, code.take(5))
        awaitToast("رمز را به درستی وارد کنید")

        // The wrong code always differs from the real one: 111111 when the real code is 000000,
        // and 000000 otherwise.
        typeCode(otp, if (code == "000000") "111111" else "000000")
        awaitToast("#400: کد وارد شده صحیح نیست")
        // A rejected code stores no token.
        assertFalse(prefs.contains("token"))
    }

    @Test
    fun otpReadsTheCodeFromTheSms() {
        val code = TestServer.sendCode("09128880000")
        val otp = otp("09128880000")
        // The intent carries what SMS Retriever delivers: a SUCCESS status and the message text
        // with the code at its end.
        val sms = Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(Bundle().apply {
            putParcelable(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            putString(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> کد ورود شما: $code")
        })
        // Play services sends the result, holding its SEND permission.
        shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION)
        app.sendBroadcast(sms)
        assertEquals(MainActivity::class.java.name, nextActivity(otp).component!!.className)
        // Besides opening main, the code's last digit must be in the last field, which shows the
        // screen placed the digits from the message.
        assertEquals(code.last().toString(), otp.findViewById<TextView>(contractor.hamgaman.R.id.txt_code6).text.toString())
    }

    @Test
    fun otpResendWaitsForTheCountdownAndBackReturnsToLogin() {
        TestServer.sendCode("09129990000")
        val otp = otp("09129990000")
        val resend = otp.findViewById<TextView>(contractor.hamgaman.R.id.btn_resend)
        // Resend is still off after 80 s and on after 100 s in all, so the countdown ends between
        // those two times.
        assertFalse(resend.isEnabled)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(80))
        assertFalse(resend.isEnabled)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20))
        assertTrue(resend.isEnabled)
        // The old code is kept so the wait can see the server issue a new one after resend.
        val first = TestServer.server.codeFor("09129990000")
        resend.performClick()
        TestServer.await { TestServer.server.codeFor("09129990000") != first }

        otp.findViewById<TextView>(contractor.hamgaman.R.id.btn_back).performClick()
        // Back is expected to start login, since nextActivity sees it as a started intent.
        assertEquals(LoginActivity::class.java.name, nextActivity(otp).component!!.className)
    }

    @Test
    fun mainAfterA401ClearsTheSessionAndOpensLogin() {
        // An expired token gets a 401 from the server; main must then clear the token, open login
        // and not register the FCM token.
        prefs.putString("token", "expired")
        prefs.putString("phone", "09121234567")
        app.getSharedPreferences("Preferences", 0).edit().putString("fcm_token", "fcm-1").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, nextActivity(main).component!!.className)
        assertFalse(prefs.contains("token"))
        // The ?. call makes both a missing profile and a missing fcmToken count as not registered.
        assertNull(TestServer.server.profile("09121234567")?.get("fcmToken"))
    }
}
