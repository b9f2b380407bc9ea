/*
 * Wraps inflated layouts in small classes that look up their views by id once, at construction.
 * Activity bindings inflate with no parent. Fragment and sheet bindings inflate against the
 * container passed in, with attach chosen by the caller. A layout that lacks one of the ids makes
 * construction throw, because every property is declared non-null. Every lookup is cast to its
 * declared type, so a view of another class under that id throws ClassCastException.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import android.widget.RadioButton
import contractor.hamgaman.R
import contractor.widget.SearchableSpinnerCity
import loadingbutton.LoadingButton

// View bindings over the layouts, with the views the screens use.

class ActivitySplashBinding(val root: View) {
    val logo: ImageView = root.findViewById(R.id.logo)
    val versionText: TextView = root.findViewById(R.id.version_text)
    val loading: ProgressBar = root.findViewById(R.id.loading)

    companion object {
        // Inflating with a null parent drops the root element's layout_ attributes, since there is
        // no parent to build layout params from.
        fun inflate(inflater: LayoutInflater) = ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null))
    }
}

/**
 * Holds the login screen's phone field, its loading submit button and the help button.
 */
class ActivityLoginBinding(val root: View) {
    val phoneEditText: EditText = root.findViewById(R.id.phone_edit_text)
    val loginButton: LoadingButton = root.findViewById(R.id.login_button)
    val helpButton: Button = root.findViewById(R.id.help_button)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null))
    }
}

/**
 * The code is typed into six separate boxes, txtCode1 to txtCode6, each its own view that a screen
 * must read in order.
 */
class ActivityOtpBinding(val root: View) {
    val txtSubtitle: TextView = root.findViewById(R.id.txt_subtitle)
    val txtCode1: EditText = root.findViewById(R.id.txt_code1)
    val txtCode2: EditText = root.findViewById(R.id.txt_code2)
    val txtCode3: EditText = root.findViewById(R.id.txt_code3)
    val txtCode4: EditText = root.findViewById(R.id.txt_code4)
    val txtCode5: EditText = root.findViewById(R.id.txt_code5)
    val txtCode6: EditText = root.findViewById(R.id.txt_code6)
    val btnVerify: LoadingButton = root.findViewById(R.id.btn_verify)
    val btnResend: Button = root.findViewById(R.id.btn_resend)
    val btnBack: Button = root.findViewById(R.id.btn_back)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityOtpBinding(inflater.inflate(R.layout.activity_otp, null))
    }
}

/**
 * Exposes only the navigation view from activity_main.
 */
class ActivityMainBinding(val root: View) {
    val navigationMain: NavigationView = root.findViewById(R.id.navigationMain)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null))
    }
}

/**
 * Holds the three amount texts, a refreshable list, and separate error and empty views.
 */
class FragmentWalletBinding(val root: View) {
    val walletText: TextView = root.findViewById(R.id.wallet_text)
    val blockedText: TextView = root.findViewById(R.id.blocked_text)
    val totalText: TextView = root.findViewById(R.id.total_text)
    val button: Button = root.findViewById(R.id.button)
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipe_refresh)
    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)
    val errorLayout: View = root.findViewById(R.id.error_layout)
    val emptyLayout: View = root.findViewById(R.id.empty_layout)

    companion object {
        // With attach true the view is added to parent at once. A fragment returning this root
        // from onCreateView must pass false, since the framework adds that view itself.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentWalletBinding(inflater.inflate(R.layout.fragment_wallet, parent, attach))
    }
}

/** The lists of offers, agreements, finished cargo and bills. */
class BillsFragmentBinding(val root: View) {
    val actionButton: Button = root.findViewById(R.id.action_button)
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipe_refresh)
    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)
    /**
     * Declared as a TextView here, so this layout's error_layout must be a TextView or the cast
     * throws.
     */
    val errorLayout: TextView = root.findViewById(R.id.error_layout)
    val loadingLayout: View = root.findViewById(R.id.loading_layout)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            BillsFragmentBinding(inflater.inflate(R.layout.fragment_cargo_bills, parent, attach))
    }
}

class FragmentBillsBinding(val root: View) {
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipe_refresh)
    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)
    /**
     * emptyView and loadingView bind the error_layout and loading_layout ids, the same ids the
     * other list bindings use.
     */
    val emptyView: View = root.findViewById(R.id.error_layout)
    val loadingView: View = root.findViewById(R.id.loading_layout)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentBillsBinding(inflater.inflate(R.layout.fragment_bills, parent, attach))
    }
}

/**
 * Holds an amount field and its loading submit button from bill_submit.
 */
class BillSubmitBinding(val root: View) {
    val amountInput: EditText = root.findViewById(R.id.amount_input)
    val submitButton: LoadingButton = root.findViewById(R.id.submit_button)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            BillSubmitBinding(inflater.inflate(R.layout.bill_submit, parent, attach))
    }
}

