/*
 * Exposes the DAO's city stream as LiveData, collected only while the screen observes it.
 */
package contractor.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import unnamed.CityDao

class CityViewModel(private val dao: CityDao) : ViewModel() {
    private val _cities =  dao.getCities().asLiveData()
    val cities get() = _cities
}
