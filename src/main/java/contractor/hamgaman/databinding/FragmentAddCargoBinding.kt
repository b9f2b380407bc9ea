/*
 * Holds the add-cargo form's views, looked up once by id when the binding is built.
 */
package contractor.hamgaman.databinding

import android.view.View
import android.widget.TextView
import contractor.hamgaman.R
import contractor.widget.SearchableSpinner
import contractor.widget.SearchableSpinnerCity
import loadingbutton.LoadingButton

/** The view binding of fragment_add_cargo, with the views AddCargoFragment uses. */
class FragmentAddCargoBinding(val root: View) {
    /**
     * Each lookup runs in the constructor. findViewById returns null for an id the layout lacks,
     * and assigning that null to a non-null property throws, so the binding fails at once.
     */
    val spinnerStartCity: SearchableSpinnerCity = root.findViewById(R.id.spinner_start_city)
    val spinnerStopCity: SearchableSpinnerCity = root.findViewById(R.id.spinner_stop_city)
    val spinnerStartState: SearchableSpinner = root.findViewById(R.id.spinner_start_state)
    val spinnerStopState: SearchableSpinner = root.findViewById(R.id.spinner_stop_state)
    val txtStartState: TextView = root.findViewById(R.id.txt_start_state)
    val txtStopState: TextView = root.findViewById(R.id.txt_stop_state)
    val spinnerLoadUnit: SearchableSpinnerCity = root.findViewById(R.id.spinner_load_unit)
    val btnSubmit: LoadingButton = root.findViewById(R.id.btn_submit)

    companion object {
        // Wraps a view that is already inflated; it inflates nothing itself.
        fun bind(view: View) = FragmentAddCargoBinding(view)
    }
}
