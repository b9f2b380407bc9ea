/*
 * Wraps the DAO's getAllStates flow as LiveData, which collects it only while states is observed.
 */
package contractor.ui.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import unnamed.StateDao

class StatesViewModel(dao: StateDao) : ViewModel() {
    val states = dao.getAllStates().asLiveData()
}
