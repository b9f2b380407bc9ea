/*
 * Wraps the DAO's getAllUnits flow as LiveData, which collects it only while units has active
 * observers.
 */
package contractor.ui.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import unnamed.UnitDao

class LoadUnitViewModel(private val dao: UnitDao) : ViewModel() {
    val units = dao.getAllUnits().asLiveData()
}
