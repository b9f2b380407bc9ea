/*
 * Shows a paged list of bills and offers actions on each bill through dialogs. Bill pages are
 * requested from AdaptiveBillsViewModel with the phone and token stored in AppPreferences. Results
 * on billsLiveData fill the adapter and advance the page counter, and a scroll listener asks for
 * the next page once the end of the list is reached. The page and loading fields are shared by the
 * refresh, resume, observer and scroll paths: a path that starts over sets page back to 1, and
 * loading decides whether another page may be requested. Two more result streams drive a modal
 * wait dialog and toasts, and a profile flow shows a notice when the account is inactive.
 */
package unnamed

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import contractor.data.model.Profile
import contractor.data.remote.ApiResult
import contractor.dataModel.GetAgreementInCargoForContractor
import contractor.dataModel.user.ProfileResponse
import contractor.hamgaman.R
import contractor.ui.view.fragment.AdaptiveBillsFragment
import contractor.ui.view.fragment.BaseFragment
import contractor.ui.viewModel.AdaptiveBillsViewModel
import contractor.ui.viewModel.AuthViewModel
import contractor.ui.viewModel.EditProfileViewModel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class HomeBillsFragment : BaseFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null outside the view's lifetime.
     */
    private var binding: BillsFragmentBinding? = null

    /**
     * Throws NullPointerException when read outside that window, for example from a callback that
     * arrives after onDestroyView.
     */
    private val requireBinding: BillsFragmentBinding
        get() = binding!!

    /**
     * viewModels() scopes these to the fragment, so they outlive a recreated view but not the
     * fragment itself.
     */
    private val authViewModel: AuthViewModel by viewModels()
    private val adaptiveBillsViewModel: AdaptiveBillsViewModel by viewModels()

    private val editProfileViewModel: EditProfileViewModel by viewModels()

    /**
     * Set to true when a copy is requested and back to false when the loaded profile turns out to
     * be active.
     */
    private var selected: Boolean = false
    private var selectedPosition: Int = 0
    private var profile: Profile? = null

    /**
     * Created in onViewCreated; onDestroyView dismisses it and therefore relies on onViewCreated
     * having run.
     */
    private lateinit var progressDialog: ProgressDialog

    /**
     * Snapshot of layout manager counts, refreshed on each downward scroll.
     */
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var firstVisibleItem = 0
    /**
     * While true, the scroll listener may request another page; it is cleared when such a request
     * is sent or when page 1 comes back empty.
     */
    private var loading = false

    var layoutManager: LinearLayoutManager? = null
        private set
    private var items: List<GetAgreementInCargoForContractor?> = emptyList()
    /**
     * Next page to request, starting at 1. For example, once pages 1 and 2 have both arrived
     * non-empty it holds 3, so the next scroll request asks for page 3.
     */
    private var page = 1

    private fun reloadBills() {
        // The swipe spinner stops at once, and the list's own loading layout shows progress while
        // the request runs.
        requireBinding.swipeRefresh.isRefreshing = false
        page = 1
        adaptiveBillsViewModel.loadStates(
            AppPreferences.getInstance().getString("phone", ""),
            AppPreferences.getInstance().getString("token", ""), page
        )
    }

    /**
     * The answer arrives through profileStateFlow, collected in onViewCreated, which either clears
     * selected or shows the inactive-account notice.
     */
    private fun onEditProfileClicked(v: View) {
        editProfileViewModel.loadProfile()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Not attached to the container, because the fragment manager adds the returned root
        // itself.
        binding = BillsFragmentBinding.inflate(inflater, container, false)
        return requireBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This must run before binding is cleared, because requireBinding throws once binding is null.
        requireBinding.recyclerView.adapter = null
        binding = null
        // A request still running leaves no wait dialog behind the destroyed view.
        progressDialog.dismiss()
    }

    override fun onResume() {
        // Runs each time the fragment returns to the foreground, including right after
        // onViewCreated has already requested a page, so page 1 can be requested twice in a row.
        page = 1
        adaptiveBillsViewModel.loadStates(
            AppPreferences.getInstance().getString("phone", ""),
            AppPreferences.getInstance().getString("token", ""), page
        )
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The button stays hidden, yet onCopyRequested still fires it, because performClick calls
        // the click listener set below whatever the view's visibility.
        requireBinding.actionButton.visibility = View.GONE

        val billActionListener = object : BillAdapter2.BillActionListener {
            override fun onCopyRequested(position: Int) {
                selectedPosition = position
                selected = true
                requireBinding.actionButton.performClick()
            }

            // Opens the AdaptiveBillsFragment dialog for this bill id, using an empty tag.
            override fun onSubmit(id: String) {
                val adaptiveBillsFragment = AdaptiveBillsFragment(id)
                adaptiveBillsFragment.show(requireActivity().supportFragmentManager, "")
            }

            // Opens the FreeGoodFragment dialog for this bill id.
            override fun onReject(id: String) {
                val freeGoodFragment = FreeGoodFragment(id)
                freeGoodFragment.show(requireActivity().supportFragmentManager, "")
            }

            override fun onRequestCompensation(data: GetAgreementInCargoForContractor) {
                val reserveCargoCallback = object : ReserveCargoDialog.ReserveCargoCallback {
                    override fun onConfirm() {
                        // Each confirmation replaces the observer of the one before, which would
                        // otherwise stay until the view is destroyed.
                        authViewModel.rawResult.removeObservers(viewLifecycleOwner)
                        // A non-null result stores the profile, scrolls back to the top and
                        // restarts paging from page 1 before fetching the profile.
                        authViewModel.rawResult.observe(viewLifecycleOwner, Observer {
                            if (it != null) {
                                requireBinding.recyclerView.scrollToPosition(0)
                                profile = it
                                page = 1
                                loading = true
                                adaptiveBillsViewModel.fetchProfile(
                                    AppPreferences.getInstance().getString("phone", ""),
                                    AppPreferences.getInstance().getString("token", "")
                                )
                            }
                        })
                    }
                }
                // Every field marked with !! must be non-null, or a NullPointerException is thrown
                // before the dialog appears; companyID fills two arguments.
                val reserveCargoDialog = ReserveCargoDialog(
                    reserveCargoCallback,
                    "YOUR_API_USERNAME",
                    "YOUR_API_PASSWORD",
                    "1",
                    data.cityCode!!,
                    data.cityName!!,
                    data.targetCityCode!!,
                    data.targetCityName!!,
                    data.stateCode!!,
                    data.stateName!!,
                    data.targetStateCode!!,
                    data.targetStateName!!,
                    "",
                    data.reserved!!,
                    data.cargoID!!,
                    data.weight!!,
                    data.loaderType!!,
                    data.companyID!!,
                    data.companyID!!
                )
                reserveCargoDialog.show(requireActivity().supportFragmentManager, "")
            }
        }

        // One dialog is shared by the successLiveData and resultLiveData observers: Loading shows
        // it and every other result closes it.
        progressDialog = ProgressDialog(requireContext(), R.style.progressDialog)
        progressDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        progressDialog.isIndeterminate = true
        // The dialog cannot be cancelled, so only an error or Success result from the observed
        // LiveData, or the view's destruction, closes it.
        progressDialog.setCancelable(false)
        progressDialog.setMessage(getString(R.string.Waiting))
        // Kept in a field so the scroll listener can read its counts.
        layoutManager = LinearLayoutManager(context)
        requireBinding.recyclerView.layoutManager = layoutManager

        // On Success this stream also reloads from page 1 through loadCities.
        adaptiveBillsViewModel.successLiveData.observe(viewLifecycleOwner, Observer {
            when (it) {
                is ApiResult.GenericError -> {
                    Toast.makeText(requireContext(), "#" + it.code + ": " + it.message, Toast.LENGTH_LONG)
                        .show()
                    progressDialog.dismiss()
                }

                is ApiResult.Loading -> progressDialog.show()
                is ApiResult.NetworkError -> {
                    Toast.makeText(requireContext(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG)
                        .show()
                    progressDialog.dismiss()
                }

                is ApiResult.Success -> {
                    progressDialog.dismiss()
                    Toast.makeText(requireContext(), "عملیات با موفقیت انجام شد", Toast.LENGTH_LONG)
                        .show()
                    page = 1
                    adaptiveBillsViewModel.loadCities(
                        AppPreferences.getInstance().getString("phone", ""),
                        AppPreferences.getInstance().getString("token", ""), page
                    )
                }
            }
        })

        // Same handling as above, except that Success only resets page and sends no new request.
        adaptiveBillsViewModel.resultLiveData.observe(viewLifecycleOwner, Observer {
            when (it) {
                is ApiResult.GenericError -> {
                    Toast.makeText(requireContext(), "#" + it.code + ": " + it.message, Toast.LENGTH_LONG)
                        .show()
                    progressDialog.dismiss()
                }

                is ApiResult.Loading -> progressDialog.show()
                is ApiResult.NetworkError -> {
                    Toast.makeText(requireContext(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG)
                        .show()
                    progressDialog.dismiss()
                }

                is ApiResult.Success -> {
                    progressDialog.dismiss()
                    Toast.makeText(requireContext(), "عملیات با موفقیت انجام شد", Toast.LENGTH_LONG)
                        .show()
                    page = 1
                }
            }
        })

        // A new adapter is created for each view and emptied before it is attached.
        val billAdapter = BillAdapter2(billActionListener)
        billAdapter.resetBills()
        requireBinding.recyclerView.adapter = billAdapter

        // Uses the current page field, which keeps its old value on a recreated view; onResume
        // then asks again from page 1.
        adaptiveBillsViewModel.loadStates(
            AppPreferences.getInstance().getString("phone", ""),
            AppPreferences.getInstance().getString("token", ""), page
        )

        requireBinding.actionButton.setOnClickListener { onEditProfileClicked(it) }

        // Drives the three layouts so that exactly one of error, list or loading is visible for
        // each result.
        adaptiveBillsViewModel.billsLiveData.observe(viewLifecycleOwner, Observer {
            when (it) {
                is ApiResult.GenericError -> {
                    Toast.makeText(requireContext(), "#" + it.code + ": " + it.message, Toast.LENGTH_LONG)
                        .show()
                    requireBinding.errorLayout.visibility = View.VISIBLE
                    requireBinding.recyclerView.visibility = View.GONE
                    requireBinding.loadingLayout.visibility = View.GONE
                }

                is ApiResult.Loading -> {
                    requireBinding.errorLayout.visibility = View.GONE
                    requireBinding.recyclerView.visibility = View.GONE
                    requireBinding.loadingLayout.visibility = View.VISIBLE
                }

                is ApiResult.NetworkError -> {
                    Toast.makeText(requireContext(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG)
                        .show()
                    requireBinding.errorLayout.visibility = View.VISIBLE
                    requireBinding.recyclerView.visibility = View.GONE
                    requireBinding.loadingLayout.visibility = View.GONE
                }

                is ApiResult.Success -> {
                    // data must be non-null here, and the ArrayList cast below requires that
                    // runtime type.
                    items = it.data!!
                    loading = true
                    requireBinding.loadingLayout.visibility = View.GONE
                    // An empty page 1 means there are no bills at all, so the list is cleared and
                    // paging stops. An empty later page keeps loading true, so scrolling further
                    // asks for the same page again.
                    if (it.data.isEmpty()) {
                        if (page == 1) {
                            billAdapter.clearBills()
                            requireBinding.errorLayout.visibility = View.VISIBLE
                            requireBinding.recyclerView.visibility = View.GONE
                            loading = false
                        } else {
                            requireBinding.loadingLayout.visibility = View.GONE
                            requireBinding.recyclerView.visibility = View.VISIBLE
                        }
                    } else {
                        billAdapter.setBills(it.data as ArrayList<GetAgreementInCargoForContractor>)
                        requireBinding.errorLayout.visibility = View.GONE
                        requireBinding.recyclerView.visibility = View.VISIBLE
                        // page moves forward only after a non-empty page has been shown.
                        page++
                        loading = true
                    }
                }
            }
        })

        requireBinding.swipeRefresh.setOnRefreshListener { reloadBills() }

        // Shows a notice when the loaded profile is not active. Tied to the view, so a recreated
        // view does not add a collector beside the old one.
        viewLifecycleOwner.lifecycleScope.launch {
            // Each emitted ApiResult is handled on the main thread of the view's lifecycle scope;
            // Loading and null emissions do nothing.
            editProfileViewModel.profileStateFlow.collect(
                object : FlowCollector<ApiResult<ProfileResponse>?> {
                    override suspend fun emit(value: ApiResult<ProfileResponse>?) {
                        when (value) {
                            is ApiResult.GenericError -> Toast.makeText(
                                requireContext(),
                                "#" + value.code + ": " + value.message,
                                Toast.LENGTH_LONG
                            ).show()

                            is ApiResult.Loading -> {}

                            is ApiResult.NetworkError -> Toast.makeText(
                                requireContext(),
                                "خطا در ارتباط با سرور",
                                Toast.LENGTH_LONG
                            ).show()

                            is ApiResult.Success -> {
                                val profile = value.data
                                // isActive is compared as the string "1", not as a number or
                                // boolean.
                                if (profile.isActive == "1") {
                                    selected = false
                                } else {
                                    val messageComponent =
                                        InactiveAccountDialog(
                                            requireContext(),
                                            "حساب کاربری شما غیرفعال می باشد",
                                            "پروفایل خود را تکمیل و جهت فعال سازی با پشتیبانی تماس حاصل نمایید. 01234567890"
                                        )
                                    messageComponent.show()
                                }
                            }

                            else -> {}
                        }
                    }
                })
        }
        // Requests the next page once the list is scrolled to its end
        requireBinding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls are checked, so scrolling up never triggers a request.
                if (dy > 0) {
                    visibleItemCount = layoutManager!!.childCount
                    totalItemCount = layoutManager!!.itemCount
                    firstVisibleItem = layoutManager!!.findFirstVisibleItemPosition()

                    // For example, with 10 items loaded, 6 of them visible and the first visible
                    // at position 4, 6 + 4 = 10 ≥ 10, so the next page is requested. loading stays
                    // false until billsLiveData delivers a Success.
                    if (loading && visibleItemCount + firstVisibleItem >= totalItemCount) {
                        loading = false
                        Log.v("...", "Last Item Wow !")
                        adaptiveBillsViewModel.loadStates(
                            AppPreferences.getInstance().getString("phone", ""),
                            AppPreferences.getInstance().getString("token", ""),
                            page
                        )
                    }
                }
            }
        })
    }
}