/** The confirm sheet for cancelling a cargo or a bidding; the screens name its button two ways. */
class CargoBillsBinding(val root: View) {
    val submitButton: LoadingButton = root.findViewById(R.id.submit_button)
    /**
     * Computed on every read and never stored, so both names always point at the one view.
     */
    val btnSubmit get() = submitButton

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            CargoBillsBinding(inflater.inflate(R.layout.cargo_bills, parent, attach))
    }
}

class ActivityDetailsRedressBinding(val root: View) {
    val swipeRefreshLayout: SwipeRefreshLayout = root.findViewById(R.id.swipe_refresh)
    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)
    /**
     * emptyLayout is the error_layout view, and progressBar is the loading_layout view, typed only
     * as View.
     */
    val emptyLayout: View = root.findViewById(R.id.error_layout)
    val progressBar: View = root.findViewById(R.id.loading_layout)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityDetailsRedressBinding(inflater.inflate(R.layout.activity_details_redress, null))
    }
}

class ActivityCommentsBinding(val root: View) {
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityCommentsBinding(inflater.inflate(R.layout.activity_comments, null))
    }
}

class RedressFragmentBinding(val root: View) {
    /**
     * pullRefreshDriver, rvList, lError and lEmpty map to swipe_refresh, recycler_view,
     * error_layout and loading_layout, in that order.
     */
    val pullRefreshDriver: SwipeRefreshLayout = root.findViewById(R.id.swipe_refresh)
    val rvList: RecyclerView = root.findViewById(R.id.recycler_view)
    val lError: View = root.findViewById(R.id.error_layout)
    val lEmpty: View = root.findViewById(R.id.loading_layout)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            RedressFragmentBinding(inflater.inflate(R.layout.redress_fragment, parent, attach))
    }
}

/**
 * The profile form: a text input for each profile field, state and city pickers, a person or legal
 * radio pair with views that belong to one type only, and a loading submit button.
 */
class ProfileEditBinding(val root: View) {
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)
    val firstNameInput: EditText = root.findViewById(R.id.first_name_input)
    val lastNameInput: EditText = root.findViewById(R.id.last_name_input)
    val fatherNameInput: EditText = root.findViewById(R.id.father_name_input)
    val nationalCodeInput: EditText = root.findViewById(R.id.national_code_input)
    val mobileInput: EditText = root.findViewById(R.id.mobile_input)
    val phoneInput: EditText = root.findViewById(R.id.phone_input)
    val faxInput: EditText = root.findViewById(R.id.fax_input)
    val mailInput: EditText = root.findViewById(R.id.mail_input)
    val websiteInput: EditText = root.findViewById(R.id.website_input)
    val postalCodeInput: EditText = root.findViewById(R.id.postal_code_input)
    val addressInput: EditText = root.findViewById(R.id.address_input)
    val mainBossInput: EditText = root.findViewById(R.id.main_boss_input)
    val bossMobileInput: EditText = root.findViewById(R.id.boss_mobile_input)
    val coordinatorInput: EditText = root.findViewById(R.id.coordinator_input)
    val coordinatorMobileInput: EditText = root.findViewById(R.id.coordinator_mobile_input)
    /**
     * Both pickers are SearchableSpinnerCity views, the state picker included.
     */
    val stateSpinner: SearchableSpinnerCity = root.findViewById(R.id.state_spinner)
    val citySpinner: SearchableSpinnerCity = root.findViewById(R.id.city_spinner)
    /**
     * The two radio buttons are separate properties, and nothing in this binding groups them or
     * ties them to the type-only views.
     */
    val personTypeRadio: RadioButton = root.findViewById(R.id.person_type_radio)
    val legalTypeRadio: RadioButton = root.findViewById(R.id.legal_type_radio)
    /**
     * The five legal-only and two person-only views are separate properties, numbered as their
     * layout ids are.
     */
    val legalOnlyView1: View = root.findViewById(R.id.legal_only_view1)
    val legalOnlyView2: View = root.findViewById(R.id.legal_only_view2)
    val legalOnlyView3: View = root.findViewById(R.id.legal_only_view3)
    val legalOnlyView4: View = root.findViewById(R.id.legal_only_view4)
    val legalOnlyView5: View = root.findViewById(R.id.legal_only_view5)
    val personOnlyView1: View = root.findViewById(R.id.person_only_view1)
    val personOnlyView2: View = root.findViewById(R.id.person_only_view2)
    val submitButton: LoadingButton = root.findViewById(R.id.submit_button)

    companion object {
        fun inflate(inflater: LayoutInflater) = ProfileEditBinding(inflater.inflate(R.layout.profile_edit, null))
    }
}
