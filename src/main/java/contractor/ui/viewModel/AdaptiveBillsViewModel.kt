/*
 * Backs a contractor bills screen with a paged list of Bill items plus a set of one-shot
 * repository calls whose results land in LiveData fields. User actions go through actionHandler
 * into the actions shared flow. Search actions drive currentJob, which restarts the repository
 * pager for each new search, while search and scroll actions together build uiState. Every other
 * public method launches a coroutine in viewModelScope, collects one repository flow and writes
 * each emitted ApiResult to a LiveData, and several methods share the same LiveData.
 */
package contractor.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import contractor.data.remote.ApiResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import unnamed.HttpResponseResult
import contractor.dataModel.user.ProfileResponse
import contractor.dataModel.GetOfferInCargoForContractor
import contractor.dataModel.GetFinishedInCargoForContractor
import contractor.dataModel.GetAgreementInCargoForContractor
import contractor.data.model.CompanyList
import contractor.data.model.Bill
import unnamed.AppPreferences
import unnamed.CargoRepository

/**
 * Takes the repository used for every network call, and a SavedStateHandle that init reads once
 * for the starting search and scroll queries.
 */
class AdaptiveBillsViewModel(
    private val repository: CargoRepository,
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {

    private val citiesLiveData = MutableLiveData<ApiResult<*>>()
    private val _userLiveData = MutableLiveData<ApiResult<ProfileResponse>>()
    val userLiveData: LiveData<ApiResult<ProfileResponse>> = _userLiveData
    private val _searchLiveData = MutableLiveData<ApiResult<List<GetOfferInCargoForContractor>>>()
    val searchLiveData: LiveData<ApiResult<List<GetOfferInCargoForContractor>>> = _searchLiveData
    private val _billsLiveData = MutableLiveData<ApiResult<List<GetAgreementInCargoForContractor>>>()
    val billsLiveData: LiveData<ApiResult<List<GetAgreementInCargoForContractor>>> = _billsLiveData
    /**
     * _scrollLiveData is written by both fetchProfile and loadGoods, and the latest emission from
     * either one replaces the current value.
     */
    private val _scrollLiveData = MutableLiveData<ApiResult<List<GetFinishedInCargoForContractor>>>()
    val scrollLiveData: LiveData<ApiResult<List<GetFinishedInCargoForContractor>>> = _scrollLiveData
    private val _actionLiveData = MutableLiveData<ApiResult<List<CompanyList>>>()
    val actionLiveData: LiveData<ApiResult<List<CompanyList>>> = _actionLiveData
    private val detailsLiveData = MutableLiveData<ApiResult<*>>()
    /**
     * _loadingLiveData is written by both submitFreight and loadCities, so an observer sees
     * whichever call emitted last and cannot tell them apart from this field alone.
     */
    private val _loadingLiveData = MutableLiveData<ApiResult<HttpResponseResult>>()
    val loadingLiveData: LiveData<ApiResult<HttpResponseResult>> = _loadingLiveData
    private val _errorLiveData = MutableLiveData<ApiResult<HttpResponseResult>>()
    val errorLiveData: LiveData<ApiResult<HttpResponseResult>> = _errorLiveData
    private val _successLiveData = MutableLiveData<ApiResult<HttpResponseResult>>()
    val successLiveData: LiveData<ApiResult<HttpResponseResult>> = _successLiveData
    private val _resultLiveData = MutableLiveData<ApiResult<HttpResponseResult>>()
    /**
     * _goodsLiveData receives results from submitFreeGoodBid, cancelCargo and cancelBidding, and
     * it is the source exposed as goodsLiveData.
     */
    private val _goodsLiveData = MutableLiveData<ApiResult<HttpResponseResult>>()
    val goodsLiveData: LiveData<ApiResult<HttpResponseResult>> = _goodsLiveData
    val resultLiveData: LiveData<ApiResult<HttpResponseResult>> = _goodsLiveData

    // Stream of all user actions
    private val actions = MutableSharedFlow<Action>()

    /**
     * Starts as the search-driven chain built in init. loadBills reassigns it on every call, so
     * once that chain is first collected this property points at the most recent pager flow
     * instead.
     */
    var currentJob: Flow<PagingData<Bill>>
        private set

    val uiState: StateFlow<UiState>

    // Sends a user action into the actions stream
    val actionHandler: (Action) -> Unit


    init {
        // Get the initial queries from saved state, or use a default
        val initialSearchQuery = savedStateHandle.get<String>(LAST_SEARCH_QUERY) ?: "Android"
        val initialScrollQuery = savedStateHandle.get<String>(LAST_QUERY_SCROLLED) ?: "Android"

        // onStart sits after distinctUntilChanged, so the initial Search bypasses deduplication.
        // With an initial query of "Android", a later user Search("Android") still passes and
        // restarts the pager, while a second consecutive Search("Android") is dropped. The flow is
        // cold, so the currentJob chain and uiState each hold their own subscription to actions.
        val searchActions: Flow<Action.Search> = actions
            .filterIsInstance<Action.Search>()
            .distinctUntilChanged()
            .onStart {
                // Emit the initial search action from saved state
                emit(Action.Search(initialSearchQuery))
            }

        // shareIn keeps one upstream subscription while any collector is active and for 5000 ms
        // after the last one leaves, and it replays the last Scroll to new collectors. Because
        // onStart is applied after sharing, every new collector first gets the initial Scroll and
        // then the replayed one, if any.
        val scrollActions: Flow<Action.Scroll> = actions
            .filterIsInstance<Action.Scroll>()
            .distinctUntilChanged()
            .shareIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5000),
                replay = 1
            ).onStart {
                // Emit the initial scroll action from saved state
                emit(Action.Scroll(initialScrollQuery))
            }

        // The Search value itself is ignored. Each distinct search only restarts loading with the
        // phone and token read from AppPreferences at that moment, defaulting to empty strings,
        // and flatMapLatest cancels the previous pager when a new search arrives.
        currentJob = searchActions
            .flatMapLatest {
                loadBills(AppPreferences.getInstance().getString("phone",""),AppPreferences.getInstance().getString("token",""))
            }
            .cachedIn(viewModelScope)

        // combine emits only after both flows have emitted once, which their onStart calls
        // guarantee, and then rebuilds UiState on each new action. For example, a search of
        // "kotlin" with a last scroll of "Android" gives hasNotScrolledForCurrentSearch = true.
        // Readers see the default UiState() until the first combined value arrives.
        uiState = combine(searchActions, scrollActions, ::Pair)
            .map { (search, scroll) ->
                UiState(
                    query = search.query,
                    lastQueryScrolled = scroll.currentQuery,
                    hasNotScrolledForCurrentSearch = search.query != scroll.currentQuery
                )
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = UiState()
            )

        // actions has no replay or buffer, so an action emitted while nothing collects
        // searchActions or scrollActions is lost. Each call launches its own coroutine because
        // emit suspends until the current subscribers take the value.
        actionHandler = { action ->
            viewModelScope.launch {
                actions.emit(action)
            }
        }
    }

    /**
     * Sealed class to represent all possible user actions.
     */
    sealed class Action {
        /**
         * As data classes, two Search values with the same query are equal, and that equality is
         * what distinctUntilChanged in init compares.
         */
        data class Search(val query: String) : Action()
        data class Scroll(
            val currentQuery: String
        ) : Action()
    }

    /**
     * Data class representing the state of the UI.
     */
    data class UiState(
        val query: String = "Android",
        val lastQueryScrolled: String = DEFAULT_QUERY,
        val hasNotScrolledForCurrentSearch: Boolean = false
    )


    /**
     * mobile and deviceToken go to getCargoPager, and index is not used. cachedIn keeps loaded
     * pages in viewModelScope, so the paging data can be collected again without reloading while
     * the ViewModel lives.
     */
    fun loadBills(mobile: String = "", deviceToken: String = "", index: Int = 0): Flow<PagingData<Bill>> {
        currentJob = repository.getCargoPager(mobile, deviceToken).cachedIn(viewModelScope)
        return currentJob
    }


    /**
     * Every call starts a new collector, so two overlapping calls both write to _scrollLiveData
     * and the last emission wins. Setting value needs the main thread, which viewModelScope's main
     * dispatcher provides.
     */
    fun fetchProfile(mobile: String, deviceToken: String) {
        viewModelScope.launch {
            repository.getAccountInfo(mobile, deviceToken)
                .collect {
                    // The first page of finished cargo is published on scrollLiveData.
                    _scrollLiveData.value = it
                }
        }
    }

    /**
     * Each ApiResult emitted by getFreeGoodList replaces actionLiveData's value in emission order;
     * this method is its only writer.
     */
    fun fetchFreeGood(mobile: String, deviceToken: String, freegoodid: String) {
        viewModelScope.launch {
            repository.getFreeGoodList(mobile, deviceToken, freegoodid)
                .collect {
                    _actionLiveData.value = it
                }
        }
    }

    /**
     * Results from getCargoCount go to searchLiveData, which only this method writes.
     */
    fun fetchFreight(mobile: String, deviceToken: String, id: Int) {
        viewModelScope.launch {
            repository.getCargoCount(mobile, deviceToken, id)
                .collect {
                    _searchLiveData.value = it
                }
        }
    }

    /**
     * Arguments reach repository.editCargo by position, with loaderType, requestcount,
     * notificationfulltime, refrenceId and companyId in that order after goodid. A change to
     * either parameter list must keep those positions aligned.
     */
    fun editCargo(
        username: String,
        token: String,
        deviceToken: String,
        mobile: String,
        cityCode: String,
        cityName: String,
        targetCityCode: String,
        targetCityName: String,
        statecode: String,
        statename: String,
        targetstatecode: String,
        targetstatename: String,
        price: String,
        descriptionredress: String,
        goodid: String,
        requestcount: String,
        notificationfulltime: String,
        loaderType: String,
        companyId: String,
        refrenceId: String
    ) {
        viewModelScope.launch {
            repository.editCargo(
                username, token, deviceToken, mobile, cityCode, cityName, targetCityCode, targetCityName,
                statecode, statename, targetstatecode, targetstatename, price, descriptionredress, goodid,
                loaderType, requestcount, notificationfulltime, refrenceId, companyId
            ).collect {
                // Compensation requests are published on errorLiveData.
                _errorLiveData.value = it
            }
        }
    }

    /**
     * Works like submitFreight but also sends desc, and its result goes to goodsLiveData rather
     * than loadingLiveData.
     */
    fun submitFreeGoodBid(mobile: String, deviceToken: String, freegoodid: String, freightid: String, desc: String) {
        viewModelScope.launch {
            repository.requestFreeGoodWithDescription(mobile, deviceToken, freegoodid, freightid, desc)
                .collect {
                    _goodsLiveData.value = it
                }
        }
    }

    fun submitFreight(mobile: String, deviceToken: String, freegoodid: String, freightid: String) {
        viewModelScope.launch {
            repository.requestFreeGood(mobile, deviceToken, freegoodid, freightid)
                .collect {
                    _loadingLiveData.value = it
                }
        }
    }

    /**
     * Calls repository.submitCargo with cargoId and writes each result to _goodsLiveData, the same
     * target as cancelBidding.
     */
    fun cancelCargo(username: String, token: String, cargoId: String, mobile: String, deviceToken: String) {
        viewModelScope.launch {
            repository.submitCargo(username, token, cargoId, mobile, deviceToken)
                .collect {
                    _goodsLiveData.value = it
                }
        }
    }

    /**
     * Calls repository.confirmCargo with biddingid, so its results are indistinguishable on
     * goodsLiveData from those of cancelCargo.
     */
    fun cancelBidding(username: String, token: String, biddingid: String, mobile: String, deviceToken: String) {
        viewModelScope.launch {
            repository.confirmCargo(username, token, biddingid, mobile, deviceToken)
                .collect {
                    _goodsLiveData.value = it
                }
        }
    }

    /**
     * Calls updateDeviceStatus and reports on _loadingLiveData, which it shares with
     * submitFreight.
     */
    fun loadCities(mobile: String, deviceToken: String, id: Int) {
        viewModelScope.launch {
            repository.updateDeviceStatus(mobile, deviceToken, id)
                .collect {
                    _loadingLiveData.value = it
                }
        }
    }

    /**
     * Calls updateDriverStatus, and its results go to billsLiveData, of which it is the only
     * writer.
     */
    fun loadStates(mobile: String, deviceToken: String, id: Int) {
        viewModelScope.launch {
            repository.updateDriverStatus(mobile, deviceToken, id)
                .collect {
                    _billsLiveData.value = it
                }
        }
    }

    /**
     * Calls getCargoStatus and shares _scrollLiveData with fetchProfile, so the two calls
     * overwrite each other's results.
     */
    fun loadGoods(mobile: String, deviceToken: String, id: Int) {
        viewModelScope.launch {
            repository.getCargoStatus(mobile, deviceToken, id)
                .collect {
                    // Later pages of finished cargo are published on scrollLiveData.
                    _scrollLiveData.value = it
                }
        }
    }

    fun submitNewCargo(
        username: String, token: String, mobile: String, deviceToken: String, branchId: String,
        cityCode: String, cityName: String, targetCityCode: String, targetCityName: String,
        statecode: String, statename: String, targetstatecode: String, targetstatename: String,
        goodtype: String, carcount: String, gooddescription: String, goodwage: String,
        goodweight: String, loadingdate: String, packingid: String, packingname: String,
        shipmenttype: String, kamyoonet: String, khavar: String, nohsadoyazdah: String,
        tak: String, joft: String, tereily: String, foghesangin: String, yakhchaldar: String,
        compressi: String, vanet: String, motorsikletbar: String, kamarshekan: String,
        jambo: String, buzhi: String, savarikesh: String, kafi: String, kafikeshoee: String,
        baghaldar: String, tunker: String, bonker: String, otaghdar: String,
        mosaghaffelezi: String, mosaghafchadori: String, contractorMobile: String,
        contractorName: String, minimumShippingPrice: String, maximumShippingPrice: String
    ) {
        viewModelScope.launch {
            // goodwage is not forwarded to the repository
            repository.registerCargo(
                username, token, mobile, deviceToken, branchId, cityCode, cityName, targetCityCode,
                targetCityName, statecode, statename, targetstatecode, targetstatename, goodtype,
                carcount, gooddescription, goodweight, loadingdate, packingid, packingname,
                shipmenttype, kamyoonet, khavar, nohsadoyazdah, tak, joft, tereily, foghesangin,
                yakhchaldar, compressi, vanet ?: "0", motorsikletbar, kamarshekan, jambo, buzhi,
                savarikesh, kafi, kafikeshoee, baghaldar, tunker, bonker, otaghdar, mosaghaffelezi,
                mosaghafchadori, contractorMobile, contractorName, minimumShippingPrice, maximumShippingPrice
            ).collect {
                // successLiveData is written only here, so any value on it comes from a
                // registerCargo call.
                _successLiveData.value = it
            }
        }
    }

    companion object {
        // Saved state keys and the default query
        const val LAST_SEARCH_QUERY = "last_search_query"
        const val LAST_QUERY_SCROLLED = "last_query_scrolled"
        /**
         * Only UiState.lastQueryScrolled uses DEFAULT_QUERY, while UiState.query and the init
         * fallbacks repeat the same "Android" text as literals.
         */
        const val DEFAULT_QUERY = "Android"
    }
}
