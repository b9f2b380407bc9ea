/*
 * Shows a paged list of redress records in a RecyclerView, fetching pages through RedressViewModel
 * and opening DetailsRedressActivity when an item is tapped. onViewCreated requests page 1 with
 * the token and phone stored in AppPreferences, and a single observer of the view model's result
 * then switches between the list, error and empty layouts and fills the adapter. The loading flag
 * and page counter are shared by that observer, the scroll listener and onRefresh. A filled page
 * sets loading, and scrolling to the last item clears it, increments page and requests the next
 * page through loadPage.
 */
package unnamed

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import contractor.data.model.Profile
import contractor.data.model.RedressDataResponse
import contractor.data.remote.ApiResult
import contractor.hamgaman.R
import contractor.ui.view.activity.DetailsRedressActivity
import contractor.ui.view.fragment.BaseFragment
import contractor.ui.viewModel.AuthViewModel
import contractor.ui.viewModel.RedressViewModel

class RedressListFragment : BaseFragment() {
    private var _binding: RedressFragmentBinding? = null
    private val redressViewModel: RedressViewModel by viewModels()
    private val authViewModel: AuthViewModel by viewModels()
    /**
     * Assigned only inside loadPage's observer, so reading it before a non-null profile has
     * arrived throws.
     */
    private lateinit var user: Profile
    private lateinit var progressDialog: ProgressDialog
    /**
     * Snapshot of the layout manager's state, refreshed on each downward scroll and compared to
     * tell whether the end of the list is in view.
     */
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var firstVisibleItem = 0
    /**
     * True while another page may be requested. The scroll listener clears it before requesting,
     * so reaching the end asks for one page only until a non-empty result sets it again.
     */
    private var loading = false
    /**
     * Number of the most recent page requested, starting at 1. The result observer compares it
     * with 1 to choose between replacing and appending items.
     */
    private var page = 1
    /**
     * Readable from outside but assigned only in onViewCreated. The scroll listener dereferences
     * it with !!, so it must be set before any scrolling.
     */
    var layoutManager: LinearLayoutManager? = null
        private set
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * that window.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = RedressFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter is created again for each view in onViewCreated, so it is detached here
        // instead of being kept for a later view.
        binding.rvList.adapter = null
        _binding = null
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressDialog = ProgressDialog(requireContext(), R.style.progressDialog)
        progressDialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        progressDialog.isIndeterminate = true
        progressDialog.setCancelable(false)
        progressDialog.setMessage(getString(R.string.Waiting))
        layoutManager = LinearLayoutManager(context)
        binding.rvList.setLayoutManager(layoutManager)

        // A tap passes the record id to DetailsRedressActivity under the extra key "id".
        val adapter = RedressAdapter(object : RedressAdapter.OnItemClickListener {
            override fun onItemClick(id: String) {

                val intent = Intent(context, DetailsRedressActivity::class.java)
                intent.putExtra("id", id)
                startActivity(intent)
            }
        })

