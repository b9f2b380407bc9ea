package contractor.widget

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import contractor.data.model.KeyValuePair
import contractor.hamgaman.R
import unnamed.SpinnerItemAdapter

/**
 * City variant. The list shown first and the list that is searched are passed separately, and
 * matching is by prefix.
 */
class SearchableSpinnerCity(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs), View.OnClickListener {

    private val allItems = ArrayList<KeyValuePair>()
    private val filteredItems = ArrayList<KeyValuePair>() // List displayed in RecyclerView, filtered based on search input
    private lateinit var dialog: Dialog
    private var selectedTitle: String = ""
    private val adapter: SpinnerItemAdapter

    private val itemClickListener = object : SpinnerItemAdapter.OnItemClickListener {
        override fun onItemClick(pair: KeyValuePair) {
            // Callers read the selected key from tag. The text only carries the value.
            tag = pair.key
            setTitle(pair.value)
            dialog.dismiss()
        }
    }

    init {
        this.setBackgroundResource(R.drawable.background_spinner)
        this.setOnClickListener(this)

        dialog = Dialog(context)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_searchable_spinner, null, false)
        dialog.setContentView(dialogView)

        val buttonDismiss: Button = dialogView.findViewById(R.id.button_dismiss)
        val recycler: RecyclerView = dialogView.findViewById(R.id.recycler)
        val editSearch: EditText = dialogView.findViewById(R.id.edit_search)

        adapter = SpinnerItemAdapter(itemClickListener)
        recycler.adapter = adapter

        // Add a TextWatcher to filter items based on user input
        editSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Only the query is rewritten, with each of two code points mapped to another.
                // Item values must already use the replacement forms to match.
                val query = s.toString().replace("\u06cc", "\u064a").replace("\u0643", "\u06a9")
                filterItems(query)
            }
        })

        buttonDismiss.setOnClickListener {
            dialog.dismiss()
        }

    }

    // Filters the items based on the search query and updates the adapter
    private fun filterItems(query: String) {
        // Clear previous filtered results
        filteredItems.clear()

        if (query.isBlank()) {
            // No query entered, show all items
            filteredItems.addAll(allItems)
        } else {
            // Filter items starting with the query
            for (item in allItems) {
                // The match is a case-sensitive prefix match: "ab" matches "abc" but not "cab".
                if (item.value.startsWith(query)) {
                    filteredItems.add(item)
                }
            }
        }

        // Update the RecyclerView with the filtered results
        adapter.setItems(filteredItems)
    }

    // Sets the data for the dropdown
    fun setItems(data: ArrayList<KeyValuePair>, dataOriginal: ArrayList<KeyValuePair>) {
        // data is only what appears first. Once text is typed, the results come from dataOriginal,
        // and clearing the box shows all of dataOriginal, not data. Both lists are appended to and
        // never cleared.
        allItems.addAll(dataOriginal)
        filteredItems.addAll(data)
        adapter.setItems(data)
    }

    override fun onClick(v: View?) {
        // Show the dialog if data is available
        if (allItems.isNotEmpty()) {
            dialog.show()
            dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    // Sets the title for the spinner
    fun setTitle(title: String) {
        selectedTitle = title
        text = title
    }
}
