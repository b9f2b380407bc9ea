/*
 * Holds a growing list of compensation requests: addItems appends pages, clear empties the list,
 * and a tap reports the row's id. initialize must run before any other call, because items is
 * lateinit and getItemCount reads it.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import contractor.data.model.RedressDataResponse
import contractor.hamgaman.R

/** Compensation requests, page after page; a row opens its follow-ups. */
class RedressAdapter(private val listener: OnItemClickListener) : RecyclerView.Adapter<RedressAdapter.Holder>() {
    private lateinit var items: ArrayList<RedressDataResponse>

    interface OnItemClickListener {
        fun onItemClick(id: String)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val code: TextView = itemView.findViewById(R.id.text_code)
        val status: TextView = itemView.findViewById(R.id.text_status)
        val startCity: TextView = itemView.findViewById(R.id.text_start_city)
        val stopCity: TextView = itemView.findViewById(R.id.text_stop_city)
        val price: TextView = itemView.findViewById(R.id.text_freight)
    }

    /**
     * Replaces the list with a new empty one without sending a change notification.
     */
    fun initialize() {
        items = ArrayList()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Pages are appended without removing duplicates, so loading the same page twice shows its
     * rows twice.
     */
    fun addItems(page: ArrayList<RedressDataResponse>) {
        items.addAll(page)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_redress, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val redress = items[position]
        holder.code.text = redress.redressCode
        holder.status.text = redress.redressStatus
        holder.startCity.text = redress.cityName
        holder.stopCity.text = redress.targetCityName
        // A price that is not a whole number, such as "12.5" or empty text, shows as 0. "1500000"
        // shows as 1,500,000.
        holder.price.text = PriceFormatter.format(redress.price.toLongOrNull() ?: 0)
        holder.itemView.setOnClickListener { listener.onItemClick(redress.id) }
    }

    override fun getItemCount() = items.size
}
