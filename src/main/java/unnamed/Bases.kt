/*
 * Gives bottom sheets the same ViewModel factory as the app's activities and fragments.
 */
package unnamed

import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import contractor.App

/** The bottom sheets' base: `by viewModels()` gets the App's ViewModel factory. */
open class BottomSheetBase : BottomSheetDialogFragment() {
    /**
     * requireActivity throws before attach, so ViewModels must be fetched after it.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = (requireActivity().application as App).viewModelFactory
}
