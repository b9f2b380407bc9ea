/*
 * Shows a paged list of GetFinishedInCargoForContractor items, opens ScoreActivity for an item,
 * and opens a ReserveCargoDialog on reject. The bills view model drives the screen through three
 * LiveData streams. scrollLiveData fills the list and switches between the loading, error and list
 * layouts. successLiveData and resultLiveData only show or hide a shared wait dialog and, on
 * success, call loadCities with page 1. page and canLoadMore link the scroll listener to the list
 * results: reaching the end locks canLoadMore and requests the current page, and each non-empty
 * result unlocks it and moves page on. A flow collected while the view exists handles profile
 * state.
 */
package unnamed

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import contractor.data.model.Profile
import contractor.data.remote.ApiResult
import contractor.dataModel.GetFinishedInCargoForContractor
import contractor.hamgaman.R
import contractor.ui.view.activity.ScoreActivity
import contractor.ui.view.fragment.BaseFragment
import contractor.ui.viewModel.AdaptiveBillsViewModel
import contractor.ui.viewModel.AuthViewModel
import contractor.ui.viewModel.EditProfileViewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

@AndroidEntryPoint
class FinishedCargoFragment : BaseFragment() {
    private var _binding: BillsFragmentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading binding outside that window
     * throws a NullPointerException because of the !! on _binding.
     */
    private val binding get() = _binding!!
    private var waitingForCargo = false
    private var selectedPosition = 0
    private var profile: Profile? = null
    private lateinit var progressDialog: ProgressDialog
    private var visibleItemCount = 0
    private var totalItemCount: Int = 0
    private var firstVisibleItem: Int = 0
    /**
     * Guards the scroll listener. It is false while a page request is running or after page 1 came
     * back empty, so one fling cannot start repeated requests.
     */
    private var canLoadMore = false
    var layoutManager: LinearLayoutManager? = null
    private var cargoList: List<GetFinishedInCargoForContractor> = emptyList()
    /**
     * Next page to request. It starts at 1 and grows by one for each non-empty list result in the
     * scrollLiveData observer.
     */
    private var page: Int = 1
    private val authViewModel: AuthViewModel by viewModels()
    private val billsViewModel: AdaptiveBillsViewModel by viewModels()
    private val profileViewModel : EditProfileViewModel by viewModels()
    /**
     * The reload result reaches the profileStateFlow collector in onViewCreated, not this method.
     */
    private fun refreshProfile(view: View) {
        profileViewModel.loadProfile()
    }
    private fun reloadCargoList() {
        // The swipe spinner is hidden at once rather than when the reload finishes; the list's own
        // loading layout shows progress.
        binding.swipeRefresh.isRefreshing = false
        // The refresh brings page 1, so later scroll loads go on from page 2.
        page = 1
        billsViewModel.fetchProfile(AppPreferences.getInstance().getString("phone",""),AppPreferences.getInstance().getString("token",""))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned root to container
        // itself.
        _binding = BillsFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the adapter first drops the RecyclerView's reference to it before the binding
        // is released.
        binding.recyclerView.adapter = null
        _binding = null
        // A request still running leaves no wait dialog behind the destroyed view.
        progressDialog.dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hidden from the user but still used: onCopy calls performClick on it, which runs its
        // click listener even while it is GONE.
        binding.actionButton.visibility = View.GONE
        val onCargoActionListener = object : CargoAdapter.OnCargoActionListener {
            override fun onCopy(position: Int) {
                // Records the item and the waiting flag, then goes through the action button's
                // listener so the profile is reloaded. waitingForCargo is cleared again in the
                // profile collector when the account is active.
                selectedPosition = position
                waitingForCargo = true
                binding.actionButton.performClick()
            }

            override fun onRevoke(position: Int) {
            }

            override fun onSubmit(
                cargoId: String,
                userId: String,
                data: GetFinishedInCargoForContractor
            ) {
                // The title extra joins the origin city, target city and goods type of the tapped
                // item.
                val intent = Intent(requireContext(), ScoreActivity::class.java)
                intent.putExtra("cargoId", cargoId)
                intent.putExtra("companyUserId", userId)

                intent.putExtra(
                    "title",
                    " از ${data.cityName} به ${data.targetCityName} - ${data.goodType}"
                )
                startActivity(intent)
            }

            override fun onReject(data: GetFinishedInCargoForContractor) {
                // The callback runs only when the dialog confirms; a dismissal without confirming
                // leaves the list untouched.
                val callback = object : ReserveCargoDialog.ReserveCargoCallback {
                    override fun onConfirm() {
                        // When a non-null result arrives, the list is reset to page 1 and
                        // refetched, so the next scroll-triggered load starts again from page 1.
                        // The observer of an earlier confirmation is replaced, not kept beside it.
                        authViewModel.rawResult.removeObservers(viewLifecycleOwner)
                        authViewModel.rawResult.observe(viewLifecycleOwner) {
                       if (it!=null) {
                           binding.recyclerView.scrollToPosition(0)
                           profile = it
                           page = 1
                           canLoadMore = true
                           billsViewModel.fetchProfile(AppPreferences.getInstance().getString("phone",""),AppPreferences.getInstance().getString("token",""))
                       }
                        }
                    }
                }
                // Each nullable cargo field passed here is unwrapped with !!, so a null in any of
                // them throws before the dialog is created.
                val reserveCargoDialog = ReserveCargoDialog(
                    callback,
                    "YOUR_API_USER",
                    "YOUR_API_SECRET",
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
                    data.companyUserID!!
                )
                // Shown on the activity's fragment manager, so the dialog is not owned by this
                // fragment's child manager.
                reserveCargoDialog.show(requireActivity().supportFragmentManager, "")
            }
        }
        // One dialog instance is shared by the successLiveData and resultLiveData observers and by
        // onDestroyView.
        progressDialog = ProgressDialog(requireContext(), R.style.progressDialog)
        progressDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        progressDialog.isIndeterminate = true
        // Not cancelable, so the dialog closes only on a GenericError, NetworkError or Success
        // result below, or when the view is destroyed.
        progressDialog.setCancelable(false)
        progressDialog.setMessage(getString(R.string.Waiting))
        layoutManager = LinearLayoutManager(getContext())
        binding.recyclerView.layoutManager = layoutManager
        // Empty means a request is running; the other three results close the wait dialog.
        billsViewModel.successLiveData.observe(viewLifecycleOwner) {
            when (it) {
                is ApiResult.GenericError -> {
                    Toast.makeText(
                        requireContext(),
                        "#${it.code}: ${it.message}",
                        Toast.LENGTH_LONG
                    ).show()
                    progressDialog.dismiss()
                }

                is ApiResult.Empty -> {
                    progressDialog.show()
                }

                is ApiResult.NetworkError -> {
                    Toast.makeText(
                        requireContext(),
                        "خطا در ارتباط با سرور",
                        Toast.LENGTH_LONG
                    ).show()

                    progressDialog.dismiss()
                }

                is ApiResult.Success -> {
                    progressDialog.dismiss()
                    Toast.makeText(
                        requireContext(),
                        "عملیات با موفقیت انجام شد",
                        Toast.LENGTH_LONG
                    ).show()

                    // After a success, a fresh loadCities call always asks for page 1, whatever
                    // page the list has reached.
                    billsViewModel.loadCities(AppPreferences.getInstance().getString("phone",""),AppPreferences.getInstance().getString("token",""),1)
                }
            }
        }
        // Handled case for case the same way as successLiveData, sharing the same wait dialog.
        billsViewModel.resultLiveData.observe(viewLifecycleOwner) {
            when (it) {
                is ApiResult.GenericError -> {
                    Toast.makeText(
                        requireContext(),
                        "#${it.code}: ${it.message}",
                        Toast.LENGTH_LONG
                    ).show()
                    progressDialog.dismiss()
                }

                is ApiResult.Empty -> {
                    progressDialog.show()
                }

                is ApiResult.NetworkError -> {
                    Toast.makeText(
                        requireContext(),
                        "خطا در ارتباط با سرور",
                        Toast.LENGTH_LONG
                    ).show()

                    progressDialog.dismiss()
                }

                is ApiResult.Success -> {
                    progressDialog.dismiss()
                    Toast.makeText(
                        requireContext(),
                        "عملیات با موفقیت انجام شد",
                        Toast.LENGTH_LONG
                    ).show()

                    billsViewModel.loadCities(AppPreferences.getInstance().getString("phone",""),AppPreferences.getInstance().getString("token",""),1)
                }
            }
        }

        // The scrollLiveData observer below captures this adapter, so list results always land in
        // the adapter attached here.
        val adapter = CargoAdapter(onCargoActionListener)
        adapter.initData()
        binding.recyclerView.adapter = adapter
        // The first load; page is 1 at this point.
        billsViewModel.fetchProfile(AppPreferences.getInstance().getString("phone",""),AppPreferences.getInstance().getString("token",""))
        // Temporary listener; the first successful list result replaces it at the assignment
        // further down with one that makes the same loadProfile call.
        binding.actionButton.setOnClickListener {
            refreshProfile(
                it
            )
        }
        // The only observer that changes page, canLoadMore and the adapter contents; errors hide
        // the list and show the error layout.
        billsViewModel.scrollLiveData.observe(viewLifecycleOwner) {
            when (it) {
                is ApiResult.GenericError -> {
                    Toast.makeText(
                        requireContext(),
                        "#${it.code}: ${it.message}",
                        Toast.LENGTH_LONG
                    ).show()
                    binding.errorLayout.visibility = View.VISIBLE
                    binding.recyclerView.visibility = View.GONE
                    binding.loadingLayout.visibility = View.GONE
                }

                is ApiResult.Empty -> {
                    binding.errorLayout.visibility = View.GONE
                    binding.recyclerView.visibility = View.GONE
                    binding.loadingLayout.visibility = View.VISIBLE
                }

                is ApiResult.NetworkError -> {
                    Toast.makeText(
                        requireContext(),
                        "خطا در ارتباط با سرور",
                        Toast.LENGTH_LONG
                    ).show()
                    binding.errorLayout.visibility = View.VISIBLE
                    binding.recyclerView.visibility = View.GONE
                    binding.loadingLayout.visibility = View.GONE
                }

                is ApiResult.Success -> {
                    binding.loadingLayout.visibility = View.GONE
                    // Throws if a Success carries null data.
                    cargoList = it.data!!

                    binding.actionButton.setOnClickListener { profileViewModel.loadProfile() }
                    canLoadMore = true
                    // An empty result means "no items" on page 1, but only "no more items" on
                    // later pages.
                    if (cargoList.isEmpty()) {
                        // Page 1 empty: the old rows are cleared, the error layout serves as the
                        // empty view, and paging stops until a refresh or confirmation sets
                        // canLoadMore again.
                        if (page == 1) {
                            adapter.clearData()
                            binding.errorLayout.visibility = View.VISIBLE
                            binding.recyclerView.visibility = View.GONE
                            canLoadMore = false
                        } else {
                            // A later page came back empty: the rows already loaded stay visible,
                            // page is not advanced, and canLoadMore keeps the true value set
                            // above.
                            binding.loadingLayout.visibility = View.GONE
                            binding.recyclerView.visibility = View.VISIBLE
                        }
                    } else {
                        // The cast throws a ClassCastException unless the delivered list really is
                        // an ArrayList.
                        adapter.setData(cargoList as ArrayList<GetFinishedInCargoForContractor>)
                        binding.errorLayout.visibility = View.GONE
                        binding.recyclerView.visibility = View.VISIBLE
                        // Example: page is 1, the result has items, page becomes 2, and the next
                        // scroll to the end requests page 2.
                        page += 1
                        canLoadMore = true
                    }
                }
            }

        }

        binding.swipeRefresh.setOnRefreshListener { reloadCargoList() }
        // Tied to the view, so a recreated view does not add a collector beside the old one.
        viewLifecycleOwner.lifecycleScope.launch {
            profileViewModel.profileStateFlow.collect {
                when (it) {
                    is ApiResult.GenericError -> {
                        Toast.makeText(
                            requireContext(),
                            "#${it.code}: ${it.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    is ApiResult.Empty -> {
                    }

                    is ApiResult.NetworkError -> {
                        Toast.makeText(
                            requireContext(),
                            "خطا در ارتباط با سرور",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    is ApiResult.Success -> {

                        // isActive is compared with the string "1"; any other value, null
                        // included, counts as inactive and opens the dialog.
                        if (it.data!!.isActive == "1") {
                            waitingForCargo = false
                        } else {
                            InactiveAccountDialog(
                                requireContext(),
                                "حساب کاربری شما غیرفعال می باشد",
                                "پروفایل خود را تکمیل و جهت فعال سازی با پشتیبانی تماس حاصل نمایید. 03100000000"
                            ).show()
                        }
                    }
                }
            }
        }
        binding.recyclerView.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Upward scrolls and layout passes with dy of 0 never trigger a load.
                if (dy > 0) { //check for scroll down
                    visibleItemCount = layoutManager!!.childCount
                    totalItemCount = layoutManager!!.itemCount
                    firstVisibleItem = layoutManager!!.findFirstVisibleItemPosition()
                    if (canLoadMore) {
                        // Example: 5 rows visible, the first visible at position 15, 20 items in
                        // total; 5 + 15 = 20 >= 20, so the end is reached.
                        if (visibleItemCount + firstVisibleItem >= totalItemCount) {
                            // Locked before the request so that further scroll events cannot send
                            // the same page again; a Success result unlocks it.
                            canLoadMore = false
                            Log.v("...", "Last Item Wow !")
                            // Requests the current page; page itself changes only in the
                            // scrollLiveData observer once a non-empty result arrives.
                            billsViewModel.loadGoods(AppPreferences.getInstance().getString("phone",""),AppPreferences.getInstance().getString("token",""),page)
                            //Do pagination.. i.e. fetch new data
                        }
                    }
                }
            }
        })
    }

}