        // Resets to a fresh first page before the initial request. The adapter is emptied, the
        // list is scrolled to the top, and loading starts false so scrolling cannot request page 2
        // before page 1 arrives.
        adapter.initialize()
        page =1
        binding.rvList.adapter = adapter
        binding.rvList.scrollToPosition(0)
        page = 1
        adapter.clear()
        loading = false
        // Page 1 is requested with the stored token and phone. Later pages go through loadPage,
        // which takes them from authViewModel instead.
        redressViewModel.updateRedress(
            "YOUR_APP_ID",
            "YOUR_APP_SECRET",
            AppPreferences.getInstance().getString("token", "")!!,
            AppPreferences.getInstance().getString("phone", "")!!,
            page
        )


        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed. Every page
        // result, whether initial, scrolled or refreshed, arrives here.
        redressViewModel.getRedressResult().observe(viewLifecycleOwner){ result->
            when(result){
                is ApiResult.Loading -> {}
                is ApiResult.GenericError ->{
                    // Both error kinds show only the error layout. This one also reports the
                    // server code and message, for example code 404 with message "Not found" gives
                    // "#404: Not found".
                    Toast.makeText(requireContext(),"#${result.code}: ${result.message}",Toast.LENGTH_LONG).show()
                    binding.lError.visibility = View.VISIBLE
                    binding.rvList.visibility = View.GONE
                    binding.lEmpty.visibility = View.GONE
                }
                is ApiResult.NetworkError -> {
                    // A connection failure shows a fixed message with no code.
                    Toast.makeText(requireContext(),"خطا در ارتباط با سرور",Toast.LENGTH_LONG).show()
                    binding.lError.visibility = View.VISIBLE
                    binding.rvList.visibility = View.GONE
                    binding.lEmpty.visibility = View.GONE
                }
                is ApiResult.Success ->{
                    val response = result.data
                    // A successful result must carry a non-null data list, otherwise this line
                    // throws.
                    val items = response?.data!!
                    // An empty page leaves loading false, so further scrolling requests nothing
                    // more. On page 1 the list is cleared and the error layout is shown instead;
                    // on later pages the items already loaded stay visible.
                    if (items.isEmpty()) {
                        loading = false
                        binding.lEmpty.visibility = View.GONE
                        binding.rvList.visibility = View.VISIBLE
                        if (page == 1) {
                            adapter.clear()
                            binding.lError.visibility = View.VISIBLE
                            binding.rvList.visibility = View.GONE
                        }

                    } else {
                        // Page 1 replaces the list; later pages append. Each sets loading again so
                        // the next scroll to the end fetches another page.
                        if (page == 1) {
                            loading = true
                            adapter.clear()
                        }else{
                            loading = true
                        }
                        // The cast requires the response list to be an ArrayList at runtime. A
                        // page-1 result lands in the adapter that was just cleared above.
                        adapter.addItems(items as ArrayList<RedressDataResponse>)
                        binding.lError.visibility = View.GONE
                        binding.rvList.visibility = View.VISIBLE
                        binding.lEmpty.visibility = View.GONE
                    }

                }
                is ApiResult.Empty -> {
                    // Shows only the empty layout and leaves loading and page unchanged.
                    binding.lError.visibility = View.GONE
                    binding.rvList.visibility = View.GONE
                    binding.lEmpty.visibility = View.VISIBLE
                }
            }
        }

        binding.pullRefreshDriver.setOnRefreshListener {
            onRefresh()
        }

        binding.rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls are checked, so a layout pass with dy 0 and upward scrolls
                // never load more.
                if (dy > 0) { //check for scroll down
                    visibleItemCount = layoutManager!!.childCount
                    totalItemCount = layoutManager!!.getItemCount()
                    firstVisibleItem = layoutManager!!.findFirstVisibleItemPosition()
                    if (loading) {
                        // The last item is in view when the first visible position plus the
                        // visible count reaches the total. For example, with 20 items and 5
                        // visible from position 15, 15 + 5 = 20 triggers page 2.
                        if (visibleItemCount + firstVisibleItem >= totalItemCount) {
                            // Cleared before the request so further scroll events while the page
                            // is loading do not skip ahead.
                            loading = false
                            Log.v("...", "Last Item Wow !")
                            page++
                            loadPage(page)
                        }
                    }
                }
            }
        })

    }

    // Requests the given page with the credentials of the signed-in user
    private fun loadPage(pageNumber: Int) {
        // The request is sent only once authViewModel delivers a non-null profile, using its token
        // and mobile instead of preferences. The previous page's observer is replaced, so a later
        // profile change does not ask for old pages again.
        authViewModel.rawResult.removeObservers(viewLifecycleOwner)
        authViewModel.rawResult.observe(viewLifecycleOwner) { data ->
            if ( data!=null) {
                user = data
                redressViewModel.updateRedress(
                    "YOUR_APP_ID",
                    "YOUR_APP_SECRET",
                    user.token!!,
                    user.mobile!!,
                    pageNumber
                )
            }
        }
    }

    /**
     * Hides the refresh spinner at once instead of waiting for the result, then requests page 1
     * with the stored credentials. The adapter is not cleared here; the observer clears it when
     * the page-1 result has items.
     */
    private fun onRefresh() {
        binding.pullRefreshDriver.isRefreshing = false
        loading = true
        page = 1
        redressViewModel.updateRedress(
            "YOUR_APP_ID",
            "YOUR_APP_SECRET",
            AppPreferences.getInstance().getString("token", "")!!,
            AppPreferences.getInstance().getString("phone", "")!!,
            page
        )
    }
}
