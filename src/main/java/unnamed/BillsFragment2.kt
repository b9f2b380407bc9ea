/*
 * Shows a paged list of cargo offers in a RecyclerView and reacts to account and offer actions on
 * them. onViewCreated wires everything together. It builds the wait dialog and the adapter, asks
 * AdaptiveBillsViewModel for page 1 using the phone and token kept in AppPreferences, and observes
 * three LiveData streams plus a profile flow from EditProfileViewModel. Search results fill the
 * adapter and advance page, and a scroll listener requests that page once the last row is visible
 * and canLoadMore is set. Row callbacks open dialogs or, for a copy, click the hidden action
 * button, whose listener changes from a verification request to a profile load after the first
 * successful page.
 */
package unnamed

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import contractor.data.remote.ApiResult
import contractor.dataModel.GetOfferInCargoForContractor
import contractor.hamgaman.R
import contractor.ui.view.fragment.AdaptiveBillsFragment
import contractor.ui.view.fragment.BaseFragment
import contractor.ui.viewModel.AdaptiveBillsViewModel
import contractor.ui.viewModel.AuthViewModel
import contractor.ui.viewModel.EditProfileViewModel
import kotlinx.coroutines.launch

/**
 * The binding, dialog and adapter belong to one view, while page, items and the flags live as long
 * as the fragment.
 */
