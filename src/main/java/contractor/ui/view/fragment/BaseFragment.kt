/*
 * Routes fragments and dialog fragments to the App's ViewModel factory, and declares
 * OnRefreshListener.
 */
package contractor.ui.view.fragment

import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import contractor.App

/** The fragments' base: `by viewModels()` gets the App's ViewModel factory. */
open class BaseFragment(@LayoutRes layout: Int = 0) : Fragment(layout) {
    /**
     * requireActivity throws until the fragment is attached, so ViewModels must be fetched after
     * attach.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = (requireActivity().application as App).viewModelFactory
}

/** The dialog fragments' base: `by viewModels()` gets the App's ViewModel factory. */
open class BaseDialogFragment : DialogFragment() {
    /**
     * The same lookup as BaseFragment, for DialogFragment subclasses.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = (requireActivity().application as App).viewModelFactory
}

/** Lets a list reload after a dialog changed what it shows. */
interface OnRefreshListener {
    fun onRefresh()
}
