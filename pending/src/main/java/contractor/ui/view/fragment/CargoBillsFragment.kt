package contractor.ui.view.fragment

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.paging.PagingDataAdapter
import contractor.ui.viewModel.AdaptiveBillsViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import unnamed.BillsLoadStateAdapter
import unnamed.LayoutProgressBinding
import unnamed.Prefs

class CargoBillsFragment : Fragment() {

    private val viewModel: AdaptiveBillsViewModel by viewModels()

    // Reloads the bills and starts again from the first page once the profile arrives
    private val reloadCallback = object : BillsDialog.Callback {
        override fun onChanged() {
            viewModel.loadBills(
                Prefs.getInstance().getString("phone", ""),
                Prefs.getInstance().getString("token", ""),
                page
            )
            resetList()
            binding.recycler.scrollToPosition(0)
            profileViewModel.profile.observe(viewLifecycleOwner) { _ ->
                page = 1
                viewModel.loadBills(
                    Prefs.getInstance().getString("phone", ""),
                    Prefs.getInstance().getString("token", ""),
                    1
                )
            }
        }
    }

    private fun <T : Any> bindBills(
        adapter: PagingDataAdapter<T, *>,
        progressBinding: LayoutProgressBinding,
        bills: Flow<PagingData<T>>,
        firstCondition: Flow<Boolean>,
        secondCondition: Flow<Boolean>
    ) {
        // Kept in a variable because its load state is set by hand below, while the footer keeps
        // the adapter's own append state.
        val header = BillsLoadStateAdapter { adapter.retry() }
        binding.recycler.adapter = adapter.withLoadStateHeaderAndFooter(
            header = header,
            footer = BillsLoadStateAdapter { adapter.retry() }
        )

        // Scroll back to the top only while both conditions hold
        val shouldScrollToTop = combine(firstCondition, secondCondition, Boolean::and)

        // These collectors stop with the view, not the fragment.
        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest drops a pending submission once a newer PagingData arrives.
            bills.collectLatest(adapter::submitData)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Equal load states are skipped, so updateBills runs only on a real change, and
            // snapshot items hold only loaded rows without placeholders.
            adapter.loadStateFlow.distinctUntilChanged().collect {
                updateBills(adapter.snapshot().items)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            shouldScrollToTop.collect { shouldScroll ->
                if (shouldScroll) {
                    binding.recycler.scrollToPosition(0)
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            adapter.loadStateFlow.collect { loadState ->
                // A remote refresh error is shown in the header only when there are items already
                header.loadState = loadState.mediator?.refresh
                    ?.takeIf { it is LoadState.Error && adapter.itemCount > 0 }
                    ?: loadState.prepend

                // The empty message waits for refresh to finish, so it stays hidden while loading.
                val isListEmpty = loadState.refresh is LoadState.NotLoading && adapter.itemCount == 0
                binding.layoutMessage.isVisible = isListEmpty
                // Shown once either the local source or the remote mediator has finished
                // refreshing.
                binding.recycler.isVisible = loadState.source.refresh is LoadState.NotLoading ||
                    loadState.mediator?.refresh is LoadState.NotLoading
                // With no mediator this stays false, so the bar never shows.
                progressBinding.progressBar.isVisible = loadState.mediator?.refresh is LoadState.Loading

                val errorState = loadState.source.append as? LoadState.Error
                    ?: loadState.source.prepend as? LoadState.Error
                    ?: loadState.append as? LoadState.Error
                    ?: loadState.prepend as? LoadState.Error
            }
        }
    }
}
