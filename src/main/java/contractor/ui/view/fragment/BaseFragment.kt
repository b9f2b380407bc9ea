package contractor.ui.view.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import contractor.App

/** The fragments' base: `by viewModels()` gets the App's ViewModel factory. */
open class BaseFragment : Fragment() {
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = (requireActivity().application as App).viewModelFactory
}
