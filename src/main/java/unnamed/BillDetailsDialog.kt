/*
 * A dialog that prints a bill number taken from its arguments, and a progress dialog whose button
 * asks EditProfileViewModel to load the profile again.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import contractor.hamgaman.R
import contractor.ui.view.fragment.BaseDialogFragment

/** Shows which bill a row is. */
class BillDetailsDialog() : BaseDialogFragment() {

    /** The id rides in the arguments, so the framework can rebuild this dialog after a restart. */
    constructor(id: String) : this() {
        arguments = Bundle().apply { putString("id", id) }
    }

    /**
     * Throws when the dialog was built with only the no-argument constructor, since that leaves
     * the id argument unset.
     */
    private val id: String get() = requireArguments().getString("id")!!
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bill_details, container, false).also {
            // The id fills the format argument of the bill_number string.
            it.findViewById<TextView>(R.id.text_code).text = getString(R.string.bill_number, id)
        }
}

/** A wait dialog for the profile; offline, it offers to ask for the profile again. */
class LoadingDialog(activity: android.app.Activity, private val viewModel: contractor.ui.viewModel.EditProfileViewModel) :
    android.app.ProgressDialog(activity, R.style.progressDialog) {
    init {
        setMessage(activity.getString(R.string.Waiting))
        // Pressing retry calls loadProfile, and, like any dialog button, also closes the dialog.
        setButton(BUTTON_POSITIVE, activity.getString(R.string.retry)) { _, _ -> viewModel.loadProfile() }
    }
}
