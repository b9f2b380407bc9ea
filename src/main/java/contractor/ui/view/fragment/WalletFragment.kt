/*
 * Shows a wallet's balance and transactions. On view creation it reads phone and token from
 * AppPreferences, asks WalletViewModel to load the wallet, and observes the result to fill
 * TransactionAdapter and to switch between the list, empty and error layouts. Pull-to-refresh
 * repeats the load, and the button opens a WalletDialog. The binding exists only between
 * onCreateView and onDestroyView, and the observer is tied to viewLifecycleOwner, so results
 * arrive only while the view exists.
 */
package contractor.ui.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.viewModels
import contractor.data.model.WalletList
import contractor.data.remote.ApiResult
import contractor.ui.viewModel.AuthViewModel
import contractor.ui.viewModel.WalletViewModel
import unnamed.AppPreferences
import unnamed.FragmentWalletBinding
import unnamed.PriceFormatter
import unnamed.TransactionAdapter
import unnamed.WalletDialog

class WalletFragment : BaseFragment() {

    private val authViewModel: AuthViewModel by viewModels()
    private val walletViewModel: WalletViewModel by viewModels()
    private var binding: FragmentWalletBinding? = null

    // Only valid between onCreateView and onDestroyView
    private val b get() = binding!!

    /**
     * Missing preferences fall back to empty strings, so a load is still requested without stored
     * credentials.
     */
    private fun refreshWallet() {
        walletViewModel.loadWallet(
            AppPreferences.getInstance().getString("phone", ""),
            AppPreferences.getInstance().getString("token", "")
        )
        // The spinner is cleared as soon as the load is requested, not when the result arrives;
        // the observer below updates the list.
        b.swipeRefresh.isRefreshing = false
    }

    private fun showDialog(v: View) {
        WalletDialog(requireContext()).show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is inflated into binding here; reading b before this line throws.
        binding = FragmentWalletBinding.inflate(layoutInflater, container, false)
        return b.root
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the views so the fragment does not hold them after the view is gone; b throws
        // from here on.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = TransactionAdapter(requireContext())
        b.recyclerView.adapter = adapter

        b.swipeRefresh.setOnRefreshListener { refreshWallet() }

        walletViewModel.loadWallet(
            AppPreferences.getInstance().getString("phone", ""),
            AppPreferences.getInstance().getString("token", "")
        )
        b.button.setOnClickListener { v: View -> showDialog(v); }

        // Observing with viewLifecycleOwner stops delivery after onDestroyView, so the b reads
        // below never find a null binding.
        walletViewModel.getWallet().observe(viewLifecycleOwner) { result ->
            when (result) {

                is ApiResult.Success -> {
                    val list: WalletList = result.data!!
                    // A successful but empty list clears the adapter and shows the error layout,
                    // hiding both the list and the empty layout.
                    if (list.data.isEmpty()) {
                        adapter.setItems(emptyList())
                        b.errorLayout.visibility = View.VISIBLE
                        b.recyclerView.visibility = View.GONE
                        b.emptyLayout.visibility = View.GONE
                    } else {
                        adapter.setItems(list.data)
                        b.errorLayout.visibility = View.GONE
                        b.recyclerView.visibility = View.VISIBLE
                        b.emptyLayout.visibility = View.GONE
                        // Wallet and blocked amounts are updated only when present; if they are
                        // null, the previous text stays on screen.
                        if (list.wallet != null) {
                            b.walletText.text = PriceFormatter.format(list.wallet!!.toLong())
                        }
                        if (list.blocked != null) {
                            b.blockedText.text = PriceFormatter.format(list.blocked!!.toLong())

                        }
                        b.totalText.text = list.total
                    }
                }

                is ApiResult.Empty -> {
                    b.errorLayout.visibility = View.GONE
                    b.recyclerView.visibility = View.GONE
                    b.emptyLayout.visibility = View.VISIBLE
                }

                is ApiResult.NetworkError -> {
                    Toast.makeText(requireContext(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG)
                        .show()

                    b.errorLayout.visibility = View.VISIBLE
                    b.recyclerView.visibility = View.GONE
                    b.emptyLayout.visibility = View.GONE
                }

                is ApiResult.GenericError -> {
                    // For example, code 404 with message "Not Found" gives "#404: Not Found".
                    val msg = "#${result.code}: ${result.message}"
                    Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()

                    b.errorLayout.visibility = View.VISIBLE
                    b.recyclerView.visibility = View.GONE
                    b.emptyLayout.visibility = View.GONE
                }

                else -> {
                }
            }
        }
    }

}
