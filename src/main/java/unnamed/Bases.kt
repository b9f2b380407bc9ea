package unnamed

import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import contractor.App

typealias BaseFragment = contractor.ui.view.fragment.BaseFragment
typealias BaseFragment2 = contractor.ui.view.fragment.BaseFragment
typealias BaseDialogFragment = contractor.ui.view.fragment.BaseDialogFragment

/** The bottom sheets' base: `by viewModels()` gets the App's ViewModel factory. */
open class BottomSheetBase : BottomSheetDialogFragment() {
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = (requireActivity().application as App).viewModelFactory
}
