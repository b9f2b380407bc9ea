/*
 * Shows a list of Datum records in a RecyclerView, each row styled as a success or a failure
 * entry. setItems replaces the whole list and redraws it. onCreateViewHolder inflates a row and
 * keeps its views in a holder. onBindViewHolder then fills those views from the item at that
 * position, loading drawables through the context given at construction.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import contractor.data.model.Datum
import contractor.hamgaman.R

class TransactionAdapter(private val context: Context) : RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder>() {

    /**
     * Starts empty, so getItemCount returns 0 and nothing is bound until setItems is called.
     */
    private var items: List<Datum> = emptyList()

    /**
     * Looks up each row's views once at creation, so binding does not repeat findViewById calls
     * for every position it shows.
     */
    inner class TransactionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(com.google.firebase.R.id.title)
        val subtitleView: TextView = itemView.findViewById(R.id.subtitle)
        val priceView: TextView = itemView.findViewById(R.id.text_price)
        val statusView: TextView = itemView.findViewById(R.id.txt_status)
        val statusIcon: ImageView = itemView.findViewById(R.id.img_status)
        val mainLayout: ConstraintLayout = itemView.findViewById(R.id.main_layout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_transaction, parent, false)
        return TransactionViewHolder(view)
    }

    override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
        val item = items[position]
        val status: String
        // Only the exact string "1" counts as success; null or any other status, such as "0",
        // takes the failure branch with the red price and the failed icon.
        if (item.status == "1") {
            holder.mainLayout.background = ResourcesCompat.getDrawable(context.resources, R.drawable.bg_round_pay_item_success, null)
            holder.priceView.setTextColor(Color.GREEN)
            holder.statusIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icons8_payment_success_58))
            status = "موفق"
        } else {
            holder.mainLayout.background = ResourcesCompat.getDrawable(context.resources, R.drawable.bg_round_pay_item_failed, null)
            holder.statusIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.payment_failed))
            holder.priceView.setTextColor(Color.RED)
            status = "ناموفق"
        }
        holder.titleView.text = item.description
        holder.subtitleView.text = item.date
        holder.statusView.text = status
        // A null creditor shows a fixed zero placeholder; otherwise the amount is converted to a
        // Long and formatted by PriceFormatter.
        holder.priceView.text = if (item.creditor != null) {
            PriceFormatter.format(item.creditor!!.toLong())
        } else {
            "- 0 "
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Keeps the given list itself rather than a copy, and notifyDataSetChanged rebinds every
     * visible row, since no per-item changes are worked out.
     */
    fun setItems(data: List<Datum>) {
        items = data
        notifyDataSetChanged()
    }
}
