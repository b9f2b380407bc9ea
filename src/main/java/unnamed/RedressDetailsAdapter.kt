/*
 * Shows a list of redress follow-up entries in a RecyclerView, one row per entry with submit time,
 * operator, description and price. initData must run before any other call, because the backing
 * list is lateinit and reading it first throws. Callers then append with addData or empty the list
 * with clearData, and each call redraws the whole list.
 */
package unnamed

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import contractor.data.model.GetRedressFollowUpForFreeGoodByDriverDatum
import contractor.hamgaman.R
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RedressDetailsAdapter : RecyclerView.Adapter<RedressDetailsAdapter.DetailsViewHolder>() {
    /**
     * Owned by the adapter; addData copies items in rather than keeping the caller's list.
     */
    private lateinit var data: ArrayList<GetRedressFollowUpForFreeGoodByDriverDatum>

    /**
     * Empties the list but keeps the same instance, so later addData calls append to it.
     */
    fun clearData() {
        data.clear()
        notifyDataSetChanged()
    }

    fun initData() {
        data = ArrayList()
    }

    @SuppressLint("SimpleDateFormat")
    override fun onBindViewHolder(holder: DetailsViewHolder, position: Int) {
        // Only ParseException is caught. On a parse failure dateView shows the time as sent, and
        // the other fields still bind.
        try {
            val dateStr = data[position].submitFullTime

            // The pattern expects a space between date and time, with a 24-hour clock, so a value
            // like "yyyy-MM-dd HH:mm:ss" parses and anything else throws ParseException.
            val originalFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault())
            val newDate: Date = originalFormat.parse(dateStr)!!
            // The parsed time in epoch milliseconds goes to TimeAgo, which produces the relative
            // text.
            holder.dateView.text = TimeAgo(newDate.time).format()
        }catch (e: ParseException){
            holder.dateView.text = data[position].submitFullTime
            e.printStackTrace()
        }

        holder.operatorView.text = data[position].operator
        holder.descriptionView.text = data[position].description
        // The elvis branch runs only when redressPrice is null. When it is set, a null result from
        // PriceFormatter gives an empty text rather than the fixed text.
        data[position].redressPrice?.toLong()?.let {
            holder.priceView.text = PriceFormatter.format(it)?:""
        }
            ?: let {
                holder.priceView.text = "در حال بررسی"
            }
    }

    inner class DetailsViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView){
        /**
         * Views are looked up once per holder and reused on every bind.
         */
        val dateView = itemView.findViewById<TextView>(R.id.txv_date)
        val operatorView = itemView.findViewById<TextView>(R.id.txv_name)
        val descriptionView = itemView.findViewById<TextView>(R.id.txv_desc)

        val priceView = itemView.findViewById<TextView>(R.id.txt_money)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailsViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_redress_details, parent, false)
        return DetailsViewHolder(view)
    }

    /**
     * Appends rather than replaces, and the parameter shadows the field, hence this.data.
     */
    fun addData(data: ArrayList<GetRedressFollowUpForFreeGoodByDriverDatum>) {
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
