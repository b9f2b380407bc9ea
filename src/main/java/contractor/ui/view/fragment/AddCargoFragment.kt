/*
 * Drives a cargo entry form: city, state and load-unit pickers filled from view models, plus a
 * submit button. City and state lists go into the spinners, and each spinner keeps an item's id in
 * its tag and its name in its text. Once the states arrive, text watchers on the city spinners
 * pick the matching state. Load units are shown only after the stored cargo rows have been read
 * from the local database into cargoList, which the load-unit callback reads. Submitting sends the
 * tags and texts to AdaptiveBillsViewModel, and its result LiveData shows a toast and restores the
 * button.
 */
package contractor.ui.view.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import contractor.data.model.Cargo
import contractor.data.model.KeyValuePair
import contractor.data.model.LoadUnit
import contractor.data.model.State
import contractor.hamgaman.R
import contractor.hamgaman.databinding.FragmentAddCargoBinding
import contractor.App
import contractor.data.remote.ApiResult
import contractor.ui.viewModel.AdaptiveBillsViewModel
import contractor.ui.viewModel.CityViewModel
import contractor.ui.viewModel.LoadUnitViewModel
import contractor.ui.viewModel.StatesViewModel
import kotlinx.coroutines.launch
import unnamed.AppPreferences
import kotlin.jvm.internal.Ref

class AddCargoFragment : BaseFragment(R.layout.fragment_add_cargo) {

    private var _binding: FragmentAddCargoBinding? = null
    /**
     * Valid only between onViewCreated and onDestroyView; reading it outside that window throws,
     * and every nested callback class goes through it.
     */
    private val binding get() = _binding!!

    private val viewModel: AdaptiveBillsViewModel by viewModels()
    private val loadUnitViewModel: LoadUnitViewModel by viewModels()
    /**
     * Scoped to the activity, so the state list is shared with other fragments of the same
     * activity.
     */
    private val sharedViewModel: StatesViewModel by activityViewModels()

    /**
     * Filled inside the coroutine in onViewCreated; LoadUnitListBuilder reads it, so it must be
     * set before that callback runs.
     */
    private lateinit var cargoList: ArrayList<Cargo>

