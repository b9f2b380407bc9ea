/*
 * Robolectric tests of the offers and agreements sections of MainActivity and the dialogs they
 * open, against the shared TestServer. A test signs in, opens a section from the navigation menu,
 * waits with list for the expected row count and with shown for a fragment of a given type that
 * has a view. Actions are checked by what reaches the server, read back from its companyBills,
 * offers and redress data. Popup menu actions run by calling the adapters' private
 * onMenuItemSelected through reflection with a menu item made for the needed id, and the last test
 * checks JalaliDate on fixed dates.
 */
package contractor

import android.view.MenuItem
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import contractor.hamgaman.R
import contractor.ui.view.activity.MainActivity
import contractor.ui.view.fragment.AdaptiveBillsFragment
import contractor.ui.view.fragment.BillSubmitDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import unnamed.BillAdapter
import unnamed.BillAdapter2
import unnamed.CargoBillsFragment
import unnamed.FreeGoodFragment
import unnamed.JalaliDate
import unnamed.MessageDialog
import unnamed.ReserveCargoDialog
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class OffersTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Only reads the server, so it exists before any test runs.
            TestServer.server
        }
    }

    /** Signs in, opens the main screen and picks the section from its navigation menu. */
    private fun section(mobile: String, item: Int): MainActivity {
        TestServer.signIn(mobile)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navigationMain).menu.performIdentifierAction(item, 0)
        return main
    }

    private fun list(main: MainActivity, count: Int): RecyclerView {
        var list: RecyclerView? = null
        TestServer.await {
            list = main.findViewById(R.id.recycler_view)
            // Both the item count and a bound first row are required, so rows can be read right
            // after the wait.
            list?.adapter?.itemCount == count && list!!.findViewHolderForAdapterPosition(0) != null
        }
        return list!!
    }

    private inline fun <reified T : Fragment> shown(main: MainActivity): T {
        var fragment: T? = null
        // Only a fragment with a view counts, so the caller can read its views at once; T is
        // reified so filterIsInstance can use it.
        TestServer.await { fragment = main.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.view != null }; fragment != null }
        return fragment!!
    }

    /**
     * Fails with a null-pointer error when the position has no bound view holder.
     */
    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun offersShowTheServersRowsAndAskForTheNextPageAtTheEnd() {
        val badDate = TestServer.server.list("offers")[1].asJsonObject
        // Row 1 gets a date in another format; the list must still load and show row 0's date.
        badDate.addProperty("loadingDate", "20/12/2026")
        try {
            val main = section("09141000001", R.id.billsFragment2)
            val list = list(main, 10)
            assertEquals("C100", row(list, 0).findViewById<TextView>(R.id.text_code).text.toString())
            assertEquals("1405 / 9 / 29", row(list, 0).findViewById<TextView>(R.id.text_hour).text.toString())
            // Scrolling to the end loads the next page, which replaces the list: two rows, the
            // first coded C110.
            list.scrollBy(0, 100_000)
            TestServer.await { list.adapter?.itemCount == 2 }
            TestServer.await { list.findViewHolderForAdapterPosition(0) != null }
            assertEquals("C110", row(list, 0).findViewById<TextView>(R.id.text_code).text.toString())
        } finally {
            // Puts the original date back whatever the outcome.
            badDate.addProperty("loadingDate", "2026-12-20")
        }
    }

    @Test
    fun theOffersDialogsComeBackWithTheirCargoAfterTheActivityIsRecreated() {
        TestServer.signIn("09141000006")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<com.google.android.material.navigation.NavigationView>(R.id.navigationMain).menu.performIdentifierAction(R.id.billsFragment2, 0)
        val list = list(controller.get(), 10)
        // Opens three dialogs in turn: submit shows the companies' bills, reject the
        // cancel-bidding confirmation and revoke the cancel-cargo sheet.
        row(list, 0).findViewById<TextView>(R.id.btn_submit).performClick()
        row(list, 0).findViewById<TextView>(R.id.btn_reject).performClick()
        // A throwaway PopupMenu supplies a real MenuItem with the revoke id for the adapter's
        // private handler.
        val revoke = androidx.appcompat.widget.PopupMenu(controller.get(), list).menu.add(0, R.id.menu_revoke, 0, "")
        // onMenuItemSelected takes the adapter position and the item; reflection is needed since
        // it is private.
        BillAdapter::class.java.getDeclaredMethod("onMenuItemSelected", Int::class.java, MenuItem::class.java)
            .apply { isAccessible = true }.invoke(list.adapter, 0, revoke)
        shown<CargoBillsFragment>(controller.get())

        // Recreating the activity destroys and rebuilds it, so each dialog must come back from
        // saved state.
        controller.recreate()
        val main = controller.get()
        shown<CargoBillsFragment>(main)
        val companies = shown<AdaptiveBillsFragment>(main).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        TestServer.await { companies.findViewHolderForAdapterPosition(1) != null }
        val bill = TestServer.server.`object`("companyBills").getAsJsonArray("100")[0].asJsonObject
        // A bid is placed on the first company bill of cargo 100; the restored reject dialog must
        // remove it, showing it still knows its cargo.
        bill.addProperty("bid", "4900000")
        shown<FreeGoodFragment>(main).requireView().findViewById<TextView>(R.id.submit_button).performClick()
        TestServer.await { !bill.has("bid") }
    }

    @Test
    fun offersOpenTheCompaniesBillsWhereABidAndAFreightRequestReachTheServer() {
        val main = section("09141000002", R.id.billsFragment2)
        // The submit button of offer C100 opens the bills of cargo 100.
        row(list(main, 10), 0).findViewById<TextView>(R.id.btn_submit).performClick()
        val bills = shown<AdaptiveBillsFragment>(main)
        val companies = bills.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Two company rows must be bound before either is used.
        TestServer.await { companies.findViewHolderForAdapterPosition(1) != null }

        row(companies, 0).performClick()
        val bid = shown<BillSubmitDialog>(main)
        bid.requireView().findViewById<TextView>(R.id.amount_input).text = "5100000"
        bid.requireView().findViewById<TextView>(R.id.submit_button).performClick()
        // The bid dialog is dismissed once the bid is sent, leaving its dialog null.
        TestServer.await { bid.dialog == null }
        // The amount typed in the dialog is stored as the first company's bid on cargo 100.
        assertEquals("5100000", TestServer.server.`object`("companyBills").getAsJsonArray("100")[0].asJsonObject.get("bid").asString)

        row(companies, 1).findViewById<TextView>(R.id.btn_submit).performClick()
        // The second company's submit button sends a freight request and closes the bills dialog.
        TestServer.await { bills.dialog == null }
        assertTrue(TestServer.server.`object`("companyBills").getAsJsonArray("100")[1].asJsonObject.get("requested").asBoolean)
    }

    @Test
    fun rejectCancelsTheBiddingAndRevokeCancelsTheCargo() {
        val main = section("09141000003", R.id.billsFragment2)
        val list = list(main, 10)
        val bill = TestServer.server.`object`("companyBills").getAsJsonArray("100")[1].asJsonObject
        // Gives the second company a bid so the reject confirmation has one to cancel.
        bill.addProperty("bid", "4800000")
        row(list, 0).findViewById<TextView>(R.id.btn_reject).performClick()
        val reject = shown<FreeGoodFragment>(main)
        reject.requireView().findViewById<TextView>(R.id.submit_button).performClick()
        TestServer.await { reject.dialog == null }
        assertFalse(bill.has("bid"))

        val revoke = androidx.appcompat.widget.PopupMenu(main, list).menu.add(0, R.id.menu_revoke, 0, "")
        BillAdapter::class.java.getDeclaredMethod("onMenuItemSelected", Int::class.java, MenuItem::class.java)
            .apply { isAccessible = true }.invoke(list.adapter, 2, revoke)
        val sheet = shown<CargoBillsFragment>(main)
        sheet.requireView().findViewById<TextView>(R.id.submit_button).performClick()
        TestServer.await { (sheet as DialogFragment).dialog == null }
        assertTrue(TestServer.server.list("offers").none { it.asJsonObject.get("cargoID").asString == "102" })
    }

    @Test
    fun agreementsShowTheirRowsAndSendACompensationRequest() {
        val main = section("09141000004", R.id.homeBillsFragment)
        // The agreements section shows three rows.
        val list = list(main, 3)
        assertEquals("A200", row(list, 0).findViewById<TextView>(R.id.text_code).text.toString())
        assertEquals("1405 / 9 / 29", row(list, 0).findViewById<TextView>(R.id.text_hour).text.toString())
        val before = TestServer.server.list("redress").size()
        // The compensation request opens ReserveCargoDialog, whose price and description are then
        // sent.
        row(list, 0).findViewById<TextView>(R.id.btn_compensation_request).performClick()
        val dialog = shown<ReserveCargoDialog>(main)
        dialog.requireView().findViewById<TextView>(R.id.price_input).text = "300000"
        dialog.requireView().findViewById<TextView>(R.id.description_input).text = "آسیب به بار"
        dialog.requireView().findViewById<TextView>(R.id.submit_button).performClick()
        TestServer.await { dialog.dialog == null }
        // The new request is appended at the old size's index.
        val request = TestServer.server.list("redress")[before].asJsonObject
        assertEquals(before + 1, TestServer.server.list("redress").size())
        assertEquals("300000", request.get("Price").asString)
        // GoodID is the row code without its letter prefix, here 200.
        assertEquals("A200".drop(1), request.get("GoodID").asString)
    }

    @Test
    fun anInactiveProfileShowsTheInactiveAccountDialog() {
        val main = section("09141000005", R.id.homeBillsFragment)
        // The profile is made inactive after sign-in, so the copy action must show a
        // MessageDialog.
        TestServer.server.profile("09141000005").addProperty("isActive", "0")
        val list = list(main, 3)
        val copy = androidx.appcompat.widget.PopupMenu(main, list).menu.add(0, R.id.menu_copy, 0, "")
        BillAdapter2::class.java.getDeclaredMethod("onMenuItemSelected", Int::class.java, MenuItem::class.java)
            .apply { isAccessible = true }.invoke(list.adapter, 0, copy)
        TestServer.await { ShadowDialog.getShownDialogs().any { it is MessageDialog && it.isShowing } }
    }

    @Test
    fun jalaliDateConvertsKnownDates() {
        // GregorianCalendar counts months from 0, hence month - 1; the helper returns year, month
        // and day of the Persian date.
        fun jalali(year: Int, month: Int, day: Int) = JalaliDate(GregorianCalendar(year, month - 1, day)).let { listOf(it.getYear(), it.getMonth(), it.getDay()) }
        // 20 March 2024 is 1 Farvardin 1403, and the day before is 29 Esfand, the last day of
        // 1402.
        assertEquals(listOf(1403, 1, 1), jalali(2024, 3, 20))
        assertEquals(listOf(1402, 12, 29), jalali(2024, 3, 19))
        assertEquals(listOf(1403, 9, 25), jalali(2024, 12, 15))
        // The first six Persian months have 31 days, so 21 September 2024 is 1403/6/31 and the
        // next day starts month 7.
        assertEquals(listOf(1403, 6, 31), jalali(2024, 9, 21))
        assertEquals(listOf(1403, 7, 1), jalali(2024, 9, 22))
    }
}
