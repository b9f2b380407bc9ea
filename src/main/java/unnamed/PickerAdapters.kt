/*
 * Provides three RecyclerView adapters over KeyValuePair rows: single choice, multiple choice with
 * checkboxes, and choice with icons. Each adapter copies the list it is given and redraws
 * everything on setItems. Choices are reported through each adapter's own listener rather than
 * held as a selection. Only the checkbox adapter keeps state across setItems calls, so filtering
 * the shown rows keeps earlier checks.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import contractor.data.model.KeyValuePair
import contractor.hamgaman.R

/** The rows of a searchable picker: a tap picks the item. */
class SpinnerItemAdapter(private val listener: OnItemClickListener) : RecyclerView.Adapter<SpinnerItemAdapter.Holder>() {
    private var items: List<KeyValuePair> = emptyList()

    interface OnItemClickListener {
        fun onItemClick(pair: KeyValuePair)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.text_item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_spinner, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val pair = items[position]
        holder.title.text = pair.value
        // Holders are reused, so the listener is set on every bind. It captures this row's pair,
        // so a recycled view reports the item it now shows.
        holder.itemView.setOnClickListener { listener.onItemClick(pair) }
    }

    override fun getItemCount() = items.size

    fun setItems(items: List<KeyValuePair>) {
        // Because the list is copied, later changes to the caller's list stay unseen until
        // setItems runs again.
        this.items = ArrayList(items)
        notifyDataSetChanged()
    }
}

/** The rows of the multi-select picker: each check reports every item with its checked state. */
class CheckboxItemAdapter(private val listener: OnCheckedListChangeListener) : RecyclerView.Adapter<CheckboxItemAdapter.Holder>() {
    private var items: List<KeyValuePair> = emptyList()
    /**
     * Keyed by KeyValuePair.key. The first pair stored for a key stays, and its checked flag is
     * what the listener reports.
     */
    private val all = LinkedHashMap<String, KeyValuePair>()

    interface OnCheckedListChangeListener {
        fun onCheckedListChange(keyValuePair: List<KeyValuePair>)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val check: CheckBox = itemView.findViewById(R.id.check_item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_spinner_checkbox, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val pair = items[position]
        // The old listener is removed before isChecked is set. Otherwise setting it would fire the
        // previous item's listener and overwrite that item's check.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.text = pair.value
        // A null checked counts as unchecked.
        holder.check.isChecked = pair.checked == true
        holder.check.setOnCheckedChangeListener { _, isChecked ->
            pair.checked = isChecked
            listener.onCheckedListChange(all.values.toList())
        }
    }

    override fun getItemCount() = items.size

    /** Shows these items; the checks of items shown before are kept. */
    fun setItems(items: List<KeyValuePair>) {
        // If a first call passes A and B and a later call passes only B, A stays in all and is
        // still reported with its last check.
        items.forEach { all.putIfAbsent(it.key, it) }
        this.items = ArrayList(items)
        notifyDataSetChanged()
    }
}

/** The rows of the vehicle picker, each with its icon. */
class IconItemAdapter(private val listener: OnIconSelectedListener) : RecyclerView.Adapter<IconItemAdapter.Holder>() {
    private var items: List<KeyValuePair> = emptyList()

    interface OnIconSelectedListener {
        fun onIconSelected(pair: KeyValuePair)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val title: TextView = itemView.findViewById(R.id.text_item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_spinner_icon, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val pair = items[position]
        holder.title.text = pair.value
        holder.icon.setImageResource(pair.iconRes)
        holder.itemView.setOnClickListener { listener.onIconSelected(pair) }
    }

    override fun getItemCount() = items.size

    fun setItems(items: List<KeyValuePair>) {
        this.items = ArrayList(items)
        notifyDataSetChanged()
    }
}
