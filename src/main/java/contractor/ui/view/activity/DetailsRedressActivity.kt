/*
 * Shows redress follow-up rows for the id passed in the launching intent's "id" extra. On creation
 * and on each swipe-to-refresh, it asks the redress view model to submit a request with the token
 * and phone read from app preferences. A single observer on the view model's status LiveData
 * switches between the progress, empty and list views and feeds rows into the adapter. The page
 * and hasMore fields are shared between refreshData and that observer. Page starts at 1 and
 * refreshData sets it back to 1, so every success response shown here takes the first-page path.
 */
package contractor.ui.view.activity

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import contractor.data.model.GetRedressFollowUpForFreeGoodByDriverDatum
import contractor.data.remote.ApiResult
import contractor.ui.viewModel.AuthViewModel
import contractor.ui.viewModel.RedressViewModel
import unnamed.ActivityDetailsRedressBinding
import unnamed.AppPreferences
import unnamed.RedressDetailsAdapter

class DetailsRedressActivity : BaseActivity() {

    private lateinit var binding: ActivityDetailsRedressBinding
    private lateinit var layoutManager: LinearLayoutManager

    private val authViewModel by viewModels<AuthViewModel>()
    private val redressViewModel by viewModels<RedressViewModel>()


    private var page = 1
    private var hasMore = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDetailsRedressBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This local adapter is captured by the status observer below, which is the only place
        // rows are cleared or added.
        val redressDetailsAdapter = RedressDetailsAdapter()
        redressDetailsAdapter.initData()
        layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = redressDetailsAdapter


        // Without an "id" extra no request is sent here.
        intent.getStringExtra("id")?.let { submitId ->
            redressViewModel.submitRedress(
                "CLIENT_ID_PLACEHOLDER",
                "CLIENT_SECRET_PLACEHOLDER",
                AppPreferences.getInstance().getString("token", ""),
                AppPreferences.getInstance().getString("phone", ""),
                submitId
            )
        }

        binding.swipeRefreshLayout.setOnRefreshListener {
            refreshData()
        }


        // The observer is registered after the submit call, but LiveData hands the latest value to
        // an observer once the activity is started, so an early result is not lost.
        redressViewModel.getRedressStatus().observe(this) {
            when (it) {
                is ApiResult.Empty -> {
                    // Empty is shown as loading, with only the progress bar visible.
                    binding.emptyLayout.visibility = View.GONE
                    binding.recyclerView.visibility = View.GONE
                    binding.progressBar.visibility = View.VISIBLE
                }

                is ApiResult.GenericError -> {
                    Toast.makeText(this, "#${it.code}: ${it.message}", Toast.LENGTH_LONG).show()
                    binding.emptyLayout.visibility = View.VISIBLE
                    binding.recyclerView.visibility = View.GONE
                    binding.progressBar.visibility = View.GONE
                }

                is ApiResult.Idle -> {

                }

                is ApiResult.NetworkError -> {
                    Toast.makeText(
                        this,
                        "${it.code} message: ${it.message}",
                        Toast.LENGTH_LONG
                    ).show()
                    binding.emptyLayout.visibility = View.VISIBLE
                    binding.recyclerView.visibility = View.GONE
                    binding.progressBar.visibility = View.GONE
                }

                is ApiResult.Success -> {
                    // A null payload or null list throws here, so a Success result must carry a
                    // list, even an empty one.
                    it.data?.data!!.let { rows ->
                        if (rows.isEmpty()) {
                            hasMore = false
                            binding.progressBar.visibility = View.GONE
                            binding.recyclerView.visibility = View.VISIBLE
                            // On the first page an empty result clears old rows and shows the
                            // empty layout in place of the list. On later pages the list stays
                            // visible with its existing rows.
                            if (page == 1) {
                                redressDetailsAdapter.clearData()
                                binding.emptyLayout.visibility = View.VISIBLE
                                binding.recyclerView.visibility = View.GONE
                            }
                        } else {
                            // The first page replaces the adapter contents, while later pages
                            // append and mark hasMore true. For example, 5 rows on page 1 leave 5
                            // rows shown and hasMore false.
                            if (page == 1) {
                                hasMore = false
                                redressDetailsAdapter.clearData()
                            } else hasMore = true

                            // The cast needs the list to be an ArrayList at runtime, otherwise it
                            // throws ClassCastException.
                            redressDetailsAdapter.addData(rows as ArrayList<GetRedressFollowUpForFreeGoodByDriverDatum>)
                            binding.emptyLayout.visibility = View.GONE
                            binding.recyclerView.visibility = View.VISIBLE
                            binding.progressBar.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }


    private fun refreshData() {
        // The swipe spinner is hidden at once instead of when the response arrives.
        binding.swipeRefreshLayout.isRefreshing = false
        page = 1
        // This value lasts only until the next success response, which overwrites hasMore in the
        // observer.
        hasMore = true
        intent.getStringExtra("id")?.let { submitId ->
            redressViewModel.submitRedress(
                "CLIENT_ID_PLACEHOLDER",
                "CLIENT_SECRET_PLACEHOLDER",
                AppPreferences.getInstance().getString("token", ""),
                AppPreferences.getInstance().getString("phone", ""),
                submitId
            )
        }
    }
}
