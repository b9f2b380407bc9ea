/*
 * Shows a text view that opens a full-screen dialog of icon items from IconItemAdapter. When the
 * user picks an item, it stores the item's key in the tag and its value as the text, then closes
 * the dialog. setData fills allItems and filteredItems and passes the list to the adapter. The
 * dialog's search box is hidden, so the dialog lists every item given to setData.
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
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import contractor.data.model.KeyValuePair
import contractor.hamgaman.R
import unnamed.IconItemAdapter

class SearchableSpinnerIconsVehicle(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs), View.OnClickListener {

    private val allItems = ArrayList<KeyValuePair>()
    private val filteredItems = ArrayList<KeyValuePair>()
    private lateinit var dialog: Dialog
    private var selectedTitle: String = ""
    private val adapter: IconItemAdapter

    private val itemClickListener = object : IconItemAdapter.OnIconSelectedListener {
        override fun onIconSelected(pair: KeyValuePair) {
            // The key goes to the view's tag for callers to read; the value becomes the visible
            // text.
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
        // Hidden search box: the watcher below stays attached, but the user has no field to type
        // into.
        editSearch.visibility = GONE

        adapter = IconItemAdapter(itemClickListener)
        recycler.adapter = adapter

        editSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val query = s.toString().replace("\u06cc", "\u064a").replace("\u0643", "\u06a9")
                filterItems(query)
            }
        })

        buttonDismiss.setOnClickListener {
            dialog.dismiss()
        }
    }

    private fun filterItems(query: String) {
        filteredItems.clear()

        if (query.isBlank()) {
            filteredItems.addAll(allItems)
        } else {
            for (item in allItems) {
                // Case-sensitive substring match on the value only.
                if (item.value.contains(query)) {
                    filteredItems.add(item)
                }
            }
        }

        adapter.setItems(filteredItems)
    }

    override fun onClick(v: View?) {
        // With no data the click does nothing; on each opening the window is sized to fill the
        // screen after show.
        if (allItems.isNotEmpty()) {
            dialog.show()
            dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    fun setData(data: ArrayList<KeyValuePair>) {
        // Adds to the existing items instead of replacing them, so a second call shows each item
        // twice.
        allItems.addAll(data)
        filteredItems.addAll(data)
        adapter.setItems(filteredItems)
    }

    fun setTitle(title: String) {
        selectedTitle = title
        text = title
    }
}
