/*
 * Shows a list of strings as a multiple-choice ListView in a fragment and, after every tap, passes
 * the callback every item checked at that moment, in list order; the weakness variant adds nothing
 * and behaves the same.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment

/** Hears the items picked so far. */
interface ResultCallback {
    fun onResult(result: List<String>)
}

/** A checkable list of a company's strengths; each change reports the whole selection. */
open class StrengthFragment(private val items: List<String>, private val callback: ResultCallback) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(requireContext()).apply {
            choiceMode = ListView.CHOICE_MODE_MULTIPLE
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_multiple_choice, items)
            // The listener ignores which row was tapped and rebuilds the selection from the
            // ListView's checked positions, so a tap that unchecks an item reports the list
            // without it.
            setOnItemClickListener { _, _, _, _ ->
                callback.onResult(items.filterIndexed { i, _ -> checkedItemPositions[i] })
            }
        }
}

/** The same list, of weaknesses. */
class WeaknessFragment(items: List<String>, callback: ResultCallback) : StrengthFragment(items, callback)
