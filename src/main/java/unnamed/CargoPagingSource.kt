/*
 * Feeds bills to Paging 3 by page number, one ContractorApi.getBills call per load. Network and
 * HTTP failures become error results instead of exceptions.
 */
package unnamed

import androidx.paging.PagingSource
import androidx.paging.PagingState
import contractor.data.model.Bill
import retrofit2.HttpException
import java.io.IOException

/** Pages of bills from the server, starting at page 1; an empty page ends the list. */
class CargoPagingSource(
    private val api: ContractorApi,
    private val mobile: String,
    private val deviceToken: String
) : PagingSource<Int, Bill>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Bill> {
        val page = params.key ?: 1
        return try {
            val bills = api.getBills(mobile, deviceToken, page)
            // A page 3 with bills gives keys 2 and 4. An empty page 3 gives 2 and no next key,
            // which stops appending.
            LoadResult.Page(bills, if (page == 1) null else page - 1, if (bills.isEmpty()) null else page + 1)
        } catch (e: IOException) {
            LoadResult.Error(e)
        } catch (e: HttpException) {
            LoadResult.Error(e)
        }
    }

    /**
     * With no refresh key, a refresh reaches load with a null key and starts again from page 1.
     */
    override fun getRefreshKey(state: PagingState<Int, Bill>): Int? = null
}
