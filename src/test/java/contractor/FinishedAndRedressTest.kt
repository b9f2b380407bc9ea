/*
 * Robolectric tests of the finished cargo and redress sections and of the score and comment
 * screens, all against the shared TestServer. Sections are opened from MainActivity's navigation
 * menu after TestServer.signIn, and firstRow polls until the first RecyclerView row has bound its
 * code text. Tests that change server lists restore them in finally blocks, and withRows pads a
 * list past its first page of ten and trims it afterwards. Swipe-to-refresh is triggered by
 * calling the layout's listener found through reflection, and navigation is checked through the
 * intents Robolectric records.
 */
package contractor

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import contractor.hamgaman.R
import contractor.ui.view.activity.CommentActivity
import contractor.ui.view.activity.CommentsActivity
import contractor.ui.view.activity.DetailsRedressActivity
import contractor.ui.view.activity.MainActivity
import contractor.ui.view.activity.ScoreActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.StrengthFragment
import unnamed.WeaknessFragment

@RunWith(RobolectricTestRunner::class)
class FinishedAndRedressTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestServer.server
        }
    }

    /**
     * The application context builds ScoreActivity intents and has its started activities read
     * through its shadow.
     */
    private val app = RuntimeEnvironment.getApplication()

    private fun section(mobile: String, item: Int): MainActivity {
        TestServer.signIn(mobile)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navigationMain).menu.performIdentifierAction(item, 0)
        return main
    }

    private fun firstRow(main: android.app.Activity): View {
        var list: RecyclerView? = null
        // The list is looked up on each poll because it exists only after the section's fragment
        // has a view; a row counts once it has its code text.
        TestServer.await {
            list = main.findViewById(R.id.recycler_view)
            list?.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.text_code) != null
        }
        return list!!.findViewHolderForAdapterPosition(0)!!.itemView
    }

    private fun score(cargoId: String): ScoreActivity {
        // ScoreActivity takes the cargo id, company user id 55 and a title as string extras;
        // stored scores are later read under 55.
        val intent = Intent(app, ScoreActivity::class.java).putExtra("cargoId", cargoId).putExtra("companyUserId", "55").putExtra("title", "بار")
        return Robolectric.buildActivity(ScoreActivity::class.java, intent).setup().get()
    }

    @Test
    fun finishedCargoShowsItsRowsAndScoreOpensScoreActivityForThatCargo() {
        val first = TestServer.server.list("finished")[0].asJsonObject
        // The first row loses its minimum price and the second gets a date in another format, so
        // loading must cope with both.
        val minimum = first.remove("minimumShippingPrice")
        TestServer.server.list("finished")[1].asJsonObject.addProperty("loadingDate", "20/12/2026")
        val main = try {
            section("09151000001", R.id.finishedCargoFragment).also { firstRow(it) }
        } finally {
            first.add("minimumShippingPrice", minimum)
            TestServer.server.list("finished")[1].asJsonObject.addProperty("loadingDate", "2026-12-20")
        }
        val row = firstRow(main)
        assertEquals("F300", row.findViewById<TextView>(R.id.text_code).text.toString())
        // With no minimum price the freight column still shows 5,000,000, grouped with commas.
        assertEquals("5,000,000", row.findViewById<TextView>(R.id.text_freight).text.toString())
        // The loading date is shown as a Persian calendar date with spaced slashes.
        assertEquals("1405 / 9 / 29", row.findViewById<TextView>(R.id.text_hour).text.toString())
        // The score button starts ScoreActivity with this row's cargo id and company user id.
        row.findViewById<TextView>(R.id.btn_submit).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ScoreActivity::class.java.name, intent.component!!.className)
        assertEquals("300", intent.getStringExtra("cargoId"))
        assertEquals("55", intent.getStringExtra("companyUserId"))
    }

    @Test
    fun scoreLabelsTheStarsAndStoresTheScoreOnce() {
        TestServer.signIn("09151000002")
        val score = score("301")
        val label = score.findViewById<TextView>(R.id.txv_score)
        val stars = score.findViewById<RatingBar>(R.id.ratingBar)
        listOf("خیلی بد", "بد", "معمولی", "خوب", "عالی").forEachIndexed { i, text ->
            stars.rating = i + 1f
            // Each star count from 1 to 5 sets its own label as soon as the rating changes.
            assertEquals(text, label.text.toString())
        }
        assertEquals("بار", score.findViewById<TextView>(R.id.txv_title).text.toString())

        // WeaknessFragment extends StrengthFragment, so the type check alone would match both
        // lists.
        val strengths = score.supportFragmentManager.fragments.first { it is StrengthFragment && it !is WeaknessFragment }.requireView() as ListView
        // Clicking positions 0 and 1 checks the first two strengths in the ListView's
        // multiple-choice state.
        strengths.performItemClick(strengths, 0, 0)
        strengths.performItemClick(strengths, 1, 1)
        score.findViewById<TextView>(R.id.btn_submit).performClick()
        // After a successful submit the activity finishes, which the poll waits for before reading
        // the toast.
        TestServer.await { score.isFinishing }
        assertEquals("امتیاز با موفقیت ثبت گردید.", ShadowToast.getTextOfLatestToast())
        val stored = TestServer.server.`object`("comments").getAsJsonArray("55").last().asJsonObject
        // The rating is still 5 from the loop above, stored as the string 5.0.
        assertEquals("5.0", stored.get("rate").asString)
        // The checked strengths are sent as one string, each item followed by a comma, the last
        // one included.
        assertEquals("انجام به موقع حمل,معرفی به موقع راننده,", stored.get("items").asString)

        val again = score("301")
        again.findViewById<TextView>(R.id.btn_submit).performClick()
        // A second score for the same cargo is refused by the server with code 402, shown in the
        // toast.
        TestServer.await { ShadowToast.getTextOfLatestToast() == " خطا 402 شما یکبار قبلا امتیاز ثبت کرده اید." }
    }

    @Test
    fun theScoreScreensCompanyLineOpensTheCompanysComments() {
        TestServer.signIn("09151000003")
        score("302").findViewById<TextView>(R.id.txv_name).performClick()
        // The started intent is taken from the application's shadow and then used to build
        // CommentActivity.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CommentActivity::class.java.name, intent.component!!.className)
        val comments = Robolectric.buildActivity(CommentActivity::class.java, intent).setup().get()
        val list = comments.findViewById<RecyclerView>(R.id.recycler)
        // The list becomes visible and binds its first row once the company's comments have
        // loaded.
        TestServer.await { list.visibility == View.VISIBLE && list.findViewHolderForAdapterPosition(0) != null }
        assertEquals("بارگیری به موقع", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.txv_desc).text.toString())
    }

    @Test
    fun commentsActivityClosesWithoutAStoredProfile() {
        // With the profile table empty, CommentsActivity is expected to finish itself.
        kotlinx.coroutines.runBlocking { (app as App).database.getProfileDao().clear() }
        val comments = Robolectric.buildActivity(CommentsActivity::class.java).setup().get()
        TestServer.await { comments.isFinishing }
    }

    @Test
    fun redressRowsOpenTheirFollowUps() {
        val main = section("09151000004", R.id.redressListFragment)
        val row = firstRow(main)
        // Row codes are a letter prefix plus the id, so R1001 opens the follow-ups with id 1001.
        assertEquals("R1001", row.findViewById<TextView>(R.id.text_code).text.toString())
        row.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals("1001", intent.getStringExtra("id"))

        val details = Robolectric.buildActivity(DetailsRedressActivity::class.java, intent).setup().get()
        val list = details.findViewById<RecyclerView>(R.id.recycler_view)
        // The details list holds two items; the follow-up is at position 1 and shows its amount
        // with comma grouping.
        TestServer.await { list.adapter?.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
        val followUp = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("کارشناس بررسی کرد", followUp.findViewById<TextView>(R.id.txv_desc).text.toString())
        assertEquals("250,000", followUp.findViewById<TextView>(R.id.txt_money).text.toString())
    }

    /** Adds rows to a server list past its first page of ten, runs the block, then drops them. */
    private fun withRows(name: String, count: Int, block: () -> Unit) {
        val rows = TestServer.server.list(name)
        val seeded = rows.size()
        // Copies the seeded rows in turn, index it modulo the seeded size, so the list needs at
        // least one seeded row; deepCopy keeps the added rows independent of the originals.
        repeat(count) { rows.add(rows[it % seeded].deepCopy()) }
        try {
            block()
        } finally {
            // Trims back to the seeded size even when the block failed, so later tests see the
            // original list.
            while (rows.size() > seeded) rows.remove(rows.size() - 1)
        }
    }

    /**
     * Reads SwipeRefreshLayout's private listener by reflection and calls onRefresh, as a finished
     * swipe would, without simulating the gesture.
     */
    private fun swipeRefresh(main: MainActivity) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(main.findViewById(R.id.swipe_refresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    @Test
    fun aRefreshedFinishedListPagesOnFromItsSecondPage() = withRows("finished", 9) {
        val main = section("09151000006", R.id.finishedCargoFragment)
        firstRow(main)
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        // The first page holds ten rows.
        TestServer.await { list.adapter?.itemCount == 10 }
        list.scrollBy(0, 100_000)
        // After scrolling to the end the adapter holds only the next page's two rows, so this list
        // replaces its page instead of appending.
        TestServer.await { list.adapter?.itemCount == 2 }
        swipeRefresh(main)
        // A refresh starts again from the first page of ten, and a second scroll must load the
        // second page again rather than a later one.
        TestServer.await { list.adapter?.itemCount == 10 && list.findViewHolderForAdapterPosition(0) != null }
        list.scrollBy(0, 100_000)
        TestServer.await { list.adapter?.itemCount == 2 }
    }

    @Test
    fun redressRowsPageOnAtTheEndOfTheList() = withRows("redress", 12) {
        TestServer.signIn("09151000007")
        val prefs = unnamed.AppPreferences.getInstance()
        kotlinx.coroutines.runBlocking {
            (app as App).database.getProfileDao().clear()
            // The stored profile is replaced by one with only the signed-in mobile and token, and
            // the section is then opened on a fresh MainActivity.
            app.database.getProfileDao().insert(contractor.data.model.Profile(mobile = prefs.getString("phone", ""), token = prefs.getString("token", "")))
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navigationMain).menu.performIdentifierAction(R.id.redressListFragment, 0)
        firstRow(main)
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        TestServer.await { list.adapter?.itemCount == 10 }
        list.scrollBy(0, 100_000)
        // Unlike the finished list, redress pages append: ten rows grow to fourteen.
        TestServer.await { list.adapter?.itemCount == 14 }
    }

    @Test
    fun anEmptyFirstPageShowsTheErrorLayout() {
        val rows = TestServer.server.list("redress").deepCopy()
        // Empties the server's redress list in place, since the test holds the server's own list
        // object.
        while (TestServer.server.list("redress").size() > 0) TestServer.server.list("redress").remove(0)
        try {
            val main = section("09151000005", R.id.redressListFragment)
            // An empty first page shows the error layout and hides the list.
            TestServer.await { main.findViewById<View>(R.id.error_layout)?.visibility == View.VISIBLE }
            assertEquals(View.GONE, main.findViewById<View>(R.id.recycler_view).visibility)
        } finally {
            // The deep copy taken above refills the list even when the test failed.
            TestServer.server.list("redress").addAll(rows)
        }
    }
}
