package contractor.ui.view.fragment

import contractor.ui.viewModel.AdaptiveBillsViewModel
import contractor.ui.viewModel.StatesViewModel

// The add-cargo screen's ViewModels under the names it uses: cargo is sent by AdaptiveBillsViewModel,
// and the states list is the one the activity shares.
typealias AddCargoViewModel = AdaptiveBillsViewModel
typealias SharedViewModel = StatesViewModel