class BillsFragment2 : BaseFragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView; binding throws outside that span.
     */
    private var _binding: BillsFragmentBinding? = null
    private val binding get() = _binding!!

    /**
     * Created in onViewCreated; the scroll listener reads it with !!.
     */
    var layoutManager: LinearLayoutManager? = null
        private set
    /**
     * Snapshots the scroll listener takes on each downward scroll and reads only within that same
     * call.
     */
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var firstVisiblePosition = 0
    /**
     * Gate for the scroll listener. Each successful search result sets it; a scroll-triggered
     * fetch and an empty page 1 clear it, so scrolling fires at most one request until the next
     * result arrives.
     */
    private var canLoadMore = false


    /**
     * Set by onCopy before it clicks the action button; isItemSelected is cleared again when the
     * profile comes back active.
     */
    private var selectedPosition = 0
    private var isItemSelected = false
    /**
     * The fragment itself, so the view models below live in this fragment's ViewModelStore and
     * outlast view recreation but not the fragment.
     */
    private val viewModelOwner = lazy<ViewModelStoreOwner>(LazyThreadSafetyMode.NONE) { this }
    /**
     * The owner is a Fragment, which implements HasDefaultViewModelProviderFactory, so the
     * fallback branches of the extras and factory producers are not taken.
     */
    private val authViewModel: Lazy<AuthViewModel> = createViewModelLazy(
        AuthViewModel::class,
        storeProducer = { viewModelOwner.value.viewModelStore },
        extrasProducer = {
            (viewModelOwner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
                ?: CreationExtras.Empty
        },
        factoryProducer = {
            (viewModelOwner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
                ?: defaultViewModelProviderFactory
        }
    )
    /**
     * Reading value creates the ViewModel on the first call.
     */
    private fun getAdaptiveBillsViewModel(): AdaptiveBillsViewModel {
        return adaptiveBillsViewModel.value
    }
    /**
     * Built in each onViewCreated and dismissed in onDestroyView.
     */
    private lateinit var progressDialog: ProgressDialog
    private val adaptiveBillsViewModel: Lazy<AdaptiveBillsViewModel> = createViewModelLazy(
        AdaptiveBillsViewModel::class,
        storeProducer = { viewModelOwner.value.viewModelStore },
        extrasProducer = {
            (viewModelOwner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
                ?: CreationExtras.Empty
        },
        factoryProducer = {
            (viewModelOwner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
                ?: defaultViewModelProviderFactory
        }
    )

    /**
     * Scoped the same way as the other two; its profile flow is collected in onViewCreated.
     */
    private val editProfileViewModel: Lazy<EditProfileViewModel> = createViewModelLazy(
        EditProfileViewModel::class,
        storeProducer = { viewModelOwner.value.viewModelStore },
        extrasProducer = {
            (viewModelOwner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
                ?: CreationExtras.Empty
        },
        factoryProducer = {
            (viewModelOwner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
                ?: defaultViewModelProviderFactory
        }
    )
    private fun getEditProfileViewModel(): EditProfileViewModel {
        return editProfileViewModel.value
    }
    /**
     * Inflated without attaching to container; the fragment manager adds the root itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        _binding = BillsFragmentBinding.inflate(inflater, container, false)

        return binding.root
    }

    /**
     * Order matters: the adapter must be detached while _binding is still set, because binding
     * throws once it is null.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding.recyclerView.adapter = null  // 🔥 پاکسازی RecyclerView
        _binding = null  // 🚀 حذف ارجاع
        // A request still running leaves no wait dialog behind the destroyed view.
        progressDialog.dismiss()
    }

    /**
     * Replaced by each successful search result with that page's list; onRevoke reads
     * items[position] and casts it to GetOfferInCargoForContractor.
     */
    private var items = listOf<Any>()
    /**
     * This is a fragment field, so it survives view recreation; each new view starts again from 1.
     */
    private var page=1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Never shown; only onCopy clicks it, which runs whichever listener is set at that moment.
        binding.actionButton.visibility = View.GONE
        val listener = object : BillAdapter.BillActionListener {
            override fun onRevoke(position: Int) {
                // cargoID!! throws if the offer has no cargo id; the dialog is shown on the
                // activity's fragment manager with an empty tag.
                CargoBillsFragment((items[position] as GetOfferInCargoForContractor).cargoID!!)
                    .show(requireActivity().supportFragmentManager, "")
            }

            override fun onCopy(position: Int) {
                // Clicking the button routes the copy through the action button's current
                // listener: a verification request before any page has loaded, and a profile load
                // after one has.
                selectedPosition = position
                isItemSelected = true
                binding.actionButton.performClick()
            }


            override fun onOffers(id: String) {
                // Opens a dialog for the given id on the activity's fragment manager, so it does
                // not depend on this fragment's view.
                val adaptiveBillsFragment = AdaptiveBillsFragment(id)
                adaptiveBillsFragment.show(requireActivity().supportFragmentManager, "")

            }


            override fun onReject(id: String) {
                val freeGoodFragment = FreeGoodFragment(id)
                freeGoodFragment.show(requireActivity().supportFragmentManager, "")

            }
        }
        // The dialog is not cancelable, so only the observers' dismiss calls, or the view's
        // destruction, can close it once an Empty result has shown it.
        progressDialog = ProgressDialog(requireContext(), R.style.progressDialog)
        // Skipped silently if the dialog has no window yet.
        progressDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        progressDialog.isIndeterminate = true
        progressDialog.setCancelable(false)
        progressDialog.setMessage(getString(R.string.Waiting))
        layoutManager = LinearLayoutManager(context)
        binding.recyclerView.layoutManager = layoutManager
        // Empty shows the wait dialog; the other three outcomes dismiss it. A Success also shows a
        // toast and calls loadCities with page 1.
        getAdaptiveBillsViewModel().resultLiveData.observe(viewLifecycleOwner) { entityResult ->
            when (entityResult) {
                is ApiResult.GenericError -> {
                    val statusCode = entityResult.code
                    val message = entityResult.message
                    // The when has only an else branch, so every status code gets the same toast
                    // and dismiss.
                    when (statusCode) {
                        else -> {
                            Toast.makeText(requireContext(), "#" + statusCode + ": " + message, Toast.LENGTH_LONG).show()
                            progressDialog.dismiss()
                        }
                    }
                }

                is ApiResult.Empty -> {
                    progressDialog.show()
                }

                is ApiResult.NetworkError -> {
                    Toast.makeText(requireContext(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show()
                    progressDialog.dismiss()

                }

                is ApiResult.Success -> {
                    progressDialog.dismiss()

                        Toast.makeText(requireContext(), "عملیات با موفقیت انجام شد", Toast.LENGTH_LONG).show()
                        getAdaptiveBillsViewModel().loadCities(
                            AppPreferences.getInstance().getString("phone", ""),
                            AppPreferences.getInstance().getString("token", ""),
                            1
                        )

                }
            }
        }
        // Handled exactly like resultLiveData.
        getAdaptiveBillsViewModel().successLiveData.observe(viewLifecycleOwner) { entityResult ->
            when (entityResult) {
                is ApiResult.GenericError -> {
                    val statusCode = entityResult.code
                    val message = entityResult.message
                    when (statusCode) {
                        else -> {
                            Toast.makeText(requireContext(), "#" + statusCode + ": " + message, Toast.LENGTH_LONG).show()
                            progressDialog.dismiss()
                        }
                    }
                }

                is ApiResult.Empty -> {
                    progressDialog.show()
                }

                is ApiResult.NetworkError -> {
                    Toast.makeText(requireContext(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show()
                    progressDialog.dismiss()

                }

                is ApiResult.Success -> {
                    progressDialog.dismiss()

                        Toast.makeText(requireContext(), "عملیات با موفقیت انجام شد", Toast.LENGTH_LONG).show()
                        getAdaptiveBillsViewModel().loadCities(
                            AppPreferences.getInstance().getString("phone", ""),
                            AppPreferences.getInstance().getString("token", ""),
                            1
                        )

                }
            }
        }

        // Local to this view; the observers below capture it.
        var adapter = BillAdapter(listener)

        adapter.resetData()
        binding.recyclerView.adapter = adapter
        // A new view has a new, empty adapter, so its list starts from page 1.
        page = 1
        // This first fetch starts before searchLiveData is observed. LiveData still hands its
        // latest value to the observer once the view is started.
        getAdaptiveBillsViewModel().fetchFreight(AppPreferences.getInstance().getString("phone",""),AppPreferences.getInstance().getString("token",""),page)
        // This first listener requests verification; the first successful search result replaces
        // it.
        binding.actionButton.setOnClickListener {
            val phone=AppPreferences.getInstance().getString("phone","")
            val token=AppPreferences.getInstance().getString("token","")
            getEditProfileViewModel().requestVerification(phone,token)
        }

        // Drives three mutually exclusive states: loading layout on Empty, error layout on a
        // failure, and the list on data.
        getAdaptiveBillsViewModel().searchLiveData.observe(viewLifecycleOwner) { entityResult ->
            when (entityResult) {
                is ApiResult.GenericError -> {
                    val statusCode = entityResult.code
                    val message = entityResult.message
                    when (statusCode) {

                        else -> {
                            Toast.makeText(requireContext(), "#" + statusCode + ": " + message, Toast.LENGTH_LONG).show()
                            binding.errorLayout.visibility = View.VISIBLE

                            binding.recyclerView.visibility = View.GONE
                            binding.loadingLayout.visibility = View.GONE

                        }
                    }
                }

                is ApiResult.Empty -> {
                    binding.errorLayout.visibility = View.GONE
                    binding.recyclerView.visibility = View.GONE
                    binding.loadingLayout.visibility = View.VISIBLE
                }

                is ApiResult.NetworkError -> {
                    Toast.makeText(requireContext(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show()
                    binding.errorLayout.visibility = View.VISIBLE

                    binding.recyclerView.visibility = View.GONE
                    binding.loadingLayout.visibility = View.GONE
                }

                is ApiResult.Success -> {
                    binding.loadingLayout.visibility = View.GONE

                    // data!! throws if a Success carries no payload.
                    val list = entityResult.data!!
                    canLoadMore=true
                    items=list
                    // Reset on every successful page, so from then on the action button loads the
                    // profile.
                    binding.actionButton.setOnClickListener {
                        getEditProfileViewModel().loadProfile()


                    }
                    // An empty page 1 means no offers at all, so paging stops. An empty later page
                    // keeps the list, and canLoadMore stays true from above. For example, if pages
                    // 1 and 2 have loaded, page is 3. An empty page 3 leaves page at 3, so the
                    // next scroll to the bottom asks for page 3 again.
                    if (list.isEmpty()) {
                        if (page == 1) {
                            adapter.clearData()
                            binding.errorLayout.visibility = View.VISIBLE
                            binding.recyclerView.visibility = View.GONE
                            canLoadMore=false
                        } else {
                            binding.loadingLayout.visibility = View.GONE
                            binding.recyclerView.visibility = View.VISIBLE

                        }

                    } else {

                        // page grows only on a non-empty result, so it always names the next page
                        // to request. After page 1 arrives with rows, page is 2.
                        adapter.setData(list as ArrayList<GetOfferInCargoForContractor>)
                        binding.errorLayout.visibility = View.GONE
                        binding.recyclerView.visibility = View.VISIBLE
                        page++
                        canLoadMore=true

                    }
                }
            }
        }



        // The spinner is cleared at once; the observers show progress instead. The request uses
        // the current page, not 1. After two pages have loaded, a refresh asks for page 3.
        binding.swipeRefresh.setOnRefreshListener {
            binding.swipeRefresh.isRefreshing = false



                getAdaptiveBillsViewModel().fetchFreight(
                    AppPreferences.getInstance().getString("phone", ""),
                    AppPreferences.getInstance().getString("token", ""),
                    page
                )

        }
        // Tied to the view, so this collection stops at onDestroyView and a recreated view does
        // not add one beside it.
        viewLifecycleOwner.lifecycleScope.launch {
        // Empty does nothing here. On Success, an isActive of "1" clears isItemSelected; any other
        // value shows InactiveAccountDialog with fixed texts.
        getEditProfileViewModel().profileStateFlow.collect { entityResult ->
            when (entityResult) {
                is ApiResult.GenericError -> {
                    val statusCode = entityResult.code
                    val message = entityResult.message
                    when (statusCode) {

                        else -> {
                            Toast.makeText(requireContext(), "#" + statusCode + ": " + message, Toast.LENGTH_LONG).show()
                        }
                    }
                }

                is ApiResult.Empty -> {

                }

                is ApiResult.NetworkError -> {
                    Toast.makeText(requireContext(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show()

                }
                is ApiResult.Success -> {
                    val data=entityResult.data!!


                        if (data.isActive == "1") {
                            isItemSelected=false


                        } else {
                            InactiveAccountDialog(requireContext(), "حساب کاربری شما غیرفعال می باشد", "پروفایل خود را تکمیل و جهت فعال سازی با پشتیبانی تماس حاصل نمایید. 00000000000"
                            ).show()


                    }
                }
            }
        }
    }
        // Added once per view, on the new RecyclerView.
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)


                // Upward and sideways scrolls never trigger loading.
                if (dy > 0) { // فقط در اسکرول به پایین
                    visibleItemCount = layoutManager!!.childCount
                    totalItemCount = layoutManager!!.itemCount
                    firstVisiblePosition = layoutManager!!.findFirstVisibleItemPosition()

                    if (canLoadMore) {
                        // True once the last adapter row is on screen. With 5 rows visible, the
                        // first at position 15 and 20 items in total, 5 + 15 >= 20 and the next
                        // page is fetched.
                        if ((visibleItemCount + firstVisiblePosition) >= totalItemCount) {
                            // Cleared before the call, so further scroll events wait for the next
                            // search result to set it again.
                            canLoadMore = false
                            Log.v("...", "Last Item Wow !")
                            getAdaptiveBillsViewModel().fetchFreight(AppPreferences.getInstance().getString("phone", ""), AppPreferences.getInstance().getString("token", ""), page)


                        }
                    }
                }
            }

        })

    }


}
