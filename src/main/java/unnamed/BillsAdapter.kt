/*
 * Shows one row per company bill from a submitted list and reports row and button taps to its
 * Listener. ListAdapter diffs each new list against the old one in the background. It uses
 * freightID to match rows and equality to decide whether a row must be rebound.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import contractor.data.model.CompanyList
import contractor.hamgaman.R

/** The companies' bills for one cargo: a row opens the bid dialog, its button sends the freight request. */
class BillsAdapter(private val listener: Listener) : ListAdapter<CompanyList, BillsAdapter.Holder>(Same) {

    interface Listener {
        fun onBillClick(bill: CompanyList)
        fun onSubmitClick(bill: CompanyList)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val company: TextView = itemView.findViewById(R.id.text_company)
        val price: TextView = itemView.findViewById(R.id.text_freight)
        val submit: Button = itemView.findViewById(R.id.btn_submit)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_company_bill, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bill = getItem(position)
        holder.company.text = bill.companyName
        // price is text. "12000" is formatted as 12000, while blank or non-numeric text shows as
        // 0.
        holder.price.text = PriceFormatter.format(bill.price.toLongOrNull() ?: 0)
        holder.itemView.setOnClickListener { listener.onBillClick(bill) }
        holder.submit.setOnClickListener { listener.onSubmitClick(bill) }
    }

    private object Same : DiffUtil.ItemCallback<CompanyList>() {
        /**
         * Rows with equal freightIDs count as the same item, and so do two rows whose freightIDs
         * are both null.
         */
        override fun areItemsTheSame(old: CompanyList, new: CompanyList) = old.freightID == new.freightID
        /**
         * Data class equality compares all three fields.
         */
        override fun areContentsTheSame(old: CompanyList, new: CompanyList) = old == new
    }
}