    private val stateWatcher: (List<State>) -> Unit = CityListListener(this@AddCargoFragment);
    /**
     * The ObjectRef starts empty and is overwritten with the mapped load units on every emission.
     */
    private val packingWatcher: (List<LoadUnit>?) -> Unit = LoadUnitListBuilder(Ref.ObjectRef(), this@AddCargoFragment);

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentAddCargoBinding.bind(view)
        // Delegated locally, but viewModels() still scopes the instance to this fragment, so later
        // calls reuse the same view model.
        val cityViewModel: CityViewModel by viewModels()
        cityViewModel.cities.observe(viewLifecycleOwner) { cities ->
            val pairs = ArrayList(cities.map { KeyValuePair(it.cityXid.toString(), it.cityName, "", 0, false) })
            binding.spinnerStartCity.setItems(pairs, pairs)
            binding.spinnerStopCity.setItems(pairs, pairs)
        }
        sharedViewModel.states.observe(viewLifecycleOwner) { states ->
            val pairs = ArrayList(states.map { KeyValuePair(it.stateXid.toString(), it.stateName, "", 0, false) })
            binding.spinnerStartState.setData(pairs)
            binding.spinnerStopState.setData(pairs)
            // Runs on every states emission, so each emission adds another pair of city watchers.
            stateWatcher(states)
        }
        lifecycleScope.launch {
            cargoList = ArrayList((requireActivity().application as App).database.getCargoDao().getAll())
            // Observing only after the database read means packingWatcher never sees an
            // uninitialized cargoList.
            loadUnitViewModel.units.observe(viewLifecycleOwner, packingWatcher)
        }
        // Every result branch ends by reverting the button animation, so the button returns from
        // its loading state whether the call succeeds or fails.
        viewModel.successLiveData.observe(viewLifecycleOwner) { result ->
            when (result) {
                is ApiResult.Success -> {
                    Toast.makeText(requireContext(), "بار با موفقیت ثبت شد", Toast.LENGTH_LONG).show()
                    // The callback runs once the revert has finished and puts the normal
                    // background back.
                    binding.btnSubmit.revertAnimation(RestoreSubmitBackground(this))
                }
                is ApiResult.GenericError -> {
                    Toast.makeText(requireContext(), "#${result.code}: ${result.message}", Toast.LENGTH_LONG).show()
                    binding.btnSubmit.revertAnimation(RestoreSubmitBackground(this))
                }
                is ApiResult.NetworkError -> {
                    Toast.makeText(requireContext(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show()
                    binding.btnSubmit.revertAnimation(RestoreSubmitBackground(this))
                }
            }
        }
        binding.btnSubmit.setOnClickListener { submitCargo() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /** Sends the picked places and load unit; the form has no other fields, so the rest go empty. */
    private fun submitCargo() {
        // The button stays in its animated state until successLiveData emits a result.
        binding.btnSubmit.startAnimation()
        val prefs = AppPreferences.getInstance()
        // Numeric fields the form does not collect are sent as "0", while text fields go as empty
        // strings.
        val none = "0"
        viewModel.submitNewCargo(
            "API_USERNAME", "API_TOKEN", prefs.getString("phone", ""), prefs.getString("token", ""), "",
            binding.spinnerStartCity.tag?.toString().orEmpty(), binding.spinnerStartCity.text.toString(),
            binding.spinnerStopCity.tag?.toString().orEmpty(), binding.spinnerStopCity.text.toString(),
            binding.spinnerStartState.tag?.toString().orEmpty(), binding.spinnerStartState.text.toString(),
            binding.spinnerStopState.tag?.toString().orEmpty(), binding.spinnerStopState.text.toString(),
            "", "", "", "", "", "", binding.spinnerLoadUnit.tag?.toString().orEmpty(), binding.spinnerLoadUnit.text.toString(), "",
            none, none, none, none, none, none, none, none, none, none, none, none, none, none, none, none, none, none,
            none, none, none, none, none, prefs.getString("phone", ""), prefs.getString("name", ""), none, none
        )
    }

    /**
     * Converts each load unit into a KeyValuePair keyed by its xid as text, with unitName as the
     * label, and sets them as the load-unit spinner's items.
     */
    class LoadUnitListBuilder(private val keyValues: Ref.ObjectRef<List<KeyValuePair>?>, private val owner: AddCargoFragment) : (List<LoadUnit>?) -> Unit {
        public override fun invoke(list: List<LoadUnit>?) {
            // The non-null assertion means a null emission throws instead of clearing the spinner.
            val keypairs: List<LoadUnit> = list!!;
            val keyvalpairs: List<KeyValuePair> = keypairs.map { KeyValuePair(it.xid.toString(), it.unitName, "", 0, false) };
            keyValues.element = keyvalpairs;
            val cargoKeyPairs = ArrayList<KeyValuePair>();
            // With an empty cargoList, lastIndex is -1 and the loop is skipped.
            val lastIndex = owner.cargoList.size - 1
            if (lastIndex >= 0) {
                for (x in 0..lastIndex) {
                    cargoKeyPairs.add(KeyValuePair(owner.cargoList.get(x).requestNumber, owner.cargoList.get(x).packing, "", 0, false))
                }
            }
            val keyset: ArrayList<KeyValuePair> = ArrayList();
            // The spinner gets a fresh copy of the list from this emission's load units.
            keyset.addAll(keyValues.element as ArrayList<KeyValuePair>);

            owner.binding.spinnerLoadUnit.setItems(keyset, keyset);
        }
    }

    /**
     * A function object handed to revertAnimation, so the reset runs after the animation is
     * reversed rather than right away.
     */
    public class RestoreSubmitBackground(private val target: AddCargoFragment) : () -> Unit {
        public override fun invoke() {
            target.binding.btnSubmit.setBackgroundResource(R.drawable.btn_primary);
        }
    }

    /**
     * Receives the full state list and hands it to both city watchers, which search it on each
     * text change.
     */
    public class CityListListener(private val target: AddCargoFragment) : (List<State>) -> Unit {
        public override fun invoke(list: List<State>) {
            target.binding.spinnerStartCity.addTextChangedListener(StartCityWatcher(this.target, list))
            target.binding.spinnerStopCity.addTextChangedListener(StopCityWatcher(this.target, list))
        }
    }

    class StartCityWatcher(private val owner: AddCargoFragment, private val cities: List<State>) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        /**
         * Clears any error on the city spinner, then finds the first state whose id begins with
         * the same two characters as the picked city's tag. If the tag is "1203" and a state's id
         * is 12, both prefixes are "12", so that state becomes the start state. Both strings need
         * at least two characters for the comparison.
         */
        override fun afterTextChanged(s: Editable?) {
            owner.binding.spinnerStartCity.setError(null)
            for (city in cities) {
                // The state is the one whose id shares its first two digits with the city's tag
                if (city.stateXid.toString().subSequence(0, 2) == owner.binding.spinnerStartCity.tag?.toString().orEmpty().subSequence(0, 2)) {
                    owner.binding.spinnerStartState.setTitle(city.stateName)
                    // The state spinner's tag is set directly, so submitCargo sends this state id
                    // even if the user never opens that spinner.
                    owner.binding.spinnerStartState.setTag(city.stateXid)
                    owner.binding.txtStartState.text = "مبدا (${city.stateName})"
                    break
                }
            }
        }
    }

    class StopCityWatcher(private val owner: AddCargoFragment, private val cities: List<State>) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        /**
         * Mirrors StartCityWatcher for the destination fields: the two-character id prefix match
         * picks the first state, which becomes the stop state's title, tag and label.
         */
        override fun afterTextChanged(s: Editable?) {
            owner.binding.spinnerStopCity.setError(null)
            for (city in cities) {
                // The state is the one whose id shares its first two digits with the city's tag
                if (city.stateXid.toString().subSequence(0, 2) == owner.binding.spinnerStopCity.tag?.toString().orEmpty().subSequence(0, 2)) {
                    owner.binding.spinnerStopState.setTitle(city.stateName)
                    owner.binding.spinnerStopState.setTag(city.stateXid)
                    owner.binding.txtStopState.text = "مقصد (${city.stateName})"
                    // Stopping at the first match means that if several states share a prefix, the
                    // one earliest in the list wins.
                    break
                }
            }
        }
    }
}
