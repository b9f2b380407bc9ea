/*
 * Supports a paged bills list. PagingDataAdapter shows bills as their pages arrive.
 * BillsLoadStateAdapter shows a spinner, or an error with retry, at an edge of the list.
 * toPresentationState turns the paging load states into a simple loading-or-shown flow. Taps on a
 * row, its pay icon and its title reach a BillsListener as the bill's id.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.paging.LoadStateAdapter
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import contractor.data.model.Bill
import contractor.hamgaman.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import java.io.Serializable

/** What the bills list is shown for. */
enum class CargoState : Serializable { LOAD }

/** Whether the list's loaded pages are on screen yet. */
enum class PresentationState { LOADING, PRESENTED }

/** PRESENTED once a refresh has finished, LOADING while one runs. */
fun Flow<CombinedLoadStates>.toPresentationState(): Flow<PresentationState> =
    map { if (it.refresh is LoadState.Loading) PresentationState.LOADING else PresentationState.PRESENTED }
        .distinctUntilChanged()

/** Hears taps on a bill row: the row, its pay icon, its title and its report. */
interface BillsListener {
    fun onItemClick(id: Int)
    fun iconItemClicked(id: Int)
    fun mainItemClicked(id: Int)
    fun onReportItemClicked(id: Int)
}

/** Bills to pay, page by page. */
class BillsPagingAdapter(private val listener: BillsListener) : PagingDataAdapter<Bill, BillsPagingAdapter.Holder>(Same) {

    /**
     * Looks up the row's views once, when the holder is created.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.text_title)
        val amount: TextView = itemView.findViewById(R.id.text_price)
        val date: TextView = itemView.findViewById(R.id.text_date)
        val pay: ImageView = itemView.findViewById(R.id.img_status)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_bill, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // getItem returns null for a placeholder whose page is still loading, and the row is then
        // left as it was last bound.
        val bill = getItem(position) ?: return
        holder.title.text = bill.title
        holder.amount.text = PriceFormatter.format(bill.amount)
        holder.date.text = bill.date
        holder.pay.setImageResource(if (bill.isPaid) R.drawable.icons8_payment_success_58 else R.drawable.payment_failed)
        // Listeners are set on every bind, so a recycled row always reports the id of the bill it
        // shows now.
        holder.itemView.setOnClickListener { listener.onItemClick(bill.id) }
        holder.pay.setOnClickListener { listener.iconItemClicked(bill.id) }
        holder.title.setOnClickListener { listener.mainItemClicked(bill.id) }
    }

    private object Same : DiffUtil.ItemCallback<Bill>() {
        /**
         * Rows match by id. A changed amount or paid flag counts as changed contents and rebinds
         * the row.
         */
        override fun areItemsTheSame(old: Bill, new: Bill) = old.id == new.id
        override fun areContentsTheSame(old: Bill, new: Bill) = old == new
    }
}

/** The progress bar of layout_progress. */
class LayoutProgressBinding(val root: View) {
    /**
     * Looks up progress_bar inside whatever view it is given.
     */
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
}

/** A list's header or footer: a spinner while a page loads, the error and a retry button when it fails. */
class BillsLoadStateAdapter(private val retry: () -> Unit) : LoadStateAdapter<BillsLoadStateAdapter.Holder>() {

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Reuses the progress-bar binding on the same row view.
         */
        val progress = LayoutProgressBinding(itemView)
        val message: TextView = itemView.findViewById(R.id.error_msg)
        val retry: Button = itemView.findViewById(R.id.retry_button)
    }

    override fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.layout_progress, parent, false))

    /**
     * Loading shows only the spinner, Error shows only the message and retry, and NotLoading hides
     * all three.
     */
    override fun onBindViewHolder(holder: Holder, loadState: LoadState) {
        holder.progress.progressBar.isVisible = loadState is LoadState.Loading
        holder.message.isVisible = loadState is LoadState.Error
        holder.retry.isVisible = loadState is LoadState.Error
        // Null clears the text when the state is not an error.
        holder.message.text = (loadState as? LoadState.Error)?.error?.message
        // Calls the retry lambda given at construction.
        holder.retry.setOnClickListener { retry() }
    }
}
