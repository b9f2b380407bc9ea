/*
 * Exercises the profile editor, the searchable picker widgets and the add-cargo form under
 * Robolectric against the shared stub server. Each test signs in its own mobile through
 * TestServer, so server-side profiles and lists don't collide between tests. Activities are built
 * directly or reached through the drawer menu, then driven by clicking views and setting text.
 * Picker dialogs are reached through open and pick, which click the widget, type an optional query
 * into the latest dialog and wait until the list has bound the expected number of rows. Results
 * are checked on screen, on the server's recorded profile or list, and in one case in the app's
 * local database.
 */
package contractor

import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import contractor.data.model.KeyValuePair
import contractor.hamgaman.R
import contractor.ui.view.activity.MainActivity
import contractor.ui.view.activity.ProfileEdit
import contractor.widget.SearchableSpinnerCheckbox
import contractor.widget.SearchableSpinnerIconsVehicle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileAndCargoTest {
    /**
     * Touching the lazy property starts the stub server and sets base_url before the first test
     * builds an activity.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestServer.server
        }
    }

    /**
     * The Robolectric application cast to the app's own App class; the tests use it for its
     * database and, through shadowOf, to read the activities it started.
     */
    private val app = RuntimeEnvironment.getApplication() as App

    /** Opens the picker's dialog and returns its list once it shows rows. */
    private fun open(picker: View, query: String? = null, rows: Int): RecyclerView {
        picker.performClick()
        // The click must show a Dialog on the same activity, since getLatestDialog is the only way
        // the helper finds the list.
        val dialog = ShadowDialog.getLatestDialog()
        if (query != null) dialog.findViewById<EditText>(R.id.edit_search).setText(query)
        val list = dialog.findViewById<RecyclerView>(R.id.recycler)
        // The wait needs both the adapter count and a bound holder for the last row, because
        // findViewHolderForAdapterPosition gives null until layout has run. With rows = 0 it would
        // look for index -1, which never binds, so callers always expect at least one row.
        TestServer.await { list.adapter?.itemCount == rows && list.findViewHolderForAdapterPosition(rows - 1) != null }
        return list
    }

    /**
     * Always takes row 0, so callers pass a query narrow enough, or a list short enough, that the
     * wanted item comes first.
     */
    private fun pick(picker: View, query: String?, rows: Int) =
        open(picker, query, rows).findViewHolderForAdapterPosition(0)!!.itemView.performClick()

    @Test
    fun theDrawerOpensProfileWhichChecksEachFieldAndKeepsLegalAfterASave() {
        TestServer.signIn("09161000001")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric records a started activity but does not launch it, so the intent the drawer
        // item starts is read back and handed to buildActivity.
        main.findViewById<NavigationView>(R.id.navigationMain).menu.performIdentifierAction(R.id.profileEdit, 0)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ProfileEdit::class.java.name, opened.component!!.className)
        val profile = Robolectric.buildActivity(ProfileEdit::class.java, opened).setup().get()
        fun field(id: Int) = profile.findViewById<EditText>(id)
        // The fields fill only when the profile load returns, so the test waits for the first name
        // before it checks anything.
        TestServer.await { field(R.id.first_name_input).text.toString() == "علی" }
        assertEquals("0012345678", field(R.id.national_code_input).text.toString())

        // Three digits trip the national-code length check, and the error lands on that field.
        field(R.id.national_code_input).setText("123")
        profile.findViewById<View>(R.id.submit_button).performClick()
        assertEquals("کدملی خود را کامل وارد کنید", field(R.id.national_code_input).error)
        // With a full ten-digit code the second submit stops at the short mobile instead, while
        // the filled first name carries no error.
        field(R.id.national_code_input).setText("0012345679")
        field(R.id.mobile_input).setText("0912")
        profile.findViewById<View>(R.id.submit_button).performClick()
        assertEquals("تلفن همراه خود را کامل وارد کنید", field(R.id.mobile_input).error)
        assertNull(field(R.id.first_name_input).error)

        field(R.id.mobile_input).setText("09161000001")
        field(R.id.first_name_input).setText("رضا")
        // The state list is expected to hold three rows; the city list is then filtered to a
        // single match.
        pick(profile.findViewById(R.id.state_spinner), null, 3)
        pick(profile.findViewById(R.id.city_spinner), "شیر", 1)
        assertEquals("شيراز", profile.findViewById<TextView>(R.id.city_spinner).text.toString())
        // The picker shows the chosen name as its text and keeps the item's key, here 1301, in
        // tag.
        assertEquals("1301", profile.findViewById<View>(R.id.city_spinner).tag)
        // Choosing the legal type and clearing the last name checks that a legal profile saves
        // with an empty last name.
        profile.findViewById<RadioButton>(R.id.legal_type_radio).isChecked = true
        field(R.id.last_name_input).setText("")
        profile.findViewById<View>(R.id.submit_button).performClick()
        // The activity finishing is the sign that the save round trip has ended.
        TestServer.await { profile.isFinishing }
        // The record is read back from the server by mobile, so these assertions check what was
        // sent, not what the screen shows.
        val stored = TestServer.server.profile("09161000001")
        assertEquals("رضا", stored.get("firstName").asString)
        assertEquals("", stored.get("lastName").asString)
        assertEquals("0012345679", stored.get("nationalCode").asString)
        assertEquals("شيراز", stored.get("cityName").asString)

        // A fresh editor with no intent has to restore the legal type from the saved profile,
        // which shows the type survives a save.
        val reopened = Robolectric.buildActivity(ProfileEdit::class.java).setup().get()
        TestServer.await { reopened.findViewById<RadioButton>(R.id.legal_type_radio).isChecked }
    }

    @Test
    fun legalAndPersonShowTheirOwnFields() {
        TestServer.signIn("09161000002")
        val profile = Robolectric.buildActivity(ProfileEdit::class.java).setup().get()
        // Setting isChecked fires the change listener at once, so visibility is checked without
        // waiting.
        profile.findViewById<RadioButton>(R.id.legal_type_radio).isChecked = true
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.main_boss_input).visibility)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.last_name_input).visibility)
        profile.findViewById<RadioButton>(R.id.person_type_radio).isChecked = true
        assertEquals(View.GONE, profile.findViewById<View>(R.id.main_boss_input).visibility)
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.last_name_input).visibility)
    }

    @Test
    fun theCheckboxPickerKeepsSeveral() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Built by hand with an empty attribute set, so neither the server nor a layout is
        // involved.
        val picker = SearchableSpinnerCheckbox(activity, Robolectric.buildAttributeSet().build())
        picker.setData(arrayListOf(KeyValuePair("1", "کفی", "", 0, false), KeyValuePair("2", "مسقف", "", 0, false)))
        // A second setData is expected to add to the first rather than replace it, giving the
        // three rows opened below.
        picker.setData(arrayListOf(KeyValuePair("3", "يخچالدار", "", 0, false)))
        val list = open(picker, null, 3)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // Clicking rows 0 and 2 keeps both, with their keys joined by commas in tag and their
        // names joined the same way in text.
        assertEquals("1,3", picker.tag)
        assertEquals("کفی,يخچالدار", picker.text.toString())

        val vehicles = SearchableSpinnerIconsVehicle(activity, Robolectric.buildAttributeSet().build())
        vehicles.setData(arrayListOf(KeyValuePair("1", "وانت", "", 0, false)))
        vehicles.setData(arrayListOf(KeyValuePair("2", "تریلی", "", 0, false)))
        open(vehicles, null, 2).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The vehicle picker also adds on setData, but one click leaves tag as that row's key
        // alone.
        assertEquals("2", vehicles.tag)
    }

    @Test
    fun addCargoSetsTheStateFromTheCityListsLoadUnitsAndSubmits() {
        TestServer.signIn("09161000003")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navigationMain).menu.performIdentifierAction(R.id.addCargoFragment, 0)
        // The form opens inside main rather than as a new activity, so the test waits for its
        // start-city picker to appear.
        TestServer.await { main.findViewById<View>(R.id.spinner_start_city) != null }
        pick(main.findViewById(R.id.spinner_start_city), "کاش", 1)
        // Picking only the origin city is expected to fill the state picker and the origin label
        // with that city's state.
        assertEquals("اصفهان", main.findViewById<TextView>(R.id.spinner_start_state).text.toString())
        assertEquals("مبدا (اصفهان)", main.findViewById<TextView>(R.id.txt_start_state).text.toString())
        // The count taken before submitting is what tells whether a submit reached the server.
        val before = TestServer.server.list("added").size()
        main.findViewById<View>(R.id.btn_submit).performClick()
        // With no destination the submit shows the toast, turns the button back on and adds
        // nothing to the server's list.
        TestServer.await { ShadowToast.getTextOfLatestToast()?.contains("شهر مبدا و مقصد را انتخاب کنید") == true }
        TestServer.await { main.findViewById<View>(R.id.btn_submit).isEnabled }
        assertEquals(before, TestServer.server.list("added").size())
        pick(main.findViewById(R.id.spinner_stop_city), "شیر", 1)
        // The load-unit list is expected to hold three rows, and its first is taken.
        pick(main.findViewById(R.id.spinner_load_unit), null, 3)
        main.findViewById<View>(R.id.btn_submit).performClick()
        TestServer.await { TestServer.server.list("added").size() == before + 1 }
        val sent = TestServer.server.list("added")[before].asJsonObject
        assertEquals("کاشان", sent.get("cityName").asString)
        // The test expects statecode to arrive as the decimal string 12.0.
        assertEquals("12.0", sent.get("statecode").asString)
        assertEquals("شيراز", sent.get("targetCityName").asString)
        // The new cargo must also reach the local database, matched by its origin and destination
        // names.
        TestServer.await { runBlocking { app.database.getCargoDao().getAll() }.any { it.origin == "کاشان" && it.destination == "شيراز" } }
    }
}
