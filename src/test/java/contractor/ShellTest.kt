/*
 * Checks the main screen's start-up work, the wallet list, push handling and the SMS resend
 * countdown service under Robolectric against the shared stub server. Tests sign in their own
 * mobiles through TestServer, then build MainActivity or a service directly and wait with
 * TestServer.await for server state, views or broadcasts to settle. One test edits the server's
 * wallet object in place and restores it in finally, because the other tests share that server.
 */
package contractor

import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonArray
import contractor.hamgaman.R
import contractor.service.CountDownServiceSMS
import contractor.service.MyFirebaseMessagingService
import contractor.ui.view.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AppPreferences

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Starts the shared server and sets base_url before any activity is built.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestServer.server
        }
    }

    private val app = RuntimeEnvironment.getApplication() as App

    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun mainReRegistersTheFcmTokenAndShowsTheWallet() {
        TestServer.signIn("09131234567")
        // The token is put under fcm_token, the key onNewToken writes in the push test; building
        // main must send it to the server, where it shows as fcmToken on the stored profile.
        app.getSharedPreferences("Preferences", 0).edit().putString("fcm_token", "fcm-2").commit()
        val main = main()
        TestServer.await { TestServer.server.profile("09131234567").has("fcmToken") }
        assertEquals("fcm-2", TestServer.server.profile("09131234567").get("fcmToken").asString)

        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        TestServer.await { list.adapter?.itemCount == 2 }
        // Amounts are shown with thousands separators, and the total is wallet plus blocked:
        // 1,500,000 + 200,000 = 1,700,000.
        assertEquals("1,500,000", main.findViewById<TextView>(R.id.wallet_text).text.toString())
        assertEquals("200,000", main.findViewById<TextView>(R.id.blocked_text).text.toString())
        assertEquals("1,700,000", main.findViewById<TextView>(R.id.total_text).text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.error_layout).visibility)
    }

    @Test
    fun anEmptyWalletShowsTheErrorLayout() {
        TestServer.signIn("09132234567")
        // remove returns the seeded rows so they can be put back; an empty array takes their
        // place.
        val rows = TestServer.server.`object`("wallet").remove("data")
        TestServer.server.`object`("wallet").add("data", JsonArray())
        try {
            val main = main()
            TestServer.await { main.findViewById<View>(R.id.error_layout).visibility == View.VISIBLE }
            assertEquals(View.GONE, main.findViewById<View>(R.id.recycler_view).visibility)
        } finally {
            // Restoring in finally keeps the wallet rows for later tests even when an assertion
            // fails.
            TestServer.server.`object`("wallet").add("data", rows)
        }
    }

    @Test
    fun aPushMessagePostsANotificationAndANewTokenIsStored() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("contractor").setData(mapOf("title" to "بار جدید", "body" to "یک بار تازه ثبت شد", "id" to "7")).build())
        // The notification is looked up by 7, the id sent in the message data, so the service must
        // use that value as the notification id.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7)
        assertEquals("بار جدید", notification.extras.getString("android.title"))
        assertEquals("یک بار تازه ثبت شد", notification.extras.getString("android.text"))

        service.onNewToken("fcm-3")
        assertEquals("fcm-3", app.getSharedPreferences("Preferences", 0).getString("fcm_token", null))
    }

    @Test
    fun theCountdownServiceBroadcastsEachSecondAndEnds() {
        // create alone starts the countdown, and the static App.resendCountdownEnded stays false
        // until it runs out.
        Robolectric.buildService(CountDownServiceSMS::class.java).create()
        assertFalse(App.resendCountdownEnded)
        TestServer.await { shadowOf(app).broadcastIntents.any { it.action == "contractor.hamgaman.countdownsms" } }
        val first = shadowOf(app).broadcastIntents.first { it.action == "contractor.hamgaman.countdownsms" }
        // The first tick carries the time left, so it must lie between 120,000 ms and up to two
        // seconds less.
        assertTrue(first.getLongExtra("BROADCAST_MILLISECOND", 0) in 118_000..120_000)
        // Idling 121 seconds of looper time runs past the 120-second countdown, after which the
        // flag is set.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(121))
        assertTrue(App.resendCountdownEnded)
    }
}
