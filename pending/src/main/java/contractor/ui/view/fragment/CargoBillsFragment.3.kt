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

@SuppressLint("SetTextI18n")
class CargoBillsFragment : BaseFragment() {

    companion object {
        /**
         * The state travels as a Serializable under "cargo_state"; onCreateView reads it back with
         * a safe cast, so a missing argument leaves cargoState null.
         */
        fun newInstance(cargoState: CargoState) = CargoBillsFragment().apply {
            arguments = Bundle().apply { putSerializable("cargo_state", cargoState) }
        }
    }

    private lateinit var binding: BillsFragmentBinding
    private val requireBinding: BillsFragmentBinding
        get() = binding

    private val billsViewModel: AdaptiveBillsViewModel by viewModels()
    private val authViewModel: AuthViewModel by viewModels()

    private var cargoState: CargoState? = null

    private lateinit var progressDialog: ProgressDialog
    private lateinit var layoutManager: LinearLayoutManager
    private var bills: List<Bill> = emptyList()
    private lateinit var profile: Profile
    private var selectedBillId = 0
    private var isEnableClickButtonBill = false
    private var page = 1

    private val editProfileViewModel: EditProfileViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BillsFragmentBinding.inflate(inflater, container, false)
        // Read before initViews, which checks it to choose the message text.
        cargoState = arguments?.getSerializable("cargo_state") as? CargoState
        initViews()
        profile = Profile()
        return requireBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        profile = Profile()
    }

    override fun onResume() {
        collectProfileState()
        // Resets paging so the next reloadData asks for page 1.
        page = 1
        editProfileViewModel.getProfile()
        val profileStateHandler = LoadingDialog(requireActivity(), editProfileViewModel)
        lifecycleScope.launch {
            editProfileViewModel.profileState.collect { result ->
                profileStateHandler.handleProfileState(
                    result,
                    onSuccess = { profileResponse -> profile = profileResponse }
                )
            }
        }
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the adapter when the view is torn down; binding itself stays assigned.
        requireBinding.billsList.adapter = null
    }

    private fun initViews() {
        if (this.cargoState == CargoState.LOAD) {
            requireBinding.messageButton.text = "برای ثبت بار بر روی دکمه ی زیر کلیک کنید"
        }

        collectProfileState()

        // بازنشانی آداپتر و تنظیم مجدد آن
        requireBinding.billsList.adapter = null
        setupAdapter(requireBinding, billsViewModel.uiState, billsViewModel.pagingDataFlow, billsViewModel.submitAction)

        // Set after setupAdapter, so this replaces the refresh listener installed in observeData.
        requireBinding.swipRefreshLayout.setOnRefreshListener(this::reloadData)

        progressDialog = ProgressDialog(requireContext(), R.style.progressDialog).also {
            it.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            it.isIndeterminate = true
            it.setCancelable(false)
            it.setMessage(getString(R.string.Waiting))
        }

        layoutManager = LinearLayoutManager(context)
        requireBinding.billsList.layoutManager = layoutManager

        requireBinding.payBtn.setOnClickListener(this::onPayClick)
    }

    private fun setupAdapter(
        binding: BillsFragmentBinding,
        uiState: StateFlow<AdaptiveBillsViewModel.UiState>,
        pagingData: Flow<PagingData<Bill>>,
        onAction: (AdaptiveBillsViewModel.Action) -> Unit
    ) {
        val billsAdapter = BillsPagingAdapter(object : BillsListener {
            override fun onItemClick(id: Int) {
                BillDetailsDialog(id.toString())
                    .show(requireActivity().supportFragmentManager, "")
            }
            override fun iconItemClicked(id: Int) {
                selectedBillId = id
                isEnableClickButtonBill = true
                // Routes through onPayClick so the active-profile check also applies to icon taps;
                // the flag set above tells the dialog to preselect this bill.
                requireBinding.payBtn.performClick()
            }
            override fun mainItemClicked(id: Int) {
                AdaptiveBillsFragment(id.toString())
                    .show(requireActivity().supportFragmentManager, "")
            }
            override fun onReportItemClicked(id: Int) {}
        })

        val loadStateAdapter = BillsLoadStateAdapter { billsAdapter.retry() }

        // Header and footer are separate instances, and both retry the same paging adapter.
        val rec = billsAdapter.withLoadStateHeaderAndFooter(
            header = loadStateAdapter,
            footer = BillsLoadStateAdapter { billsAdapter.retry() }
        )

        binding.billsList.adapter = rec

        this.observeData(binding, loadStateAdapter, billsAdapter, uiState, pagingData, onAction)
    }

    private fun observeData(
        binding: BillsFragmentBinding,
        loadStateAdapter: BillsLoadStateAdapter,
        billsAdapter: BillsPagingAdapter,
        uiState: StateFlow<AdaptiveBillsViewModel.UiState>,
        pagingData: Flow<PagingData<Bill>>,
        onAction: (AdaptiveBillsViewModel.Action) -> Unit,
    ) {
        // Replaced by reloadData once initViews continues past setupAdapter.
        binding.swipRefreshLayout.setOnRefreshListener { billsAdapter.refresh() }
        binding.billsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // RecyclerView also calls onScrolled with 0,0 after a layout pass, and those calls
                // must not count as user scrolling.
                if (dy != 0) {
                    val hasScrolled = uiState.value.hasScrolled
                    onAction(AdaptiveBillsViewModel.Action.ScrollAction(hasScrolled))
                }
            }
        })

        // True only once the loaded pages are actually presented, not merely loaded.
        val notLoading: Flow<Boolean> = billsAdapter.loadStateFlow
            .toPresentationState()
            .map { it == PresentationState.PRESENTED }

        val hasNotScrolledForCurrentSearch: Flow<Boolean> = uiState
            .map { it.hasNotBeenScrolled }
            .distinctUntilChanged()

        // بازگشت به ابتدای لیست وقتی داده‌ها نمایش داده شده و کاربر هنوز اسکرول نکرده است
        val shouldScrollToTop: Flow<Boolean> = notLoading
            .combine(hasNotScrolledForCurrentSearch) { a, b -> a && b }
            .distinctUntilChanged()

        lifecycleScope.launch { pagingData.collect(billsAdapter::submitData) }

        lifecycleScope.launch {
            // Keeps a copy of the loaded items for the payment dialog. snapshot().items holds no
            // placeholders.
            billsAdapter.onPagesUpdatedFlow.collect { bills = billsAdapter.snapshot().items }
        }

        lifecycleScope.launch {
            shouldScrollToTop.collect { scrollToTop ->
                if (scrollToTop) requireBinding.billsList.scrollToPosition(0)
            }
        }

        lifecycleScope.launch {
            billsAdapter.loadStateFlow.collect { loadState ->
                loadStateAdapter.loadState = loadState.refresh
                // The list hides while a refresh error is shown, and the header shows the refresh
                // state.
                binding.billsList.isVisible = loadState.refresh !is LoadState.Error
                // The dialog cannot be cancelled, so it blocks input until the refresh leaves
                // Loading.
                if (loadState.refresh is LoadState.Loading) progressDialog.show() else progressDialog.dismiss()
            }
        }
    }

    private fun reloadData() {
        initViews()
        // Phone and token fall back to an empty string when they are not stored.
        billsViewModel.getBill(
            AppPreferences.getInstance().getString("phone", ""),
            AppPreferences.getInstance().getString("token", ""),
            page
        )
        // Cleared at once; the progress dialog shows the reload instead.
        requireBinding.swipRefreshLayout.isRefreshing = false
    }

    private fun onPayClick(view: View) {
        // Payment opens only when isActive is exactly 1. Until the profile fetch succeeds, profile
        // is a fresh Profile().
        if (profile.isActive != 1) {
            MessageDialog(
                requireContext(),
                "حساب کاربری شما غیرفعال می باشد",
                "پروفایل خود را تکمیل و جهت فعال سازی با پشتیبانی تماس حاصل نمایید. 01234567890"
            ).show()
        } else {
            // initViews runs as the callback, so the list is rebuilt after the dialog acts.
            BillPaymentDialog({ initViews() }, bills, selectedBillId, isEnableClickButtonBill)
                .show(requireActivity().supportFragmentManager, "")
            // Cleared so a later direct tap on payBtn opens without a preselected bill.
            isEnableClickButtonBill = false
        }
    }

    private fun collectProfileState() {
        val profileStateHandler = LoadingDialog(requireActivity(), editProfileViewModel)
        lifecycleScope.launch {
            editProfileViewModel.profileState.collect { result ->
                profileStateHandler.handleProfileState(
                    result,
                    onSuccess = { profileResponse -> profile = profileResponse }
                )
            }
        }
    }
}
