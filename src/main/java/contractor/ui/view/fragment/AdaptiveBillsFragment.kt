/*
 * Shows a full-width dialog that lists the company rows for one id, fetched through
 * AdaptiveBillsViewModel. From each row the user can open a BillSubmitDialog or call submitFreight
 * directly. Every request reads phone and token from AppPreferences, falling back to empty
 * strings, and passes the id stored in the arguments. fetchFreeGood runs when the view is created,
 * on swipe refresh and when the child dialog asks for a refresh; its results on actionLiveData
 * switch between the list, empty and loading views. A separate loadingLiveData result shows a
 * toast and closes this dialog on success.
 */
package contractor.ui.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import contractor.data.model.CompanyList
import contractor.data.remote.ApiResult
import contractor.ui.viewModel.AdaptiveBillsViewModel
import unnamed.AppPreferences
import unnamed.BillsAdapter
import unnamed.FragmentBillsBinding

class AdaptiveBillsFragment() : BaseDialogFragment() {

    /** The id rides in the arguments, so the framework can rebuild this dialog after a restart. */
    constructor(id: String) : this() {
        arguments = Bundle().apply { putString("id", id) }
    }

    /**
     * Read from the arguments on every access, so it throws if the fragment was built with the
     * no-arg constructor and no "id" was put in.
     */
    private val id: String get() = requireArguments().getString("id")!!

    /**
     * Set only between onCreateView and onDestroyView; going through binding outside that window
     * throws.
     */
    private var _binding: FragmentBillsBinding? = null
    private val binding get() = _binding!!

    /**
     * Scoped to this fragment, so its LiveData outlives a view rebuild and redelivers the latest
     * result to the new observers.
     */
    private val viewModel: AdaptiveBillsViewModel by viewModels()

    private fun refreshData() {
        // The spinner is stopped at once rather than when the result arrives; the loading view
        // driven by ApiResult.Empty shows progress instead.
        binding.swipeRefresh.isRefreshing = false
        viewModel.fetchFreeGood(
            AppPreferences.getInstance().getString("phone", ""),
            AppPreferences.getInstance().getString("token", ""),
            id
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentBillsBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // The company rows need the screen's width to show name, price and button.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Released so the destroyed view tree is not kept alive by the fragment.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = BillsAdapter(object : BillsAdapter.Listener {
            override fun onBillClick(bill: CompanyList) {
                // If freightID is null, the return leaves onBillClick before show runs, so no
                // dialog opens.
                BillSubmitDialog(object : OnRefreshListener {
                    override fun onRefresh() {
                        // After the child dialog reports a change, the list jumps to the top and
                        // is fetched again.
                        binding.recyclerView.scrollToPosition(0)
                        viewModel.fetchFreeGood(
                            AppPreferences.getInstance().getString("phone", ""),
                            AppPreferences.getInstance().getString("token", ""),
                            id
                        )
                    }
                }, id, bill.freightID ?: return).show(
                    requireActivity().supportFragmentManager, ""
                )
            }

            override fun onSubmitClick(bill: CompanyList) {
                // A row without a freightID is skipped without a request or a toast.
                viewModel.submitFreight(
                    AppPreferences.getInstance().getString("phone", ""),
                    AppPreferences.getInstance().getString("token", ""),
                    id,
                    bill.freightID ?: return
                )
            }
        })
        binding.recyclerView.adapter = adapter

        // Runs on each view creation, so a rebuilt view fetches again as well as getting the
        // ViewModel's last value.
        viewModel.fetchFreeGood(
            AppPreferences.getInstance().getString("phone", ""),
            AppPreferences.getInstance().getString("token", ""),
            id
        )

        // Observers are tied to viewLifecycleOwner, so they stop before onDestroyView clears the
        // binding.
        viewModel.loadingLiveData.observe(
            viewLifecycleOwner,
            Observer { result ->
                when (result) {
                    is ApiResult.Success -> {
                        Toast.makeText(
                            requireContext(), "عملیات با موفقیت انجام شد", Toast.LENGTH_LONG
                        ).show()
                        // Success closes the whole dialog, not just the row.
                        dismiss()
                    }

                    is ApiResult.NetworkError -> {
                        Toast.makeText(
                            requireContext(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG
                        ).show()
                    }

                    is ApiResult.GenericError -> {
                        // For example, code 404 with message "Not Found" shows "#404: Not Found".
                        Toast.makeText(
                            requireContext(), "#${result.code}: ${result.message}", Toast.LENGTH_LONG
                        ).show()
                    }

                    else -> {}
                }
            },
        )

        viewModel.actionLiveData.observe(
            viewLifecycleOwner,
            Observer { result ->
                when (result) {
                    is ApiResult.Success -> {
                        // The success payload is assumed non-null; a null data throws here.
                        val list = result.data!!
                        if (list.isEmpty()) {
                            // The empty list is also sent to the adapter, so rows from an earlier
                            // fetch do not stay behind.
                            adapter.submitList(emptyList())
                            binding.emptyView.visibility = View.VISIBLE
                            binding.recyclerView.visibility = View.GONE
                            binding.loadingView.visibility = View.GONE
                        } else {
                            adapter.submitList(list)
                            binding.emptyView.visibility = View.GONE
                            binding.recyclerView.visibility = View.VISIBLE
                            binding.loadingView.visibility = View.GONE
                        }
                    }

                    is ApiResult.NetworkError -> {
                        Toast.makeText(
                            requireContext(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG
                        ).show()

                        // On errors the adapter keeps its last list, but the list is hidden behind
                        // the empty view.
                        binding.emptyView.visibility = View.VISIBLE
                        binding.recyclerView.visibility = View.GONE
                        binding.loadingView.visibility = View.GONE
                    }

                    is ApiResult.Empty -> {
                        // Empty is treated as "request in flight": only the loading view is shown.
                        binding.emptyView.visibility = View.GONE
                        binding.recyclerView.visibility = View.GONE
                        binding.loadingView.visibility = View.VISIBLE
                    }

                    is ApiResult.GenericError -> {
                        Toast.makeText(
                            requireContext(), "#${result.code}: ${result.message}", Toast.LENGTH_LONG
                        ).show()

                        binding.emptyView.visibility = View.VISIBLE
                        binding.recyclerView.visibility = View.GONE
                        binding.loadingView.visibility = View.GONE
                    }

                    else -> {}
                }
            },
        )

        // Pull-to-refresh reloads through refreshData, which also stops the refresh spinner.
        binding.swipeRefresh.setOnRefreshListener {
            refreshData()
        }
    }
}
