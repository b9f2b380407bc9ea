/*
 * Loads wallet data for a mobile number and device token from WalletRepository and publishes each
 * flow result on the LiveData read through getWallet.
 */
package contractor.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import contractor.data.remote.ApiResult
import kotlinx.coroutines.launch
import contractor.data.model.WalletList
import unnamed.WalletRepository

class WalletViewModel(private val repository: WalletRepository) : ViewModel() {

    private val walletLiveData = MutableLiveData<ApiResult<WalletList>>()
    fun getWallet(): LiveData<ApiResult<WalletList>> = walletLiveData

    fun loadWallet(mobile: String, deviceToken: String) {
        viewModelScope.launch {
            // Assigning value needs the main thread, which viewModelScope provides; repeated
            // loadWallet calls add collectors that all write this one holder.
            repository.fetchWallet(mobile, deviceToken).collect { result ->
                walletLiveData.value = result
            }
        }
    }
}
