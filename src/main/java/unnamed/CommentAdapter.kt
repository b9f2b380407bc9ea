/*
 * Shows comments in a RecyclerView by binding each comment's name, text, rate and date into one
 * inflated item_comment row. setItems replaces the whole list and redraws every row.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import contractor.data.model.Comment
import contractor.hamgaman.R

/** Comments on a company: who wrote it, the text, the stars and the date. */
class CommentAdapter(private val context: Context) : RecyclerView.Adapter<CommentAdapter.Holder>() {
    private var items: List<Comment> = emptyList()

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.txv_name)
        val text: TextView = itemView.findViewById(R.id.txv_desc)
        val rate: TextView = itemView.findViewById(R.id.txv_score)
        val date: TextView = itemView.findViewById(R.id.txv_date)
    }

    /**
     * Inflates with the context passed to the constructor. The parent is used only for layout
     * parameters, because RecyclerView adds the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val comment = items[position]
        holder.name.text = comment.name
        holder.text.text = comment.text
        holder.rate.text = comment.rate
        holder.date.text = comment.date
    }

    override fun getItemCount() = items.size

    fun setItems(items: List<Comment>) {
        // Keeps the caller's list itself, not a copy, so later changes to that list appear at the
        // next bind.
        this.items = items
        notifyDataSetChanged()
    }
}
