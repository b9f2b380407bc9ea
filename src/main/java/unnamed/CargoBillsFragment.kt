/*
 * A bottom sheet that sends a cancelCargo request for one cargo when its submit button is pressed,
 * and shows how that request is going. The cargo id comes from the fragment arguments, and the
 * phone and token come from AppPreferences. The request goes to AdaptiveBillsViewModel, whose
 * ApiResult stream drives the button. Empty starts the button animation, either error shows a
 * toast and reverts the button, and Success shows a toast and dismisses the sheet. AuthViewModel's
 * non-null results are cached in profile. Both view models are scoped to this fragment.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import contractor.data.model.Profile
import contractor.data.remote.ApiResult
import contractor.hamgaman.R
import contractor.ui.viewModel.AdaptiveBillsViewModel
import contractor.ui.viewModel.AuthViewModel

class CargoBillsFragment() : BottomSheetBase() {

    /** The id rides in the arguments, so the framework can rebuild this dialog after a restart. */
    constructor(cargoId: String) : this() {
        arguments = Bundle().apply { putString("cargoId", cargoId) }
    }

    /**
     * Throws if the arguments or the key are missing, for example when only the no-argument
     * constructor was used. The secondary constructor is what fills them.
     */
    private val cargoId: String get() = requireArguments().getString("cargoId")!!
    /**
     * Holds a value only between onCreateView and onDestroyView. It is cleared so the view tree is
     * not kept alive after the view is destroyed.
     */
    private var binding: CargoBillsBinding? = null
    /**
     * Keeps the latest non-null profile from authViewModel, because null emissions never overwrite
     * it.
     */
    private var profile: Profile? = null

    /**
     * Both owners resolve to this fragment, so each view model lives in the fragment's own store
     * rather than the activity's.
     */
    private val authOwnerLazy = lazy<ViewModelStoreOwner>(LazyThreadSafetyMode.NONE) { this }
    private val billsOwnerLazy = lazy<ViewModelStoreOwner>(LazyThreadSafetyMode.NONE) { this }

    /**
     * Store, extras and factory all come from the owner. When the owner does not provide a default
     * factory, the fragment's own default factory is used.
     */
    private val authViewModelLazy = createViewModelLazy(
        viewModelClass = AuthViewModel::class,
        storeProducer = { authOwnerLazy.value.viewModelStore },
        extrasProducer = { (authOwnerLazy.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty },
        factoryProducer = { (authOwnerLazy.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory ?: defaultViewModelProviderFactory }
    )
    private val authViewModel by authViewModelLazy

    private val billsViewModelLazy = createViewModelLazy(
        viewModelClass = AdaptiveBillsViewModel::class,
        storeProducer = { billsOwnerLazy.value.viewModelStore },
        extrasProducer = { (billsOwnerLazy.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty },
        factoryProducer = { (billsOwnerLazy.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory ?: defaultViewModelProviderFactory }
    )
    private val billsViewModel by billsViewModelLazy

    /**
     * Throws when called outside the view lifetime.
     */
    private val requireBinding: CargoBillsBinding get() = binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = CargoBillsBinding.inflate(inflater, container, false)
        return requireBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bills Param Result
        billsViewModel.resultLiveData.observe(viewLifecycleOwner) { result ->
            when (result) {
                is ApiResult.Idle -> {}
                is ApiResult.GenericError -> {
                    Toast.makeText(requireContext(), "#${result.code}: ${result.message}", Toast.LENGTH_LONG).show()
                    // The background is reset inside the block passed to revertAnimation.
                    requireBinding.submitButton.revertAnimation {
                        requireBinding.submitButton.setBackgroundResource(R.drawable.btn_primary)
                    }
                }

                is ApiResult.Empty -> {
                    // Empty serves as the loading state: the button starts its progress animation
                    // while the request is pending.
                    requireBinding.submitButton.startAnimation()
                }

                is ApiResult.NetworkError -> {
                    Toast.makeText(
                        requireContext(),
                        result.message,
                        Toast.LENGTH_LONG
                    ).show()
                    requireBinding.submitButton.revertAnimation {
                        requireBinding.submitButton.setBackgroundResource(R.drawable.btn_primary)
                    }
                }

                is ApiResult.Success -> {
                    Toast.makeText(
                        requireContext(),
                        "عملیات با موفقیت انجام شد",
                        Toast.LENGTH_LONG
                    ).show()
                    // Success closes the sheet, so the button is not reverted here.
                    dismiss()
                }
            }
        }

        // Auth Result
        authViewModel.rawResult.observe(viewLifecycleOwner) { result ->
            if (result != null) {
                // Only non-null results are stored, so a null emission leaves the previous profile
                // in place.
                profile = result
            }
        }

        requireBinding.submitButton.setOnClickListener { onButtonClick(it) }
    }

    private fun onButtonClick(view: View) {
        submitPayment()
    }

    private fun submitPayment() {
        // Any exception from reading preferences, from the !! checks or from the call is caught
        // and only printed. In that case the button's state does not change.
        try {
            val billsViewModel = this.billsViewModel
            // Both preference reads fall back to an empty string when the key is absent.
            val phone = AppPreferences.getInstance().getString("phone", "")
            val token = AppPreferences.getInstance().getString("token", "")
            billsViewModel.cancelCargo(
                username = "YOUR_APP_ID",
                token = "YOUR_API_KEY",
                cargoId = cargoId,
                mobile = phone!!,
                deviceToken = token!!
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is dropped here to release the old
        // view tree.
        binding = null
    }
}
