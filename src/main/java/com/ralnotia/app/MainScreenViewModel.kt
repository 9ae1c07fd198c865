/*
 * Runs the main channel-browsing screen as a single-threaded reducer. UI calls, observed
 * app-config, catalog, favorites and access snapshots, and the debounced search box all become
 * MainAction values on reducerActions; these go through reduce() in order. Catalog, favorites,
 * config, search and country changes rebuild the browse lists in recomputeBrowse, which keeps the
 * selection and search scope consistent. Startup and refresh work runs as launched jobs through
 * effectRunner: app config, then device access, then catalog. Each startup stage shows a blocking
 * overlay, and failures surface as one-shot effects. Selection indexes and both search strings are
 * mirrored into SavedStateHandle so they survive process death.
 */
package com.ralnotia.app

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first

/**
 * highlightColor is passed only to BrowseUiStateFactory.buildChannelRows, together with the
 * normalized applied query.
 */
class MainScreenViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val observeAppConfigUseCase: ObserveAppConfigUseCase,
    internal val refreshAppConfigUseCase: RefreshAppConfigUseCase,
    private val observeCatalogUseCase: ObserveCatalogUseCase,
    internal val refreshCatalogUseCase: RefreshCatalogUseCase,
    private val observeFavoritesUseCase: ObserveFavoritesUseCase,
    private val toggleFavoriteUseCase: ToggleFavoriteUseCase,
    private val pruneFavoritesUseCase: PruneFavoritesUseCase,
    private val syncFavoritesUseCase: SyncFavoritesUseCase,
    private val observeAccessStateUseCase: ObserveAccessStateUseCase,
    private val bootstrapAccessUseCase: BootstrapAccessUseCase,
    private val highlightColor: Int,
    private val performanceProfile: UiPerformanceProfile
) : ViewModel() {
    /**
     * Starts from the same saved-state values as reducerState, because both call initialState() at
     * construction. It is internal so the action collector can publish each reduced state here.
     */
    internal val mutableUiState = MutableStateFlow(
        initialState().toUiState()
    )
    val uiState: StateFlow<MainScreenUiState> = mutableUiState.asStateFlow()

    /**
     * With no replay, an effect emitted while nobody collects would be lost; emitEffect waits for
     * a subscriber before emitting. The 8 extra slots let emit return without waiting for slow
     * collectors until 8 effects are pending.
     */
    private val mutableEffects = MutableSharedFlow<MainScreenEffect>(extraBufferCapacity = 8)
    val effects: SharedFlow<MainScreenEffect> = mutableEffects.asSharedFlow()

    /**
     * limitedParallelism(1) lets at most one coroutine of reducerScope run at a time. Reducer
     * state is therefore never touched in parallel, though coroutines can still interleave at
     * suspension points.
     */
    private val reducerDispatcher = Dispatchers.Default.limitedParallelism(1)
    /**
     * SupervisorJob keeps one failed child, such as a collector or a refresh job, from cancelling
     * the other collectors in this scope.
     */
    internal val reducerScope = CoroutineScope(SupervisorJob() + reducerDispatcher)
    /**
     * Holds up to 64 pending actions before tryEmit in dispatch fails and the fallback suspending
     * emit is used.
     */
    private val reducerActions = MutableSharedFlow<MainAction>(extraBufferCapacity = 64)
    /**
     * Seeded from the saved draft, so after process death the restored draft goes through the
     * debounce pipeline in init and is applied once more.
     */
    internal val searchDraftFlow = MutableStateFlow(savedStateHandle.get<String>(STATE_CHANNEL_SEARCH_DRAFT).orEmpty())

    /**
     * Shared by recomputeBrowse and maybePruneFavorites. The two pass different includeFavorites
     * values: pruning ignores whether any favorite channel resolves, while recompute requires at
     * least one.
     */
    private val derivedDataCache = BrowseDerivedDataCache()
    private val scopedIndexCache = ChannelSearchIndexCache()
    internal val effectRunner = SubscriptionSerialRunner()

    /**
     * Checked by onScreenStarted so a second start while startup is still active does nothing.
     */
    private var startupJob: Job? = null
    /**
     * Each refresh entry point cancels the previous refresh job before replacing it, so only the
     * latest refresh keeps running.
     */
    private var refreshJob: Job? = null

    /**
     * The full reducer state, including searchScopeCode, selectedChannelKey and the raw snapshots.
     * The published MainScreenUiState carries only what toUiState copies out of it.
     */
    internal var reducerState = initialState()

    init {
        // MainActionCollector reduces, publishes and saves each action, and schedules a favorites
        // prune after every catalog, favorites or config update.
        reducerScope.launch {
            reducerActions.collect(MainActionCollector(this@MainScreenViewModel, reducerScope))
        }

        reducerScope.launch {
            observeCatalogUseCase().collect(CatalogSnapshotCollector(this@MainScreenViewModel))
        }

        reducerScope.launch {
            observeFavoritesUseCase().collect(FavoritesSnapshotCollector(this@MainScreenViewModel))
        }

        reducerScope.launch {
            observeAppConfigUseCase().collect(AppConfigSnapshotCollector(this@MainScreenViewModel))
        }

        reducerScope.launch {
            observeAccessStateUseCase().collect(SubscriptionStateCollector(this@MainScreenViewModel))
        }

        // Typing "a", "ab", "abc" within 160 ms of each other yields a single value "abc" after
        // 160 ms. A later value that equals the last one is dropped by distinctUntilChanged.
        // collectLatest cancels a handler that is still running when a newer query arrives.
        reducerScope.launch {
            searchDraftFlow
                .debounce(160L)
                .distinctUntilChanged()
                .collectLatest(SearchAppliedHandler(this@MainScreenViewModel))
        }
    }

    /**
     * Chooses between the full startup sequence and a forced refresh, depending on whether launch
     * is authorized and the splash is gone.
     */
    fun onScreenStarted() {
        if (startupJob?.isActive == true) return
        val currentUiState = mutableUiState.value
        // Before startup has completed (launchAuthorized false or splash still visible), a screen
        // start reruns startup instead of refreshing.
        if (!currentUiState.launchAuthorized || currentUiState.isSplashVisible) {
            startStartupSequence()
            return
        }

        refreshJob?.cancel()
        refreshJob = reducerScope.launch {
            effectRunner.run {
                SequentialEffect {
                    // Each refresh is wrapped in runCatching, so a failed config refresh does not
                    // stop the catalog refresh that follows.
                    runCatching { refreshAppConfigUseCase.awaitRefresh(true) }
                    runCatching { refreshCatalogUseCase.awaitRefresh(true) }
                }()
                SequentialEffect {
                    // Access bootstrap runs only when the app config flow holds a value; with no
                    // config yet, this step does nothing.
                    observeAppConfigUseCase().value?.let { runCatching { bootstrapAccessUseCase.awaitBootstrapAccess() } }
                }()
            }
        }
    }

    /**
     * Same chain as the refresh branch of onScreenStarted, but it passes false to both refresh
     * calls and is never redirected to startup.
     */
    fun onRefreshTick() {
        refreshJob?.cancel()
        refreshJob = reducerScope.launch {
            effectRunner.run {
                SequentialEffect {
                    runCatching { refreshAppConfigUseCase.awaitRefresh(false) }
                    runCatching { refreshCatalogUseCase.awaitRefresh(false) }
                }()
                SequentialEffect {
                    observeAppConfigUseCase().value?.let { runCatching { bootstrapAccessUseCase.awaitBootstrapAccess() } }
                }()
            }
        }
    }

    /**
     * An empty resources set is treated by ContentUpdateRefresh as a full refresh. An ADMIN entry
     * additionally re-bootstraps access.
     */
    fun onContentUpdated(resources: Set<String>) {
        refreshJob?.cancel()
        refreshJob = reducerScope.launch {
            effectRunner.run {
                // App config and catalog refresh through ContentUpdateRefresh, which also reads an
                // empty set as "everything changed".
                SequentialEffect(ContentUpdateRefresh(this@MainScreenViewModel, resources))()
                if (AppContentResource.ADMIN in resources) {
                    SequentialEffect {
                        observeAppConfigUseCase().value?.let { runCatching { bootstrapAccessUseCase.awaitBootstrapAccess() } }
                        // A full catalog load runs only when nothing has been loaded yet.
                        // Otherwise the existing catalog is kept.
                        observeCatalogUseCase().value.let { catalogSnapshot ->
                            if (!isCatalogReady(catalogSnapshot)) {
                                // awaitInitialized is used here, not awaitRefresh, so an already
                                // loaded catalog is left untouched by an ADMIN-only update.
                                runCatching { refreshCatalogUseCase.awaitInitialized() }
                            }
                        }
                    }()
                }
            }
        }
    }

    /**
     * Launched separately and not stored in refreshJob, so later refresh calls do not cancel it.
     */
    fun onAccessRefreshTick() {
        launchSequentialEffect { runCatching { bootstrapAccessUseCase.awaitBootstrapAccess() } }
    }

    /**
     * Reruns recomputeBrowse on unchanged state; used when derived text or formatting may change
     * without any snapshot changing.
     */
    fun forceRecompute() {
        dispatch(MainAction.ForceRecompute)
    }

    /**
     * Cancels both jobs first, then dispatches CancelBlockingOperation. The overlay is cleared
     * even if the cancelled job never reaches its own cancellation handling.
     */
    fun onCancelBlockingOperation() {
        startupJob?.cancel()
        refreshJob?.cancel()
        launchSequentialEffect {
            handleCancelledStartup()
        }
    }

    /**
     * ResetLaunchAuthorization brings the splash back and clears authorization before the stages
     * rerun. A screen start during the retry then finds startupJob active and returns.
     */
    fun onRetryStartup() {
        startupJob?.cancel()
        startupJob = reducerScope.launch {
            effectRunner.run {
                dispatchReducer(MainAction.ResetLaunchAuthorization)
                runStartupSequence()
            }
        }
    }

    /**
     * The reducer resets the channel index and key, so the new country's list starts at its first
     * row.
     */
    fun onCountrySelected(index: Int) {
        dispatch(MainAction.CountrySelected(index))
    }

    fun onChannelSelected(index: Int) {
        dispatch(MainAction.ChannelSelected(index))
    }

    /**
     * The draft is shown at once through SearchDraftChanged. Only the debounced value in
     * searchDraftFlow becomes the applied query.
     */
    fun onSearchDraftChanged(nextQuery: String) {
        searchDraftFlow.value = nextQuery
        dispatch(MainAction.SearchDraftChanged(nextQuery))
    }

    /**
     * Reads the published UI state, so right after onSearchDraftChanged it may still hold the
     * previous draft until the reducer has run.
     */
    val draftQuery: String
        get() = uiState.value.browse.searchDraft

    val appliedQuery: String
        get() = uiState.value.browse.appliedQuery

    /**
     * Each favorites mutation is followed by syncCurrentSnapshot inside the same launched block,
     * so the sync runs after the mutation returns.
     */
    fun toggleFavorite(identityKey: String) {
        launchSequentialEffect {
            toggleFavoriteUseCase.toggle(identityKey)
            syncFavoritesUseCase.syncCurrentSnapshot()
        }
    }

    fun addFavorite(identityKey: String) {
        launchSequentialEffect {
            toggleFavoriteUseCase.add(identityKey)
            syncFavoritesUseCase.syncCurrentSnapshot()
        }
    }

    fun removeFavorite(identityKey: String) {
        launchSequentialEffect {
            toggleFavoriteUseCase.remove(identityKey)
            syncFavoritesUseCase.syncCurrentSnapshot()
        }
    }

    /**
     * Cancelling reducerScope stops the snapshot collectors, the search pipeline and any startup
     * or refresh job.
     */
    override fun onCleared() {
        super.onCleared()
        reducerScope.cancel()
    }

    /**
     * Missing keys give index 0 and empty strings. A negative saved index, for example -3, is
     * raised to 0.
     */
    private fun initialState(): MainReducerState {
        val draft = savedStateHandle.get<String>(STATE_CHANNEL_SEARCH_DRAFT).orEmpty()
        val applied = savedStateHandle.get<String>(STATE_CHANNEL_SEARCH_QUERY).orEmpty()
        return MainReducerState(
            selectedCountryIndex = (savedStateHandle.get<Int>(STATE_SELECTED_COUNTRY_INDEX) ?: 0).coerceAtLeast(0),
            selectedChannelIndex = (savedStateHandle.get<Int>(STATE_SELECTED_CHANNEL_INDEX) ?: 0).coerceAtLeast(0),
            draftQuery = draft,
            appliedQuery = applied,
            browse = MainBrowseUiState.loading().copy(
                searchDraft = draft,
                appliedQuery = applied
            )
        )
    }

    /**
     * With no favorite keys there is nothing to prune, so catalog-derived data is not built at
     * all.
     */
    internal suspend fun maybePruneFavorites(state: MainReducerState) {
        if (state.favoritesSnapshot.favoriteKeys.isEmpty()) return

        val runtimeConfig = state.appConfigSnapshot?.readOnlyConfig()
        val strings = runtimeConfig?.strings
        val favoritesTitle = BrowseUiStateFactory.resolveText(strings, "favoritesTitle", "Ընտրված")
        val favoritesHidden = runtimeConfig?.features?.showFavorites == false
        val includeFavorites = !favoritesHidden

        val derived = derivedDataCache.getOrBuild(
            catalog = state.catalogSnapshot,
            includeFavorites = includeFavorites,
            favoritesTitle = favoritesTitle
        )

        // catalogReady lets the prune call tell a not-yet-loaded catalog, whose valid key set is
        // empty, apart from a loaded one.
        pruneFavoritesUseCase.prune(
            validKeys = derived.validTvKeys,
            catalogReady = isCatalogReady(state.catalogSnapshot)
        )
    }

    /**
     * mutableEffects has no replay, so an effect is held until the screen collects: startup runs
     * from onStart, before the screen's STARTED collection begins.
     */
    private suspend fun emitEffect(effect: MainScreenEffect) {
        // Suspends the caller, for example the startup job, until at least one collector of
        // effects exists.
        mutableEffects.subscriptionCount.first { it > 0 }
        mutableEffects.emit(effect)
    }

    /**
     * Suspending emit waits for buffer space instead of failing. Successive calls from one
     * coroutine therefore reach the reducer in call order.
     */
    internal suspend fun dispatchReducer(action: MainAction) {
        reducerActions.emit(action)
    }

    /**
     * Non-suspending path for UI callbacks. When the 64-slot buffer is full, the action is handed
     * to a launched coroutine that waits for room.
     */
    private fun dispatch(action: MainAction) {
        if (!reducerActions.tryEmit(action)) {
            reducerScope.launch { reducerActions.emit(action) }
        }
    }

    /**
     * Wraps a block in a new reducerScope coroutine that runs it through effectRunner. Callers do
     * not keep the Job, so such work can only be stopped by clearing the ViewModel.
     */
    private fun launchSequentialEffect(block: suspend () -> Unit) {
        reducerScope.launch {
            effectRunner.run { block() }
        }
    }

    /**
     * Writes to SavedStateHandle are made on the main dispatcher. Immediate skips a re-dispatch
     * when the caller is already there.
     */
    internal suspend fun persistSavedState(state: MainReducerState) {
        withContext(Dispatchers.Main.immediate) {
            setSavedStateIfChanged(STATE_SELECTED_COUNTRY_INDEX, state.selectedCountryIndex)
            setSavedStateIfChanged(STATE_SELECTED_CHANNEL_INDEX, state.selectedChannelIndex)
            setSavedStateIfChanged(STATE_CHANNEL_SEARCH_DRAFT, state.draftQuery)
            setSavedStateIfChanged(STATE_CHANNEL_SEARCH_QUERY, state.appliedQuery)
        }
    }

    /**
     * Skipping equal values avoids resetting the key on every reduced action, since most actions
     * leave these four fields unchanged.
     */
    private fun <T> setSavedStateIfChanged(key: String, value: T) {
        val current = savedStateHandle.get<T>(key)
        if (current != value) {
            savedStateHandle.set(key, value)
        }
    }

    /**
     * Cancellation and dismissal end the same way: the overlay is removed but launch authorization
     * and the splash stay as they were.
     */
    private suspend fun handleCancelledStartup() {
        dispatchReducer(MainAction.CancelBlockingOperation)
    }

    /**
     * The public entry point of the startup sequence. It runs in reducerScope, which onCleared
     * cancels, so it stops when the ViewModel is cleared.
     */
    fun startStartupSequence() {
        // The job is stored so onScreenStarted, onRetryStartup and onCancelBlockingOperation can
        // find and cancel it.
        startupJob = reducerScope.launch {
            effectRunner.run {
                runStartupSequence()
            }
        }
    }

    /**
     * Three stages in a fixed order: app config, access check, catalog. Each later stage needs the
     * earlier one to succeed, and any failure ends the sequence after clearing the overlay.
     */
    internal suspend fun runStartupSequence() {
        // The config overlay is shown only when no config value is held yet; with a value already
        // present, awaitInitialized runs without an overlay.
        if (observeAppConfigUseCase().value == null) {
            dispatchReducer(
                MainAction.ShowBlockingOperation(
                    stage = OperationStage.APP_CONFIG,
                    title = "Loading app configuration...",
                    message = "Fetching remote configuration..."
                )
            )
        }

        // ensureActive after a successful await makes a cancellation that arrives during the
        // await's return follow the cancel path.
        val appConfig = try {
            refreshAppConfigUseCase.awaitInitialized()
                .also { currentCoroutineContext().ensureActive() }
        } catch (cancelled: Exception) {
            if (cancelled is CancellationException) {
                handleCancelledStartup()
                return
            }
            dispatchReducer(MainAction.ClearBlockingOperation)
            // When collectors are slow and the 8-slot buffer is full, emit suspends.
            emitEffect(
                MainScreenEffect.ShowAppConfigUnavailableDialog(
                    cancelled.message ?: "Remote app config unavailable"
                )
            )
            return
        }
        // The config is reduced right away, so browse rows and strings from it appear before the
        // access check finishes.
        dispatchReducer(MainAction.AppConfigUpdated(appConfig))

        dispatchReducer(
            MainAction.ShowBlockingOperation(
                stage = OperationStage.AUTHORIZATION,
                title = "Authorizing device...",
                message = "Checking device access..."
            )
        )
        val subscriptionState = try {
            bootstrapAccessUseCase.awaitBootstrapAccess()
                .also { currentCoroutineContext().ensureActive() }
        } catch (cancelled: Exception) {
            if (cancelled is CancellationException) {
                handleCancelledStartup()
                return
            }
            dispatchReducer(MainAction.ClearBlockingOperation)
            emitEffect(
                MainScreenEffect.ShowBackendUnavailableDialog(
                    cancelled.message ?: "Backend unavailable"
                )
            )
            return
        }

        // An access state that is not allowed ends startup with the launch-blocked dialog;
        // launchAuthorized stays false and the splash remains.
        if (!subscriptionState.allowed) {
            dispatchReducer(MainAction.ClearBlockingOperation)
            emitEffect(MainScreenEffect.ShowLaunchBlockedDialog(subscriptionState))
            return
        }
        // Authorization is recorded before the catalog stage. A catalog failure after this point
        // leaves launchAuthorized true while the splash is still visible.
        dispatchReducer(MainAction.SetLaunchAuthorized(true))

        dispatchReducer(
            MainAction.ShowBlockingOperation(
                stage = OperationStage.CATALOG,
                title = "Loading channels...",
                message = "Initializing channel catalog..."
            )
        )
        // Only completion matters here; the catalog itself arrives through the observed catalog
        // flow.
        try {
            refreshCatalogUseCase.awaitInitialized().also { currentCoroutineContext().ensureActive() }
        } catch (cancelled: Exception) {
            if (cancelled is CancellationException) {
                handleCancelledStartup()
                return
            }
            dispatchReducer(MainAction.ClearBlockingOperation)
            emitEffect(
                MainScreenEffect.ShowBackendUnavailableDialog(
                    cancelled.message ?: "Channel catalog unavailable"
                )
            )
            return
        }

        // Ends the overlay, hides the splash and marks launch authorized in one step.
        dispatchReducer(MainAction.StartupCompleted)
    }

    /**
     * Each action maps to a new state built by copy. Only snapshot, search-applied, country and
     * ForceRecompute actions rebuild the browse lists.
     */
    internal suspend fun reduce(state: MainReducerState, action: MainAction): MainReducerState {
        return when (action) {
            is MainAction.CatalogUpdated -> recomputeBrowse(
                state.copy(catalogSnapshot = action.snapshot)
            )
            is MainAction.FavoritesUpdated -> recomputeBrowse(
                state.copy(favoritesSnapshot = action.snapshot)
            )
            is MainAction.AppConfigUpdated -> recomputeBrowse(
                state.copy(appConfigSnapshot = action.snapshot)
            )
            is MainAction.AccessStateUpdated -> {
                state.copy(
                    adminPostText = action.snapshot.postText,
                    adminPostUrl = action.snapshot.postUrl,
                    adminPostButtonLabel = action.snapshot.postButtonLabel
                )
            }
            is MainAction.SearchDraftChanged -> {
                state.copy(
                    draftQuery = action.query,
                    browse = state.browse.copy(searchDraft = action.query)
                )
            }
            is MainAction.SearchApplied -> {
                // An unchanged applied query returns the same state object, so no recompute runs.
                if (state.appliedQuery == action.query) {
                    state
                } else {
                    recomputeBrowse(
                        state.copy(appliedQuery = action.query)
                    )
                }
            }
            is MainAction.CountrySelected -> recomputeBrowse(
                state.copy(
                    selectedCountryIndex = action.index.coerceAtLeast(0),
                    selectedChannelIndex = 0,
                    selectedChannelKey = null
                )
            )
            is MainAction.ChannelSelected -> {
                // Clamps to the rows on screen without recomputing. Index 7 with 5 rows selects
                // index 4 and stores that row's identityKey; with no rows it selects 0 and a null
                // key.
                val safeIndex = if (state.browse.channels.isEmpty()) {
                    0
                } else {
                    action.index.coerceIn(0, state.browse.channels.lastIndex)
                }
                val selectedKey = state.browse.channels.getOrNull(safeIndex)?.identityKey
                state.copy(
                    selectedChannelIndex = safeIndex,
                    selectedChannelKey = selectedKey,
                    browse = state.browse.copy(selectedChannelIndex = safeIndex)
                )
            }
            is MainAction.ShowBlockingOperation -> state.copy(
                isLoading = true,
                loadingMessage = action.title,
                blockingOperation = CancellableOperationUiState(
                    visible = true,
                    title = action.title,
                    message = action.message,
                    stage = action.stage,
                    cancelEnabled = true,
                    cancelLabel = "Cancel",
                    requestId = state.nextOperationRequestId,
                    cancelAction = OperationCancelAction.DISMISS
                ),
                nextOperationRequestId = state.nextOperationRequestId + 1L
            )
            // Both actions produce the same state; they differ only in who dispatches them.
            MainAction.ClearBlockingOperation,
            MainAction.CancelBlockingOperation -> state.copy(
                isLoading = false,
                loadingMessage = null,
                blockingOperation = null
            )
            MainAction.StartupCompleted -> state.copy(
                isLoading = false,
                loadingMessage = null,
                blockingOperation = null,
                isSplashVisible = false,
                launchAuthorized = true
            )
            is MainAction.SetLaunchAuthorized -> state.copy(launchAuthorized = action.value)
            // Only the splash and authorization flags change; the loaded snapshots and browse
            // state are kept.
            MainAction.ResetLaunchAuthorization -> state.copy(
                launchAuthorized = false,
                isSplashVisible = true
            )
            MainAction.ForceRecompute -> recomputeBrowse(state)
        }
    }

    /**
     * Rebuilds the countries list, the selected country, the search scope, the filtered channel
     * rows and the selected channel from the reducer state. It returns a state whose browse field
     * mirrors the chosen selection and queries.
     */
    private suspend fun recomputeBrowse(state: MainReducerState): MainReducerState {
        val startNanos = System.nanoTime()
        // Checked at the start and after each heavy step, so a cancelled reducer coroutine stops
        // before publishing a half-built result.
        currentCoroutineContext().ensureActive()

        val runtimeConfig = state.appConfigSnapshot?.readOnlyConfig()
        val strings = runtimeConfig?.strings
        val favoritesHiddenByFeature = runtimeConfig?.features?.showFavorites == false

        val favoritesTitle = BrowseUiStateFactory.resolveText(strings, "favoritesTitle", "Ընտրված")
        val countryCountLabelFormat = BrowseUiStateFactory.resolveText(strings, "countryChannelCount", "%d ալիք")

        val favoriteChannels = BrowseUiStateFactory.buildFavoriteChannels(
            catalog = state.catalogSnapshot,
            favoritesSnapshot = state.favoritesSnapshot
        )
        // The favorites row is offered only when the feature is not switched off and at least one
        // favorite resolves to a catalog channel.
        val includeFavoritesDescriptor = !favoritesHiddenByFeature && favoriteChannels.isNotEmpty()

        val derived = derivedDataCache.getOrBuild(
            catalog = state.catalogSnapshot,
            includeFavorites = includeFavoritesDescriptor,
            favoritesTitle = favoritesTitle
        )
        currentCoroutineContext().ensureActive()

        val countryDescriptors = derived.countryDescriptors
        val favoriteKeys = favoriteKeysSet(state.favoritesSnapshot)

        // favoriteChannels.size supplies the count for the favorites row; other rows take their
        // counts from the cached base counts.
        val countryCounts = BrowseUiStateFactory.buildChannelCounts(
            countries = countryDescriptors,
            baseCounts = derived.baseCountryCounts,
            favoritesCount = favoriteChannels.size
        )
        val uiVersion = BrowseUiStateFactory.resolveUiVersion(state.appConfigSnapshot)

        val countries = BrowseUiStateFactory.buildCountryRows(
            descriptors = countryDescriptors,
            counts = countryCounts,
            channelCountFormat = countryCountLabelFormat,
            uiVersion = uiVersion
        )
        val countriesVersion = BrowseUiStateFactory.countryRowsVersion(countries)

        // With no countries, the selection and scope reset to 0 and "". Because the scope is "",
        // the next non-empty recompute takes its country as the scope and keeps the search.
        if (countryDescriptors.isEmpty()) {
            val emptyTitle = BrowseUiStateFactory.resolveText(strings, "channelsTitleEmpty", "Ալիքներ")
            val emptySubtitle = BrowseUiStateFactory.resolveText(strings, "channelsSubtitleEmpty", "Ընտրված բաժին չկա")
            val emptyText = BrowseUiStateFactory.resolveText(strings, "channelsEmptyText", "Ալիքներ չեն գտնվել")

            val updatedState = state.copy(
                selectedCountryIndex = 0,
                selectedChannelIndex = 0,
                selectedChannelKey = null,
                searchScopeCode = "",
                browse = MainBrowseUiState(
                    countries = countries,
                    countriesVersion = countriesVersion,
                    channels = emptyList(),
                    channelsVersion = 0L,
                    selectedCountryCode = "",
                    selectedCountryIndex = 0,
                    selectedChannelIndex = 0,
                    channelsTitle = emptyTitle,
                    channelsSubtitle = emptySubtitle,
                    emptyText = emptyText,
                    isEmpty = true,
                    searchState = ChannelSearchHelper.State.IDLE,
                    searchDraft = state.draftQuery,
                    appliedQuery = state.appliedQuery,
                    // Skeleton rows stay until a catalog has loaded; a loaded but empty catalog
                    // shows the empty text instead.
                    showLoading = false,
                    showSkeleton = !isCatalogReady(state.catalogSnapshot),
                    isInitialContentReady = isCatalogReady(state.catalogSnapshot)
                )
            )

            Log.d(
                TAG,
                "recomputeBrowse empty countries=0 channels=0 draftLen=${state.draftQuery.length} appliedLen=${state.appliedQuery.length} dtMs=${(System.nanoTime() - startNanos) / 1_000_000L}"
            )
            return updatedState
        }

        // A row added or removed above the selection (the favorites row comes and goes at the top)
        // keeps the shown country by its code, unless a new index was asked for.
        val shownCountryIndex = countryDescriptors.indexOfFirst { it.code == state.browse.selectedCountryCode }
        // Example: countries were [A, B] with B selected at index 1, and a favorites row appears,
        // giving [Fav, A, B]. B is found at 2, and state and browse both still say 1, so 2 is
        // kept. After CountrySelected(0), the state index 0 differs from the browse index 1, so 0
        // wins.
        val requestedCountryIndex = if (shownCountryIndex >= 0 && state.selectedCountryIndex == state.browse.selectedCountryIndex) {
            shownCountryIndex
        } else {
            state.selectedCountryIndex
        }
        // Out-of-range saved indexes are clamped, for example 9 with three countries becomes 2.
        var selectedCountryIndex = requestedCountryIndex.coerceIn(0, countryDescriptors.lastIndex)
        // An empty favorites section falls back to the first regular country.
        if (
            favoriteChannels.isEmpty() &&
            countryDescriptors[selectedCountryIndex].isFavorites &&
            countryDescriptors.size > 1
        ) {
            // The fallback applies only when another country exists. A list holding just the
            // favorites row keeps it selected.
            selectedCountryIndex = countryDescriptors.indexOfFirst { !it.isFavorites }.takeIf { it >= 0 }
                ?: selectedCountryIndex
        }

        val selectedCountry = countryDescriptors[selectedCountryIndex]
        var draftQuery = state.draftQuery
        var appliedQuery = state.appliedQuery
        var searchScopeCode = state.searchScopeCode

        // Switching to another country clears the search. No scope yet (a restored search) keeps
        // the query.
        if (!searchScopeCode.equals(selectedCountry.code, ignoreCase = true)) {
            if (searchScopeCode.isNotEmpty()) {
                appliedQuery = ""
                draftQuery = ""
            }
            searchScopeCode = selectedCountry.code
        }

        // The selected country's channels, or the favorites list for the favorites row, form the
        // scoped search index used for blank and too-short queries.
        val baseChannels = BrowseUiStateFactory.resolveChannelsForCountry(
            catalog = state.catalogSnapshot,
            countryCode = selectedCountry.code,
            favoriteChannels = favoriteChannels
        )
        // A blank query and a query shorter than the minimum both filter the scoped index; only
        // longer queries use the global index.
        val normalizedQuery = ChannelSearchHelper.normalizeQuery(appliedQuery)
        // Queries of at least two characters search all channels; otherwise only the selected country.
        val shorterThanMinimum = normalizedQuery.isNotBlank() && normalizedQuery.length < ChannelSearchHelper.MIN_QUERY_LENGTH
        val useGlobal = normalizedQuery.isNotBlank() && !shorterThanMinimum

        val searchResult = ChannelSearchHelper.filterIndexed(
            if (useGlobal) {
                derived.globalTvIndex
            } else {
                scopedIndexCache.getOrBuild(baseChannels)
            },
            appliedQuery
        )
        currentCoroutineContext().ensureActive()

        val channelRows = BrowseUiStateFactory.buildChannelRows(
            entries = searchResult.entries,
            favoriteKeys = favoriteKeys,
            normalizedQuery = searchResult.normalizedQuery,
            highlightColor = highlightColor,
            uiVersion = uiVersion
        )
        val channelsVersion = BrowseUiStateFactory.channelRowsVersion(channelRows)

        // Selection follows the channel's identityKey first, so a row that moves after filtering
        // or a catalog update stays selected. The stored index is used only when the key is
        // missing from the new rows.
        val selectedChannelIndexFromKey = state.selectedChannelKey?.let { selectedKey ->
            channelRows.indexOfFirst { it.identityKey == selectedKey }.takeIf { it >= 0 }
        }
        val selectedChannelIndex = if (channelRows.isEmpty()) {
            0
        } else {
            selectedChannelIndexFromKey
                ?: state.selectedChannelIndex.coerceIn(0, channelRows.lastIndex)
        }
        // The key is taken from the final row, so the next recompute can find the same channel
        // again.
        val selectedChannelKey = channelRows.getOrNull(selectedChannelIndex)?.identityKey

        val channelsTitle = if (selectedCountry.isFavorites) {
            "★  ${BrowseUiStateFactory.resolveText(strings, "favoritesTitle", "Ընտրված")}"
        } else {
            LabelLocalizer.formatCountryTitle(
                selectedCountry.flag,
                AppLanguageManager.getCurrentLanguageCode(),
                selectedCountry.code
            )
        }

        val favoritesHintRightArrow = BrowseUiStateFactory.resolveText(
            strings,
            "favoritesHintRightArrow",
            "→՝ ընտրվածներին ավելացնել/հանել"
        )
        val formatTemplate = BrowseUiStateFactory.resolveText(
            strings,
            "channelsCountFormat",
            "%d ալիք հասանելի է"
        )
        // Default-locale formatting fills the count into the configured template, for example 12
        // rows in a template with one %d.
        val subtitleCount = String.format(Locale.getDefault(), formatTemplate, channelRows.size)
        val channelsSubtitle = "$subtitleCount  •  $favoritesHintRightArrow"

        val channelsEmptyText = if (selectedCountry.isFavorites) {
            BrowseUiStateFactory.resolveText(
                strings,
                "favoritesEmptyHint",
                "OK-ը երկար սեղմեք ալիքի վրա՝ ընտրանի ավելացնելու համար"
            )
        } else {
            BrowseUiStateFactory.resolveText(strings, "channelsEmptyText", "Ալիքներ չեն գտնվել")
        }

        // The returned state and its browse copy carry the same selection and queries, which the
        // shown-country check in the next recompute relies on.
        val updatedState = state.copy(
            selectedCountryIndex = selectedCountryIndex,
            selectedChannelIndex = selectedChannelIndex,
            selectedChannelKey = selectedChannelKey,
            searchScopeCode = searchScopeCode,
            draftQuery = draftQuery,
            appliedQuery = appliedQuery,
            browse = MainBrowseUiState(
                countries = countries,
                countriesVersion = countriesVersion,
                channels = channelRows,
                channelsVersion = channelsVersion,
                selectedCountryCode = selectedCountry.code,
                selectedCountryIndex = selectedCountryIndex,
                selectedChannelIndex = selectedChannelIndex,
                channelsTitle = channelsTitle,
                channelsSubtitle = channelsSubtitle,
                emptyText = channelsEmptyText,
                isEmpty = channelRows.isEmpty(),
                searchState = searchResult.state,
                searchDraft = draftQuery,
                appliedQuery = appliedQuery,
                showLoading = false,
                showSkeleton = false,
                isInitialContentReady = true
            )
        )

        Log.d(
            TAG,
            "recomputeBrowse countries=${countries.size} channels=${channelRows.size} selectedCountry=${selectedCountry.code} selectedChannelIndex=$selectedChannelIndex appliedLen=${appliedQuery.length} dtMs=${(System.nanoTime() - startNanos) / 1_000_000L}"
        )

        return updatedState
    }

    /**
     * Any one of a nonzero hash, channels or countries marks the catalog as loaded; an empty
     * default snapshot fails all three.
     */
    private fun isCatalogReady(snapshot: ChannelCatalogSnapshot): Boolean =
        snapshot.catalogHash != 0L || snapshot.channels.isNotEmpty() || snapshot.countries.isNotEmpty()

    /**
     * LinkedHashSet keeps the snapshot's key order while giving set lookups for row building.
     */
    private fun favoriteKeysSet(snapshot: FavoritesSnapshot): Set<String> {
        if (snapshot.favoriteKeys.isEmpty()) return emptySet()
        return LinkedHashSet(snapshot.favoriteKeys)
    }

    /**
     * Every input to the reducer. Data snapshots, user selection, search, overlay control and
     * startup flags all pass through this one type.
     */
    internal sealed interface MainAction {
        data class CatalogUpdated(val snapshot: ChannelCatalogSnapshot) : MainAction
        data class FavoritesUpdated(val snapshot: FavoritesSnapshot) : MainAction
        data class AppConfigUpdated(val snapshot: AppConfigSnapshot?) : MainAction
        data class AccessStateUpdated(val snapshot: SubscriptionStateSnapshot) : MainAction
        data class CountrySelected(val index: Int) : MainAction
        data class ChannelSelected(val index: Int) : MainAction
        data class SearchDraftChanged(val query: String) : MainAction
        data class SearchApplied(val query: String) : MainAction
        data class ShowBlockingOperation(
            val stage: OperationStage,
            val title: String,
            val message: String?
        ) : MainAction
        data object ClearBlockingOperation : MainAction
        data object CancelBlockingOperation : MainAction
        data object StartupCompleted : MainAction
        data class SetLaunchAuthorized(val value: Boolean) : MainAction
        data object ResetLaunchAuthorization : MainAction
        data object ForceRecompute : MainAction
    }

    /**
     * Defaults describe the state before anything loads: loading with the config message, splash
     * visible, not authorized, and browse in its loading form.
     */
    internal data class MainReducerState(
        val selectedCountryIndex: Int = 0,
        val selectedChannelIndex: Int = 0,
        val selectedChannelKey: String? = null,
        val searchScopeCode: String = "",
        val draftQuery: String = "",
        val appliedQuery: String = "",
        val catalogSnapshot: ChannelCatalogSnapshot = ChannelCatalogSnapshot.empty(),
        val favoritesSnapshot: FavoritesSnapshot = FavoritesSnapshot.empty(),
        val appConfigSnapshot: AppConfigSnapshot? = null,
        val isLoading: Boolean = true,
        val loadingMessage: String? = "Loading app configuration...",
        val isSplashVisible: Boolean = true,
        val launchAuthorized: Boolean = false,
        val blockingOperation: CancellableOperationUiState? = null,
        val nextOperationRequestId: Long = 1L,
        val adminPostText: String = "",
        val adminPostUrl: String = "",
        val adminPostButtonLabel: String = "",
        val browse: MainBrowseUiState = MainBrowseUiState.loading()
    ) {
        /**
         * Copies only the fields the screen renders. Selection keys, search scope, queries and the
         * catalog and favorites snapshots stay internal.
         */
        fun toUiState(): MainScreenUiState {
            return MainScreenUiState(
                isLoading = isLoading,
                loadingMessage = loadingMessage,
                isSplashVisible = isSplashVisible,
                launchAuthorized = launchAuthorized,
                appConfigSnapshot = appConfigSnapshot,
                browse = browse,
                adminPostText = adminPostText,
                adminPostUrl = adminPostUrl,
                adminPostButtonLabel = adminPostButtonLabel,
                blockingOperation = blockingOperation
            )
        }
    }

    /**
     * The four state keys are read in initialState and written only through persistSavedState.
     */
    private companion object {
        const val STATE_SELECTED_COUNTRY_INDEX = "main.selectedCountryIndex"
        const val STATE_SELECTED_CHANNEL_INDEX = "main.selectedChannelIndex"
        const val STATE_CHANNEL_SEARCH_QUERY = "main.channelSearchQuery"
        const val STATE_CHANNEL_SEARCH_DRAFT = "main.channelSearchDraft"
        const val TAG = "RalnoTia.MainVm"
    }
}
