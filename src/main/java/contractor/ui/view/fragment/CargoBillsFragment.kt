/*
 * Shows a paged list of cargo bills in a RecyclerView and lets the user open bill details or start
 * a payment, which is allowed only when the loaded profile is active. onCreateView reads the
 * CargoState argument and calls initViews. initViews builds the progress dialog and the paging
 * adapter with its load-state header and footer, and starts the coroutines that feed paging data,
 * load states and scroll-to-top signals into the view. onResume asks EditProfileViewModel for the
 * profile, and ProfileResultCollector turns each result into a toast, a sign-out to LoginActivity,
 * or a new Profile stored in the fragment and handed to AuthViewModel.
 */
package contractor.ui.view.fragment

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import contractor.data.model.Bill
import contractor.data.model.Profile
import contractor.hamgaman.R
import contractor.ui.viewModel.AdaptiveBillsViewModel
import contractor.ui.viewModel.AuthViewModel
import contractor.ui.viewModel.EditProfileViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import unnamed.AppPreferences
import unnamed.BillDetailsDialog
import unnamed.BillsFragmentBinding
import unnamed.BillsListener
import unnamed.BillsLoadStateAdapter
import unnamed.BillsPagingAdapter
import unnamed.CargoState
import unnamed.LoadingDialog
import unnamed.MessageDialog
import unnamed.PresentationState
import unnamed.toPresentationState
import androidx.paging.PagingDataAdapter
import kotlinx.coroutines.flow.collectLatest
import unnamed.LayoutProgressBinding
import android.content.Intent
import android.widget.Toast
import contractor.data.remote.ApiResult
import contractor.dataModel.user.ProfileResponse
import contractor.ui.view.activity.LoginActivity
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.FlowCollector
/**
 * SetTextI18n is suppressed for the whole class because initViews assigns a literal string to
 * errorLayout's text.
 */
@SuppressLint("SetTextI18n")
@AndroidEntryPoint
class CargoBillsFragment : BaseFragment(R.layout.fragment_cargo_bills) {
    companion object {
        /**
         * Stores the state under "cargo_state", the same key onCreateView reads back; a missing or
         * differently typed value comes back as null through the safe cast.
         */
        fun newInstance(cargoState: CargoState) = CargoBillsFragment().apply {
            arguments = Bundle().apply { putSerializable("cargo_state", cargoState) }
        }
    }

    private lateinit var binding: BillsFragmentBinding
    /**
     * Only forwards to the lateinit binding, so any read before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    private val requireBinding: BillsFragmentBinding
        get() = binding

    private val billsViewModel: AdaptiveBillsViewModel by viewModels()
    /**
     * Internal so that ProfileResultCollector can call register, updateProfile and saveProfile on
     * it.
     */
    internal val authViewModel: AuthViewModel by viewModels()

    /**
     * Stays null when the argument is absent; initViews only checks it against LOAD.
     */
    private var cargoState: CargoState? = null

    /**
     * Internal so that the collector's Success branch can dismiss it; it is created in initViews
     * before any load-state collector can touch it.
     */
    internal lateinit var progressDialog: ProgressDialog
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Mirrors the loaded items of the paging adapter; it is passed to BillPaymentDialog as the
     * list the user pays from.
     */
    private var bills: List<Bill> = emptyList()
    internal lateinit var profile: Profile
    /**
     * Written by a bill's icon click and read by onPayClick, together with the flag below, to open
     * the payment dialog on that bill.
     */
    private var selectedBillId = 0
    private var isEnableClickButtonBill = false
    /**
     * Sent as the page number by reloadData; onResume sets it back to 1 each time the fragment
     * resumes.
     */
    private var page = 1

