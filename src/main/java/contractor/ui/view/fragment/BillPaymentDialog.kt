/*
 * Builds a checkbox for each unpaid bill and shows the sum of the checked ones, updating it on
 * every toggle. BillsDialog only adds the Callback interface for dialogs that change bills.
 */
package contractor.ui.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import contractor.data.model.Bill
import contractor.hamgaman.R
import unnamed.PriceFormatter

/** The bills dialogs' base. */
open class BillsDialog : BaseDialogFragment() {
    /** Hears that the bills changed. */
    interface Callback {
        fun onChanged()
    }
}

/**
 * Lists the unpaid bills to pick for payment, the chosen one checked when preselect is set, with
 * their total. The payment gateway is not part of this app: paying reports that nothing was paid.
 */
class BillPaymentDialog(
    private val onDone: () -> Unit,
    private val bills: List<Bill>,
    private val selectedId: Int,
    private val preselect: Boolean
) : BillsDialog() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bill_payment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<LinearLayout>(R.id.bills)
        val total = view.findViewById<TextView>(R.id.total_text)
        // Paid bills are skipped. Each box is paired with its bill so the total can read both the
        // check state and the amount.
        val picked = bills.filter { !it.isPaid }.map { bill ->
            CheckBox(requireContext()).apply {
                text = "${bill.title} - ${PriceFormatter.format(bill.amount)}"
                // With preselect false, or with no unpaid bill whose id is selectedId, every box
                // starts unchecked.
                isChecked = preselect && bill.id == selectedId
                list.addView(this)
            } to bill
        }
        // Recomputes from all boxes each time. For example, bills of 100 and 250 both checked show
        // 350; unchecking the 250 shows 100; with none checked it shows 0.
        val showTotal = { total.text = PriceFormatter.format(picked.filter { it.first.isChecked }.sumOf { it.second.amount }) }
        picked.forEach { (box, _) -> box.setOnCheckedChangeListener { _, _ -> showTotal() } }
        // Shows the starting total before any box is touched.
        showTotal()
        view.findViewById<View>(R.id.submit_button).setOnClickListener {
            Toast.makeText(requireContext(), getString(R.string.payment_unavailable), Toast.LENGTH_LONG).show()
            // onDone runs after dismiss, whatever the boxes hold.
            dismiss()
            onDone()
        }
    }
}
