/*
 * Shows a text view that opens a full-screen dialog of checkable items with a search box, and
 * writes the checked items back into its own text and tag. setData fills allItems and
 * filteredItems and hands the filtered list to CheckboxItemAdapter. Typing in the search box
 * rebuilds filteredItems from allItems. The adapter reports the whole list through
 * itemCheckListener, which joins the checked values into the displayed text and their keys into
 * the tag. The dialog is built once in init and reused on every click.
 */
package contractor.widget

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import contractor.data.model.KeyValuePair
import contractor.hamgaman.R
import unnamed.CheckboxItemAdapter

class SearchableSpinnerCheckbox(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs), View.OnClickListener {

    /**
     * Master list from setData; filterItems always rebuilds from it, and onClick uses it to decide
     * whether the dialog opens.
     */
    private val allItems = ArrayList<KeyValuePair>()
    private val filteredItems = ArrayList<KeyValuePair>() // List displayed in RecyclerView, filtered based on search input
    private val dialog: Dialog
    private var selectedTitle: String = ""
    private val adapter: CheckboxItemAdapter
    /**
     * Last list the adapter reported; stays null until the first check change.
     */
    private var selectedItems: List<KeyValuePair>? = null

    private val itemCheckListener = object : CheckboxItemAdapter.OnCheckedListChangeListener {
        // Receives the adapter's full list, not just the checked entries. Example: A (key 1)
        // checked, B (key 2) unchecked, C (key 3) checked gives tag "1,3" and text "A,C". An empty
        // list leaves both text and tag as they were.
        override fun onCheckedListChange(keyValuePair: List<KeyValuePair>) {
            selectedItems = keyValuePair

            if (keyValuePair.isNotEmpty()) {
                var checkedKey: String = ""
                var checkedValue: String = ""

                keyValuePair.forEach {
                    // An item counts only when checked is true; the isEmpty tests put a comma
                    // before every joined entry except the first.
                    if (it.checked == true) {
                        checkedValue = checkedValue + if (checkedValue.isEmpty()) it.value else ",${it.value}"
                        checkedKey = checkedKey + if (checkedKey.isEmpty()) it.key else ",${it.key}"
                    }
                }

                if (checkedValue != "") {
                    tag = checkedKey
                    setTitle(checkedValue)
                } else {
                    // Nothing checked: a fixed placeholder title is shown and the tag is cleared,
                    // so the tag never keeps keys of unchecked items.
                    setTitle("\u0646\u0648\u0639 \u0628\u0627\u0631\u06af\u06cc\u0631")
                    tag = ""
                }
            }
        }
    }

    init {
        this.setBackgroundResource(R.drawable.background_spinner)
        this.setOnClickListener(this)

        dialog = Dialog(context)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_searchable_spinner_checkbox, null, false)
        dialog.setContentView(dialogView)

        val buttonDismiss: AppCompatButton = dialogView.findViewById(R.id.button_dismiss)
        val recycler: RecyclerView = dialogView.findViewById(R.id.recycler)
        val editSearch: EditText = dialogView.findViewById(R.id.edit_search)

        adapter = CheckboxItemAdapter(itemCheckListener)
        recycler.adapter = adapter

        // Add a TextWatcher to filter items based on user input
        editSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Two character substitutions are applied to the query only, not to item values,
                // before matching.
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
            // Filter items containing the query as a substring
            for (item in allItems) {
                // Case-sensitive substring match on the value; the key is not searched.
                if (item.value.contains(query)) {
                    filteredItems.add(item)
                }
            }
        }


        // Update the RecyclerView with the filtered results
        adapter.setItems(filteredItems)
    }

    override fun onClick(v: View?) {
        // Show the dialog if data is available
        if (allItems.isNotEmpty()) {
            dialog.show()
            dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    // Sets the data for the dropdown
    fun setData(data: ArrayList<KeyValuePair>) {
        // Appends rather than replaces, so a second call lists every item twice.
        allItems.addAll(data)
        filteredItems.addAll(data)
        adapter.setItems(filteredItems)
    }

    // Sets the title for the spinner
    fun setTitle(title: String) {
        selectedTitle = title
        text = title
    }
}