    private val editProfileViewModel: EditProfileViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BillsFragmentBinding.inflate(inflater, container, false)
        // Read before initViews because initViews uses cargoState to decide the hint text.
        cargoState = arguments?.getSerializable("cargo_state") as? CargoState
        initViews()
        // Starts with a default Profile; only a Success result from the profile flow replaces it
        // with server data.
        profile = Profile()
        return requireBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assigns a fresh default Profile again; a later Success result overwrites it.
        profile = Profile()
    }

    override fun onResume() {
        // Starts a collector before loadProfile is called, so a collector is already in place when
        // the request produces results.
        collectProfileState()
        page = 1
        editProfileViewModel.loadProfile()
        // A new LoadingDialog is made for this collector; the collector shows it on
        // host-resolution failures and dismisses it on Success.
        val profileStateHandler = LoadingDialog(requireActivity(), editProfileViewModel)
        lifecycleScope.launch {
            editProfileViewModel.profileStateFlow.collect(ProfileResultCollector(profileStateHandler, this@CargoBillsFragment))
        }
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the ConcatAdapter so the destroyed view no longer holds the paging adapter and
        // its load-state adapters.
        requireBinding.recyclerView.adapter = null
    }

    private fun initViews() {
        // Only the LOAD state gets this hint; for any other state errorLayout keeps the text from
        // its layout.
        if (this.cargoState == CargoState.LOAD) {
            requireBinding.errorLayout.text = "برای ثبت بار بر روی دکمه ی زیر کلیک کنید"
        }

        // Made first: the load-state collector that setupAdapter starts shows or hides it at once.
        progressDialog = ProgressDialog(requireContext(), R.style.progressDialog).also {
            // Not cancelable and indeterminate, so the user can't dismiss it while a refresh runs;
            // only the load-state collector shows or hides it.
            it.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            it.isIndeterminate = true
            it.setCancelable(false)
            it.setMessage(getString(R.string.Waiting))
        }

        // Each call launches a collector in the fragment's lifecycleScope, which runs until the
        // fragment itself is destroyed, not only its view.
        collectProfileState()

        // بازنشانی آداپتر و تنظیم مجدد آن
        requireBinding.recyclerView.adapter = null
        // currentJob is the Flow of PagingData that feeds the adapter, and actionHandler receives
        // the Scroll actions.
        setupAdapter(requireBinding, billsViewModel.uiState, billsViewModel.currentJob, billsViewModel.actionHandler)

        // Runs after setupAdapter, so it replaces the refresh listener that observeData installs;
        // a pull-to-refresh therefore calls reloadData.
        requireBinding.swipeRefresh.setOnRefreshListener(this::reloadData)

        // A new LinearLayoutManager is attached each time initViews runs, for example after
        // reloadData.
        layoutManager = LinearLayoutManager(context)
        requireBinding.recyclerView.layoutManager = layoutManager

        // The same handler runs for a direct tap and for the performClick triggered by a bill's
        // icon.
        requireBinding.actionButton.setOnClickListener(this::onPayClick)
    }

    private fun setupAdapter(
        binding: BillsFragmentBinding,
        uiState: StateFlow<AdaptiveBillsViewModel.UiState>,
        pagingData: Flow<PagingData<Bill>>,
        onAction: (AdaptiveBillsViewModel.Action) -> Unit
    ) {
        val billsAdapter = BillsPagingAdapter(object : BillsListener {
            override fun onItemClick(id: Int) {
                // The bill id is passed to the dialog as a string.
                BillDetailsDialog(id.toString())
                    .show(requireActivity().supportFragmentManager, "")
            }
            override fun iconItemClicked(id: Int) {
                // The id and flag must be set before performClick, because onPayClick reads them
                // synchronously during the click.
                selectedBillId = id
                isEnableClickButtonBill = true
                requireBinding.actionButton.performClick()
            }
            override fun mainItemClicked(id: Int) {
                // Opened as a dialog on the activity's fragment manager, keyed by the bill id as a
                // string.
                AdaptiveBillsFragment(id.toString())
                    .show(requireActivity().supportFragmentManager, "")
            }
            override fun onReportItemClicked(id: Int) {}
        })

        val loadStateAdapter = BillsLoadStateAdapter { billsAdapter.retry() }
        val footer = BillsLoadStateAdapter { billsAdapter.retry() }

        // Header and footer are separate instances, and both retry the same paging adapter. The
        // footer is set in observeData from loadStateFlow, which always ends on the newest append
        // state; a load state listener may be handed a state that a failed page has replaced.
        val concatAdapter = billsAdapter.withLoadStateHeader(header = loadStateAdapter).apply { addAdapter(footer) }

        // The header, the bill rows and the trailing footer share one RecyclerView through the
        // ConcatAdapter.
        binding.recyclerView.adapter = concatAdapter

        this.observeData(binding, loadStateAdapter, footer, billsAdapter, uiState, pagingData, onAction)
    }

    private fun observeData(
        binding: BillsFragmentBinding,
        loadStateAdapter: BillsLoadStateAdapter,
        footer: BillsLoadStateAdapter,
        billsAdapter: BillsPagingAdapter,
        uiState: StateFlow<AdaptiveBillsViewModel.UiState>,
        pagingData: Flow<PagingData<Bill>>,
        onAction: (AdaptiveBillsViewModel.Action) -> Unit,
    ) {
        // setupAdapter is only called from initViews, which sets its own refresh listener right
        // afterwards, so this listener is overwritten.
        binding.swipeRefresh.setOnRefreshListener { billsAdapter.refresh() }
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The check for dy != 0 skips callbacks with no vertical movement, such as the
                // zero-offset call RecyclerView makes after a layout pass. Each real movement
                // sends a Scroll action carrying the current query.
                if (dy != 0) {
                    val currentQuery = uiState.value.query
                    onAction(AdaptiveBillsViewModel.Action.Scroll(currentQuery))
                }
            }
        })

        // The value is true once the adapter's load states reach PRESENTED, meaning the data is on
        // screen.
        val notLoading: Flow<Boolean> = billsAdapter.loadStateFlow
            .toPresentationState()
            .map { it == PresentationState.PRESENTED }

        val hasNotScrolledForCurrentSearch: Flow<Boolean> = uiState
            .map { it.hasNotScrolledForCurrentSearch }
            .distinctUntilChanged()

        // بازگشت به ابتدای لیست وقتی داده‌ها نمایش داده شده و کاربر هنوز اسکرول نکرده است
        val shouldScrollToTop: Flow<Boolean> = notLoading
            .combine(hasNotScrolledForCurrentSearch) { a, b -> a && b }
            .distinctUntilChanged()

        // Every PagingData from the flow is submitted to the adapter in the order it arrives.
        lifecycleScope.launch { pagingData.collect { billsAdapter.submitData(it) } }

        lifecycleScope.launch {
            // snapshot().items leaves out placeholders, so bills holds only loaded Bill objects
            // after each page update.
            billsAdapter.onPagesUpdatedFlow.collect { bills = billsAdapter.snapshot().items }
        }

        lifecycleScope.launch {
            shouldScrollToTop.collect { scrollToTop ->
                if (scrollToTop) requireBinding.recyclerView.scrollToPosition(0)
            }
        }

        lifecycleScope.launch {
            // Drives the header from the refresh state and the footer from the append state. It
            // hides the list while a refresh has failed and shows the progress dialog for as long
            // as a refresh is loading.
            billsAdapter.loadStateFlow.collect { loadState ->
                loadStateAdapter.loadState = loadState.refresh
                footer.loadState = loadState.append
                binding.recyclerView.isVisible = loadState.refresh !is LoadState.Error
                if (loadState.refresh is LoadState.Loading) progressDialog.show() else progressDialog.dismiss()
            }
        }
    }

    private fun reloadData() {
        // Rebuilds the whole list first (new adapter, layout manager and collectors), then asks
        // the view model for bills using the phone and token from preferences; a missing value in
        // preferences is passed as an empty string.
        initViews()
        billsViewModel.loadBills(
            AppPreferences.getInstance().getString("phone", ""),
            AppPreferences.getInstance().getString("token", ""),
            page
        )
        // The spinner is stopped as soon as the request is issued, not when loading ends; the
        // progress dialog covers the load itself.
        requireBinding.swipeRefresh.isRefreshing = false
    }

    private fun onPayClick(view: View) {
        // Only an isActive of exactly 1 allows payment. Any other value, including the 0 the
        // collector uses when the response lacks the field, shows the inactive-account message
        // instead.
        if (profile.isActive != 1) {
            MessageDialog(
                requireContext(),
                "حساب کاربری شما غیرفعال می باشد",
                "پروفایل خود را تکمیل و جهت فعال سازی با پشتیبانی تماس حاصل نمایید. 01234567890"
            ).show()
        } else {
            // The dialog gets initViews as its callback so the list can be rebuilt, plus the
            // current bills snapshot and the bill preselected by an icon click, if any.
            BillPaymentDialog({ initViews() }, bills, selectedBillId, isEnableClickButtonBill)
                .show(requireActivity().supportFragmentManager, "")
            // Cleared so a later direct tap on the pay button opens without a preselected bill.
            isEnableClickButtonBill = false
        }
    }

    private fun collectProfileState() {
        // A new LoadingDialog is made on every call, and each collector shows or dismisses only
        // its own dialog.
        val profileStateHandler = LoadingDialog(requireActivity(), editProfileViewModel)
        lifecycleScope.launch {
            editProfileViewModel.profileStateFlow.collect(ProfileResultCollector(profileStateHandler, this@CargoBillsFragment))
        }
    }


    // Reloads the bills and starts again from the first page once the profile arrives
    private val reloadCallback = object : BillsDialog.Callback {
        override fun onChanged() {
            billsViewModel.loadBills(
                AppPreferences.getInstance().getString("phone", ""),
                AppPreferences.getInstance().getString("token", ""),
                page
            )
            resetList()
            binding.recyclerView.scrollToPosition(0)
            // Replaces the observer of an earlier call, so each profile change loads the bills once.
            authViewModel.rawResult.removeObservers(viewLifecycleOwner)
            authViewModel.rawResult.observe(viewLifecycleOwner) { _ ->
                page = 1
                billsViewModel.loadBills(
                    AppPreferences.getInstance().getString("phone", ""),
                    AppPreferences.getInstance().getString("token", ""),
                    1
                )
            }
        }
    }

    /** Forgets the loaded bills; the next pages replace them. */
    private fun resetList() {
        bills = emptyList()
    }

    private fun updateBills(items: List<Any>) {
        bills = items.filterIsInstance<Bill>()
    }

    private fun <T : Any> bindBills(
        adapter: PagingDataAdapter<T, *>,
        progressBinding: LayoutProgressBinding,
        bills: Flow<PagingData<T>>,
        firstCondition: Flow<Boolean>,
        secondCondition: Flow<Boolean>
    ) {
        val header = BillsLoadStateAdapter { adapter.retry() }
        binding.recyclerView.adapter = adapter.withLoadStateHeaderAndFooter(
            header = header,
            footer = BillsLoadStateAdapter { adapter.retry() }
        )

        // Scroll back to the top only while both conditions hold
        val shouldScrollToTop = combine(firstCondition, secondCondition, Boolean::and)

        viewLifecycleOwner.lifecycleScope.launch {
            bills.collectLatest { adapter.submitData(it) }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            adapter.loadStateFlow.distinctUntilChanged().collect {
                updateBills(adapter.snapshot().items)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            shouldScrollToTop.collect { shouldScroll ->
                if (shouldScroll) {
                    binding.recyclerView.scrollToPosition(0)
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            adapter.loadStateFlow.collect { loadState ->
                // A remote refresh error is shown in the header only when there are items already
                header.loadState = loadState.mediator?.refresh
                    ?.takeIf { it is LoadState.Error && adapter.itemCount > 0 }
                    ?: loadState.prepend

                val isListEmpty = loadState.refresh is LoadState.NotLoading && adapter.itemCount == 0
                binding.errorLayout.isVisible = isListEmpty
                binding.recyclerView.isVisible = loadState.source.refresh is LoadState.NotLoading ||
                    loadState.mediator?.refresh is LoadState.NotLoading
                progressBinding.progressBar.isVisible = loadState.mediator?.refresh is LoadState.Loading
            }
        }
    }




    /**
     * Passed straight to collect, so emit runs once for each ApiResult from the profile flow, on
     * the coroutine collecting it. Idle and Empty results are ignored; errors become toasts or a
     * redirect to login; Success rebuilds the fragment's Profile and saves it.
     */
    internal class ProfileResultCollector(private val loadingDialog: LoadingDialog,private val fragment: CargoBillsFragment) : FlowCollector<ApiResult<ProfileResponse>> {

        override suspend fun emit(value: ApiResult<ProfileResponse>) {

            when (value) {
                is ApiResult.Idle -> {}
                is ApiResult.GenericError -> if (value.message?.contains("Unable to resolve host") == true) {
                    loadingDialog.show()
                    Toast.makeText(
                        fragment.requireContext(),
                        "لطفا به شبکه اینترنت متصل شوید و دوباره تلاش کنید", Toast.LENGTH_LONG
                    ).show()
                } else  if (value.message?.contains("404") == true || value.message?.contains("403") == true) {
                    // Session rejected by the server: sign out and return to login
                    try {
                        // fragment.profile is lateinit and is only set by a Success result, so
                        // reading it before one arrives throws; the catch below turns that into
                        // the error toast.
                        fragment.authViewModel.register(fragment.profile)
                    } catch (e : Exception){
                        Toast.makeText(
                            fragment.requireContext(), "خروج شما با خطا روبرو شد", Toast.LENGTH_LONG
                        ).show()
                    }finally {
                        // In finally, so the login screen opens whether or not register throws.
                        fragment.startActivity(Intent(fragment.requireContext(), LoginActivity::class.java))
                    }

                } else {
                    // Builds text such as "#500: Internal error"; with a null message, string
                    // concatenation prints "null" after the code.
                    Toast.makeText(
                        fragment.requireContext(),
                        "#" + value.code.toString() + ": " + value.message, Toast.LENGTH_LONG
                    ).show()
                }
                is ApiResult.Empty -> {}
                is ApiResult.NetworkError -> {
                    Toast.makeText(
                        fragment.requireContext(),
                        "خطا در ارتباط با سرور", Toast.LENGTH_LONG
                    ).show()
                }
                is ApiResult.Success -> {
                    loadingDialog.dismiss()
                    fragment.progressDialog.dismiss()
                    // A missing body turns every field below into its default: "0" for the ids, an
                    // empty string for text, and 0 for the numeric fields.
                    val res = value.data as ProfileResponse?
                    val contractID = res?.contractorTokenID ?: "0"
                    val tokenID = res?.contractorTokenID ?: "0"
                    val fName = res?.firstName ?: ""
                    val lName = res?.lastName ?: ""
                    val fatherName = res?.fatherName ?: ""
                    val nationalCode = res?.nationalCode ?: ""
                    val cityCode = res?.cityCode ?: ""
                    val cityName = res?.cityName ?: ""
                    val stateCode = res?.stateCode ?: ""
                    val stateName = res?.stateName ?: ""
                    val address = res?.address ?: ""
                    val mainBoss = res?.mainBoss ?: ""
                    val bossMobile = res?.bossMobile ?: ""
                    val coordinator = res?.coordinator ?: ""
                    val coordinatorMobile = res?.coordinatorMobile ?: ""
                    val contractPhoneNumber = res?.phone ?: ""
                    val subscriberPhonNumber = res?.mobile ?: ""
                    val fax = res?.fax ?: ""
                    val email = res?.mail ?: ""
                    val webSite = res?.website ?: ""
                    // A missing mode becomes 0; otherwise the value goes through toInt before
                    // being stored in the profile.
                    val oranBahreBardari = res?.mode?.toInt() ?:0
                    val contractNumberJeyOil = res?.contractNumberJeyOil ?: ""
                    val contractNumberOilCompany = res?.contractNumberOilCompany ?: ""
                    val loadingLocationTitle = res?.loadingLocationTitle ?: ""
                    val loadingCityCode = res?.loadingCityCode ?: ""
                    val loadingCityName = res?.loadingCityName ?: ""
                    val loadingStateCode = res?.loadingStateCode ?: ""
                    val loadingStateName = res?.loadingStateName ?: ""
                    val postalCode = res?.postalCode ?: ""
                    val naverID = res?.naverID ?: ""
                    val code = res?.code ?: ""
                    val refCompanyID = res?.refCompanyID ?: ""
                    // The token comes from the saved preferences, not from the response.
                    val token = AppPreferences.getInstance().getString("token", "")
                    val isSubmittedMobile = res?.isSubmittedMobile ?: ""
                    val isSubmittedPhone = res?.isSubmittedPhone ?: ""
                    val isSubmittedAddress = res?.isSubmittedAddress ?: ""
                    val isSubmittedNationalCode = res?.isSubmittedNationalCode ?: ""
                    // A missing isActive becomes 0, which onPayClick treats as an inactive
                    // account.
                    val isActive = res?.isActive?.toInt() ?:0
                    val descriptionContractor = res?.descriptionContractor ?: ""
                    // Joins the names with a space, so two empty names give a single space.
                    val driverName = fName + " " + lName

                    // The arguments are positional, so their order must match the Profile
                    // constructor's parameter order exactly.
                    fragment.profile = Profile(
                        contractID,
                        tokenID,
                        fName,
                        lName,
                        fatherName,
                        nationalCode,
                        cityCode,
                        cityName,
                        stateCode,
                        stateName,
                        address,
                        mainBoss,
                        bossMobile,
                        coordinator,
                        coordinatorMobile,
                        contractPhoneNumber,
                        subscriberPhonNumber,
                        fax,
                        email,
                        webSite,
                        oranBahreBardari,
                        contractNumberJeyOil,
                        contractNumberOilCompany,
                        loadingLocationTitle,
                        loadingCityCode,
                        loadingCityName,
                        loadingStateCode,
                        loadingStateName,
                        postalCode,
                        naverID,
                        code,
                        refCompanyID,
                        token,
                        isSubmittedMobile,
                        isSubmittedPhone,
                        isSubmittedAddress,
                        isSubmittedNationalCode,
                        isActive,
                        descriptionContractor,driverName
                    )

                    // The first time no "name" is stored, the profile goes to updateProfile and
                    // "fName lName" is saved under "name". On every later Success, saveProfile is
                    // called instead.
                    if (!AppPreferences.getInstance().contains("name")) {
                        fragment.authViewModel.updateProfile(fragment.profile)
                        AppPreferences.getInstance().putString("name", fragment.profile.fName + " " + fragment.profile.lName)
                    } else {
                        fragment.authViewModel.saveProfile(fragment.profile)
                    }
                }
            }
        }
    }
}
