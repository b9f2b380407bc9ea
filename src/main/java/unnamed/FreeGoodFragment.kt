/*
 * Shows a dialog whose submit button asks the bills view model to cancel the bidding whose id is
 * passed in the arguments, and shows the call's progress on that button. Results come back through
 * LiveData observed in onViewCreated: Empty starts the button's loading state, Success shows a
 * toast and closes the dialog, and either error kind shows a toast and stops loading. The binding
 * exists only between onCreateView and onDestroyView.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.viewModels
import contractor.data.model.Profile
import contractor.data.remote.ApiResult
import contractor.hamgaman.R
import contractor.ui.view.fragment.BaseDialogFragment
import contractor.ui.viewModel.AdaptiveBillsViewModel
import contractor.ui.viewModel.AuthViewModel

class FreeGoodFragment() : BaseDialogFragment() {

    /** The id rides in the arguments, so the framework can rebuild this dialog after a restart. */
    constructor(freeGoodId: String) : this() {
        arguments = Bundle().apply { putString("freeGoodId", freeGoodId) }
    }

    /**
     * Throws if the dialog was built with the no-argument constructor and no "freeGoodId" argument
     * was set.
     */
    private val freeGoodId: String get() = requireArguments().getString("freeGoodId")!!

    private val authViewModel: AuthViewModel by viewModels()
    private val billsViewModel: AdaptiveBillsViewModel by viewModels()

    private var _binding: CargoBillsBinding? = null
    /**
     * Throws outside the window from onCreateView to onDestroyView, so use it only while the view
     * exists.
     */
    private val binding get() = _binding!!
    private var profile: Profile? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = CargoBillsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed,
        // before onDestroyView clears the binding.
        billsViewModel.resultLiveData.observe(viewLifecycleOwner) { result ->
            when (result) {
                is ApiResult.Idle -> {}
                is ApiResult.Success<*> -> {
                    Toast.makeText(requireContext(), "عملیات با موفقیت انجام شد", Toast.LENGTH_LONG).show()
                    dismiss()
                }
                is ApiResult.GenericError -> {
                    Toast.makeText(requireContext(), "#${result.code}: ${result.message}", Toast.LENGTH_LONG).show()
                    // Stopping the loading state also resets the button background, so the button
                    // can be tapped again.
                    binding.btnSubmit.stopLoading { binding.btnSubmit.setBackgroundResource(R.drawable.btn_primary) }
                }
                is ApiResult.Empty -> binding.btnSubmit.startLoading()
                is ApiResult.NetworkError -> {
                    // Falls back to a fixed message when the network error carries none.
                    Toast.makeText(requireContext(), result.message ?: "خطا در برقراری ارتباط با سرور", Toast.LENGTH_LONG).show()
                    binding.btnSubmit.stopLoading { binding.btnSubmit.setBackgroundResource(R.drawable.btn_primary) }
                }
                else -> {}
            }
        }

        authViewModel.rawResult.observe(viewLifecycleOwner) {
            if (it != null) {
                profile = it
            }
        }

        binding.btnSubmit.setOnClickListener { claimFreeGood() }
    }

    private fun claimFreeGood() {
        try {
            // The stored phone and token are read with an empty-string default, so a missing
            // preference sends an empty value instead of failing.
            billsViewModel.cancelBidding(
                username = "example_contractor",
                token = "YOUR_API_PASSWORD",
                biddingid = freeGoodId,
                mobile = AppPreferences.getInstance().getString("phone", "")!!,
                deviceToken = AppPreferences.getInstance().getString("token", "")!!,
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
