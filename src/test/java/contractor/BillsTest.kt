/*
 * Robolectric tests that drive the bills section of MainActivity against a shared TestServer. Each
 * test signs in a mobile number, opens the section from the navigation menu and polls with
 * TestServer.await until the fragment, its RecyclerView and its rows appear. Tests that change
 * server data reach the server's private fields by reflection and restore them in finally blocks,
 * because the server is shared across tests. They cover paging with a failed page and a retry, the
 * pay action for active and inactive profiles, row details with the stored profile, and a missing
 * profile sending the user to login.
 */
package contractor

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import contractor.hamgaman.R
import contractor.ui.view.activity.LoginActivity
import contractor.ui.view.activity.MainActivity
import contractor.ui.view.fragment.BillPaymentDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.BillDetailsDialog
import unnamed.MessageDialog

@RunWith(RobolectricTestRunner::class)
class BillsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Only reads the server, so it exists before the first test signs in.
            TestServer.server
        }
    }

    /**
     * Reflection exposes the server's private data object, so a test can take the bills list out
     * of it to make page requests fail and put it back afterwards.
     */
    private val data = TestServer.server.javaClass.getDeclaredField("data").apply { isAccessible = true }.get(TestServer.server) as JsonObject

    private fun billsSection(mobile: String): MainActivity {
        TestServer.signIn(mobile)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opens the bills section the way a tap on its navigation entry would.
        main.findViewById<NavigationView>(R.id.navigationMain).menu.performIdentifierAction(R.id.cargoBillsFragment, 0)
        return main
    }

    /** The bills fragment's view once it shows, and its list once it holds bill rows. */
    private fun bills(main: MainActivity): View {
        var view: View? = null
        TestServer.await {
            // The bills fragment sits among the child fragments of the navigation host, so it is
            // searched there by type; the poll ends once it has a view.
            view = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments
                .firstOrNull { it is contractor.ui.view.fragment.CargoBillsFragment }?.view
            view != null
        }
        return view!!
    }

    private fun list(main: MainActivity): RecyclerView {
        val list = bills(main).findViewById<RecyclerView>(R.id.recycler_view)
        // Waits for the first row that has a title, so load-state rows alone do not count as
        // loaded.
        TestServer.await { row(list, 1) != null }
        return list
    }

    /** The view of the n-th bill row (from 1) among the list's rows and its load-state rows. */
    private fun row(list: RecyclerView, n: Int): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.text_title) != null }.getOrNull(n - 1)

    @Test
    fun billsPageOnAndAFailedPageRetries() {
        val bills = TestServer.server.list("bills")
        val seeded = bills.size()
        // Pads the server's bills up to 60 with generated rows, ids continuing after the seeded
        // ones, so the list needs several pages.
        for (i in seeded + 1..60) bills.add(JsonObject().apply { addProperty("id", i); addProperty("title", "صورتحساب $i"); addProperty("amount", 1000 * i); addProperty("date", "1405/09/30") })
        try {
            val main = billsSection("09171000001")
            val list = list(main)
            assertEquals("صورتحساب 1", row(list, 1)!!.findViewById<TextView>(R.id.text_title).text.toString())
            // Waits until the adapter holds at least 30 items before breaking the server.
            TestServer.await { list.adapter!!.itemCount >= 30 }
            // With the bills list gone, the next page request fails, which should show a retry
            // button in the list's last row.
            data.remove("bills")
            val loaded = list.adapter!!.itemCount
            list.scrollToPosition(loaded - 1)
            var retry: View? = null
            TestServer.await {
                // Scrolls to the last position on every poll, since the failed-page row is added
                // at the end after the failure and only has a view holder once it is on screen.
                list.scrollToPosition(list.adapter!!.itemCount - 1)
                retry = list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)?.itemView?.findViewById(R.id.retry_button)
                retry?.visibility == View.VISIBLE
            }
            // The list goes back before the click so the retried request succeeds and the item
            // count grows past what was loaded.
            data.add("bills", bills)
            retry!!.performClick()
            TestServer.await { list.adapter!!.itemCount > loaded }
        } finally {
            // Restores the list even when an assertion failed and trims the padding back to the
            // seeded size, so other tests see the original bills.
            if (!data.has("bills")) data.add("bills", bills)
            while (bills.size() > seeded) bills.remove(bills.size() - 1)
        }
    }

    @Test
    fun payOpensThePaymentDialogForAnActiveProfileElseAMessage() {
        val main = billsSection("09171000002")
        list(main)
        val pay = bills(main).findViewById<View>(R.id.action_button)
        // Clicks on every poll until a BillPaymentDialog is among the activity's fragments, so a
        // click made before the screen is ready does not fail the test.
        TestServer.await { pay.performClick(); main.supportFragmentManager.fragments.any { it is BillPaymentDialog } }

        val inactive = billsSection("09171000003")
        // The profile is marked inactive after sign-in; the pay action must then show a
        // MessageDialog instead of the payment dialog.
        TestServer.server.profile("09171000003").addProperty("isActive", "0")
        val inactivePay = bills(inactive).findViewById<View>(R.id.action_button)
        TestServer.await {
            inactivePay.performClick()
            ShadowDialog.getShownDialogs().any { it is MessageDialog && it.isShowing }
        }
    }

    @Test
    fun aRowOpensItsDetailsAndTheLoadedProfileIsKept() {
        // Sets a stored name and clears the local profile table, so the profile checked below
        // comes from the server load.
        unnamed.AppPreferences.getInstance().putString("name", "علی رضایی")
        kotlinx.coroutines.runBlocking { (org.robolectric.RuntimeEnvironment.getApplication() as App).database.getProfileDao().clear() }
        val main = billsSection("09171000004")
        // Waits until the profile saved to the database has the server's first name, showing the
        // loaded profile is kept.
        TestServer.await { kotlinx.coroutines.runBlocking { (main.application as App).database.getProfileDao().load() }?.fName == "علی" }
        row(list(main), 1)!!.performClick()
        TestServer.await { main.supportFragmentManager.fragments.any { it is BillDetailsDialog && it.view != null } }
        val details = main.supportFragmentManager.fragments.first { it is BillDetailsDialog }
        // The details dialog of the first row shows bill number 1.
        assertEquals("شماره صورتحساب: 1", details.requireView().findViewById<TextView>(R.id.text_code).text.toString())
    }

    @Test
    fun aProfileAnswerOf404SendsTheUserToLogin() {
        TestServer.signIn("09171000005")
        // Drops this number from the server's private profiles map after sign-in, so the profile
        // request finds no profile.
        val profiles = TestServer.server.javaClass.getDeclaredField("profiles").apply { isAccessible = true }.get(TestServer.server) as MutableMap<*, *>
        profiles.remove("09171000005")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navigationMain).menu.performIdentifierAction(R.id.cargoBillsFragment, 0)
        var next: android.content.Intent? = null
        // The next started activity is recorded by Robolectric's shadow; the poll waits until the
        // redirect happens.
        TestServer.await { next = shadowOf(main).nextStartedActivity; next != null }
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)
    }
}
