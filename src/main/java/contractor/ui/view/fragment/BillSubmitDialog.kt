/*
 * Shows a dialog where the user enters an amount and submits it as a bid on a free-good freight
 * through AdaptiveBillsViewModel. A click on the submit button reads the stored phone and token
 * and sends them with the two ids and the typed amount. The bills view model's result stream then
 * drives the button animation and toasts, and closes the dialog on success. Closing the dialog,
 * however it happens, tells the listener to refresh.
 */
package contractor.ui.view.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.viewModels
import contractor.data.model.Profile
import contractor.data.remote.ApiResult
import contractor.hamgaman.R
import contractor.ui.viewModel.AdaptiveBillsViewModel
import contractor.ui.viewModel.AuthViewModel
import unnamed.AppPreferences
import unnamed.BillSubmitBinding

class BillSubmitDialog(
    private val listener: OnRefreshListener,
    private val freegoodid: String,
    private val freightid: String
) : BaseDialogFragment() {
    private var _binding: BillSubmitBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    private val billsViewModel: AdaptiveBillsViewModel by viewModels()
    private val authViewModel: AuthViewModel by viewModels()

    private var profile: Profile? = null

    private fun onSubmitClick(view: View) {
        submitBills()
    }

    private fun submitBills()
    {
        try {
            // Phone and token fall back to empty strings when missing, and the amount is sent as
            // raw input text with no parsing.
            billsViewModel.submitFreeGoodBid(AppPreferences.getInstance().getString("phone", ""), AppPreferences.getInstance().getString("token", ""), freegoodid, freightid, binding.amountInput.text.toString())
        }catch (e:java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = BillSubmitBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view binding so the fragment keeps no reference to a destroyed view.
        _binding = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, whether after a successful submit or a user cancel.
        listener.onRefresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to viewLifecycleOwner, so updates stop once the view is destroyed and binding is no
        // longer touched.
        billsViewModel.resultLiveData.observe(viewLifecycleOwner) { res ->
            when (res) {
                is ApiResult.Success -> {
                    Toast.makeText(requireContext(), "عملیات با موفقیت انجام شد", Toast.LENGTH_LONG).show()
                    dismiss()
                }
                is ApiResult.GenericError -> {
                    // For example, code 404 with message "Not found" shows "#404: Not found".
                    val message = "#${res.code}: ${res.message}"
                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
                    binding.submitButton.revertAnimation {
                        binding.submitButton.setBackgroundResource(R.drawable.btn_primary)
                    }
                }
                is ApiResult.NetworkError -> {
                    Toast.makeText(
                        requireContext(),
                        "خطا در ارتباط با سرور",
                        Toast.LENGTH_LONG
                    ).show()
                    binding.submitButton.revertAnimation {
                        binding.submitButton.setBackgroundResource(R.drawable.btn_primary)
                    }
                }
                is ApiResult.Empty -> {
                    // Empty starts the button's progress animation, which both error branches
                    // revert while restoring the primary background.
                    binding.submitButton.startAnimation()
                }
            }
        }

        authViewModel.rawResult.observe(viewLifecycleOwner) { p ->
            if(p!=null)
                // Null results are ignored, so the last non-null profile is kept.
                this.profile = p
        }
        binding.submitButton.setOnClickListener {
            onSubmitClick(it)
        }
    }
}
