/*
 * A dialog fragment that collects a price and a description. It hands them, together with the
 * cargo and place data given to its constructor, to AdaptiveBillsViewModel.editCargo. The outcome
 * comes back through the view model's errorLiveData. Success shows a toast, calls the callback and
 * closes the dialog. An error shows its code or a connection message and leaves the dialog open
 * for another try.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.viewModels
import contractor.data.remote.ApiResult
import contractor.hamgaman.R
import contractor.ui.view.fragment.BaseDialogFragment
import contractor.ui.viewModel.AdaptiveBillsViewModel

/**
 * Takes the price and description of a compensation request for a cargo, sends it with the
 * cargo's places and ids, and calls back once the server has it.
 */
class ReserveCargoDialog(
    private val callback: ReserveCargoCallback,
    private val username: String,
    private val password: String,
    kind: String,
    private val cityCode: String,
    private val cityName: String,
    private val targetCityCode: String,
    private val targetCityName: String,
    private val stateCode: String,
    private val stateName: String,
    private val targetStateCode: String,
    private val targetStateName: String,
    private val notificationFullTime: String,
    private val requestCount: String,
    private val goodId: String,
    weight: String,
    private val loaderType: String,
    private val companyId: String,
    private val refrenceId: String
) : BaseDialogFragment() {

    interface ReserveCargoCallback {
        fun onConfirm()
    }

    /**
     * viewModels() scopes the view model to this dialog, so its state lives with the fragment and
     * not with the hosting screen.
     */
    private val billsViewModel: AdaptiveBillsViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.reserve_cargo, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val price = view.findViewById<EditText>(R.id.price_input)
        val description = view.findViewById<EditText>(R.id.description_input)
        // Observed with viewLifecycleOwner, so the observer goes away with the dialog's view. Any
        // other result, such as Empty, falls through with no effect.
        billsViewModel.errorLiveData.observe(viewLifecycleOwner) { result ->
            when (result) {
                is ApiResult.Success -> {
                    Toast.makeText(requireContext(), "درخواست خسارت ثبت شد", Toast.LENGTH_LONG).show()
                    callback.onConfirm()
                    dismiss()
                }
                is ApiResult.GenericError -> Toast.makeText(requireContext(), "#${result.code}: ${result.message}", Toast.LENGTH_LONG).show()
                is ApiResult.NetworkError -> Toast.makeText(requireContext(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show()
            }
        }
        view.findViewById<Button>(R.id.submit_button).setOnClickListener {
            // Token and phone are read from preferences on each tap. If either is absent, the
            // default given here is sent. The price and description go out as typed, with no check
            // here.
            val prefs = AppPreferences.getInstance()
            billsViewModel.editCargo(
                username, password, prefs.getString("token", ""), prefs.getString("phone", ""),
                cityCode, cityName, targetCityCode, targetCityName, stateCode, stateName, targetStateCode, targetStateName,
                price.text.toString(), description.text.toString(), goodId, requestCount, notificationFullTime,
                loaderType, companyId, refrenceId
            )
        }
    }
}
