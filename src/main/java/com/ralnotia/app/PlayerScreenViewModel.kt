/*
 * Drives a player screen that pairs live playback with a browser of sections and channels, keeping
 * one PlayerReducerState as the source of truth. UI calls become PlayerAction values pushed into a
 * shared flow. Init starts collectors for that flow and for the catalog, favorites, config and
 * access streams, all on a scope whose dispatcher runs one coroutine at a time. reduce folds each
 * action into a new state and calls recomputeBrowse whenever sections, channels, search or
 * selection must be rebuilt. Longer work such as startup, entry-ad completion, access refresh and
 * content updates runs inside effectRunner. Browser position, queries and overlay settings are
 * read from SavedStateHandle in initialState and written back by persistSavedState.
 */
package com.ralnotia.app

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import java.util.concurrent.CancellationException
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

/**
 * Takes a SavedStateHandle for restoring browse position, use cases that supply and change config,
 * catalog, favorites and access data, and highlightColor, which recomputeBrowse passes into each
 * channel row build.
 */
class PlayerScreenViewModel(
    private val savedStateHandle: SavedStateHandle,
    internal val observeAppConfigUseCase: ObserveAppConfigUseCase,
    internal val refreshAppConfigUseCase: RefreshAppConfigUseCase,
    private val observeCatalogUseCase: ObserveCatalogUseCase,
    internal val refreshCatalogUseCase: RefreshCatalogUseCase,
    private val observeFavoritesUseCase: ObserveFavoritesUseCase,
    private val toggleFavoriteUseCase: ToggleFavoriteUseCase,
    private val pruneFavoritesUseCase: PruneFavoritesUseCase,
    private val syncFavoritesUseCase: SyncFavoritesUseCase,
    private val observeAccessStateUseCase: ObserveAccessStateUseCase,
    private val bootstrapAccessUseCase: BootstrapAccessUseCase,
    private val pollAccessStateUseCase: PollAccessStateUseCase,
    internal val requestPaymentIntentUseCase: RequestPaymentIntentUseCase,
    private val highlightColor: Int,
    private val performanceProfile: UiPerformanceProfile
) : ViewModel() {
    /**
     * Seeded from the restored reducer state, so the first collector sees saved queries and
     * overlay settings before any snapshot arrives. reducerState holds the full state, and
     * toUiState projects it to the fields the screen reads.
     */
    internal val _uiState = MutableStateFlow(initialState().toUiState())
    val uiState: StateFlow<PlayerScreenUiState> = _uiState.asStateFlow()

    /**
     * One-off screen commands such as ExitScreen and ShowSubscriptionManager. There is no replay,
     * so an effect emitted while nothing collects is dropped. The 8 extra slots let emit return
     * without waiting while a slow collector catches up.
     */
    internal val _effects = MutableSharedFlow<PlayerScreenEffect>(extraBufferCapacity = 8)
    val effects: SharedFlow<PlayerScreenEffect> = _effects.asSharedFlow()

    /**
     * limitedParallelism(1) lets only one coroutine of reducerScope run at a time, so code inside
     * the scope never touches reducerState from two threads at once. Coroutines can still
     * interleave at suspension points.
     */
    private val reducerDispatcher = Dispatchers.Default.limitedParallelism(1)
    /**
     * SupervisorJob keeps one failed child from cancelling the collectors started in init and the
     * other launched effects.
     */
    internal val reducerScope = CoroutineScope(SupervisorJob() + reducerDispatcher)
    /**
     * Queue of actions for the reducer collector started in init. The 64 buffered slots let
     * dispatch use tryEmit without suspending; dispatch explains what happens when they are full.
     */
    private val reducerActions = MutableSharedFlow<PlayerAction>(extraBufferCapacity = 64)
    /**
     * Holds the live search text, restored from saved state. The debounced collector in init turns
     * it into applied searches, while SearchDraftChanged updates the reducer's copy right away.
     */
    internal val searchDraftFlow = MutableStateFlow(savedStateHandle.get<String>(STATE_BROWSER_SEARCH_DRAFT).orEmpty())
    /** A browsed section restored from saved state is kept when the first sections arrive. */
    private val browserCountryRestored = savedStateHandle.contains(STATE_BROWSER_COUNTRY_INDEX)
    /**
     * derivedDataCache supplies section descriptors, counts, valid keys and the global search
     * index to both recomputeBrowse and maybePruneFavorites. scopedIndexCache builds the search
     * index for the browsed section's channels.
     */
    private val derivedDataCache = BrowseDerivedDataCache()
    private val scopedIndexCache = ChannelSearchIndexCache()
    internal val effectRunner = SubscriptionSerialRunner()

    /**
     * Jobs of the cancellable flows, kept so that a new start, a cancel or a retry can stop the
     * one in flight. Each launch overwrites the previous reference.
     */
    private var startupJob: Job? = null
    private var accessRefreshJob: Job? = null
    private var catalogInitJob: Job? = null
    internal var playbackPrepareJob: Job? = null
    /**
     * Latest reducer output. Public methods read it from the caller's thread to guard and choose
     * actions, so a value read there can lag actions that are still queued.
     */
    internal var reducerState: PlayerReducerState = initialState()

    /**
     * Each stream gets its own child coroutine, so one stream waiting at a suspension point does
     * not hold up the others. All of them end when onCleared cancels the scope.
     */
    init {
        reducerScope.launch {
            reducerActions.collect(ReducerActionCollector(this@PlayerScreenViewModel, reducerScope))
        }

        reducerScope.launch {
            observeCatalogUseCase().collect(PlayerCatalogSnapshotCollector(this@PlayerScreenViewModel))
        }

        reducerScope.launch {
            observeFavoritesUseCase().collect(PlayerFavoritesSnapshotCollector(this@PlayerScreenViewModel))
        }

        reducerScope.launch {
            observeAppConfigUseCase().collect(PlayerAppConfigSnapshotCollector(this@PlayerScreenViewModel))
        }

        reducerScope.launch {
            observeAccessStateUseCase().collect(SubscriptionStateSnapshotCollector(this@PlayerScreenViewModel))
        }

        reducerScope.launch {
            val searchApplied = SearchAppliedDispatcher(this@PlayerScreenViewModel)
            // Waits for 160 ms of quiet before applying the draft and skips a repeat of the last
            // applied text. collectLatest cancels an apply that is still running when a newer
            // query arrives. Example: typing a, ab and abc within 160 ms applies only abc.
            searchDraftFlow
                .debounce(160L)
                .distinctUntilChanged()
                .collectLatest { query ->
                    searchApplied(query)
                }
        }
    }

    /**
     * Each call publishes the context. A first start runs the full startup; a later call only
     * refreshes data and recomputes, as startStartup decides.
     */
    fun onScreenStarted(playbackContext: PlayerPlaybackContext) {
        startStartup(playbackContext = playbackContext, forceReload = false)
    }

    /**
     * Acts only while a started startup is waiting for the ad, so a late or repeated call after
     * the ad was handled does nothing.
     */
    fun onPlayerEntryAdFinished() {
        val state = reducerState
        if (!state.started || !state.awaitingAd) {
            return
        }
        dispatch(PlayerAction.SetAwaitingAd(false))
        catalogInitJob?.cancel()
        // Replaces any earlier catalog init. EntryAdFinishedBlock loads the catalog and then
        // prepares playback, which ends in ReadyForPlayback; favorites are pruned against the
        // loaded catalog, which may still be queued for the reducer.
        catalogInitJob = reducerScope.launch {
            effectRunner.run {
                EntryAdFinishedBlock(this@PlayerScreenViewModel).run()
                maybePruneFavorites(reducerState.copy(catalogSnapshot = observeCatalogUseCase().value))
            }
        }
    }

    fun onPlaybackContextChanged(playbackContext: PlayerPlaybackContext) {
        dispatch(PlayerAction.PlaybackContextChanged(playbackContext))
    }

    /**
     * Ignored before startup has begun. PlaybackReady is dispatched only while some startup step
     * is still open: the ad is pending, playback is not yet marked ready, or a blocking operation
     * is shown. When all are settled, nothing is sent.
     */
    fun onPlaybackStarted() {
        val state = reducerState
        if (!state.started) {
            return
        }
        if (state.awaitingAd || !state.readyForPlayback || state.blockingOperation != null) {
            dispatch(PlayerAction.PlaybackReady)
        }
    }

    fun onCountrySelected(index: Int) {
        dispatch(PlayerAction.CountrySelected(index))
    }

    fun onChannelSelected(index: Int) {
        dispatch(PlayerAction.ChannelSelected(index))
    }

    /**
     * The flow feeds the debounced search apply, and the action updates the reducer's draft at
     * once. Both carry the same text.
     */
    fun onSearchDraftChanged(nextQuery: String) {
        searchDraftFlow.value = nextQuery
        dispatch(PlayerAction.SearchDraftChanged(nextQuery))
    }

    fun onOverlayChromeChanged(
        compactOverlay: Boolean,
        browserCountriesFocused: Boolean,
        overlayStep: BrowseStep,
        densityMode: BrowseDensityMode
    ) {
        dispatch(
            PlayerAction.OverlayChromeChanged(
                compactOverlay = compactOverlay,
                browserCountriesFocused = browserCountriesFocused,
                overlayStep = overlayStep,
                densityMode = densityMode
            )
        )
    }

    /**
     * Both getters read the published UI state, so they can trail the latest onSearchDraftChanged
     * until the reducer has processed it.
     */
    fun getDraftQuery(): String = _uiState.value.browse.searchDraft

    fun getAppliedQuery(): String = _uiState.value.browse.appliedQuery

    /**
     * The sync call runs only after the change call has returned, both inside one sequential
     * effect. addFavorite and removeFavorite use the same pair.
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
     * A given context is dispatched first so the recompute sees it. Without one, the context the
     * reducer holds when the check runs is used and nothing is dispatched.
     */
    fun refreshAccess(playbackContext: PlayerPlaybackContext? = null) {
        playbackContext?.let { dispatch(PlayerAction.PlaybackContextChanged(it)) }
        // Only the newest access check keeps running. An earlier check is cancelled before it
        // reaches its own ClearBlockingOperation, and the new run shows and clears its own
        // operation.
        accessRefreshJob?.cancel()
        accessRefreshJob = reducerScope.launch {
            effectRunner.run {
                dispatchReducer(
                    PlayerAction.ShowBlockingOperation(
                        stage = OperationStage.AUTHORIZATION,
                        title = "Checking access",
                        message = "Validating or activating subscription access."
                    )
                )
                // Resolves and dispatches the access state; a denied state also notifies the
                // payment intent.
                val deviceState = RefreshAccessBlock(this@PlayerScreenViewModel, playbackContext ?: reducerState.playbackContext).run()
                // The clear is dispatched before the subscription manager effect is emitted.
                dispatchReducer(PlayerAction.ClearBlockingOperation)
                if (!deviceState.allowed) {
                    _effects.emit(PlayerScreenEffect.ShowSubscriptionManager)
                }
            }
        }
    }

    /**
     * This work is not kept in a Job, so neither onCancelBlockingOperation nor onRetryStartup
     * stops it.
     */
    fun onContentUpdated(resources: Set<String>) {
        reducerScope.launch {
            effectRunner.run {
                // "app-config" refreshes the config and "channels" the catalog; unknown ids are
                // ignored, and an empty set refreshes both. Pruning runs afterwards either way,
                // against the repository's catalog, which may still be queued for the reducer.
                ContentUpdateRefreshBlock(resources, this, this@PlayerScreenViewModel).run()
                maybePruneFavorites(reducerState.copy(catalogSnapshot = observeCatalogUseCase().value))
            }
        }
    }

    /**
     * Stops all four tracked flows and then records the cancellation. If playback was never ready,
     * ExitScreen is emitted. Otherwise the screen stays, readyForPlayback is kept, and only the
     * blocking and loading fields are reset.
     */
    fun onCancelBlockingOperation() {
        startupJob?.cancel()
        catalogInitJob?.cancel()
        playbackPrepareJob?.cancel()
        accessRefreshJob?.cancel()
        launchSequentialEffect {
            handleCancelledOperation(exitScreen = !reducerState.readyForPlayback)
        }
    }

    /**
     * Cancels everything in flight and reruns the full startup with the context the reducer holds.
     * forceReload skips the returning-screen shortcut even when started is true.
     */
    fun onRetryStartup() {
        startupJob?.cancel()
        catalogInitJob?.cancel()
        playbackPrepareJob?.cancel()
        accessRefreshJob?.cancel()
        startStartup(
            playbackContext = reducerState.playbackContext,
            forceReload = true
        )
    }

    /**
     * Stops only the playback preparation and clears the blocking state. It neither leaves the
     * screen nor clears readyForPlayback.
     */
    fun onCancelPlaybackPrepare() {
        playbackPrepareJob?.cancel()
        launchSequentialEffect {
            handleCancelledOperation(exitScreen = false)
        }
    }

    private fun startStartup(
        playbackContext: PlayerPlaybackContext,
        forceReload: Boolean
    ) {
        dispatch(PlayerAction.PlaybackContextChanged(playbackContext))
        // A screen that has already started, when not forced, only refreshes: config and catalog
        // first, then a fresh access state. That state is dispatched only when it differs from the
        // one held, and a failed access check yields null and is ignored.
        if (!forceReload && reducerState.started) {
            reducerScope.launch {
                effectRunner.run {
                    // Config and catalog are refreshed best-effort for the returning view.
                    refreshStartupData()
                    val livePlaybackContext = reducerState.playbackContext
                    val freshAccessState = runCatching {
                        awaitAccessState(livePlaybackContext)
                    }.getOrNull()
                    freshAccessState?.let { refreshedAccess ->
                        if (refreshedAccess != reducerState.accessState) {
                            dispatchReducer(PlayerAction.AccessStateResolved(refreshedAccess))
                        }
                    }
                }
            }
            // Dispatched at once, before the launched refresh runs. PlaybackContextChanged
            // rebuilds only when the context differs, so this gives the returning screen a rebuild
            // in either case.
            dispatch(PlayerAction.ForceRecompute)
            return
        }

        // Full start. Every tracked job is cancelled first, so no earlier startup, ad or playback
        // flow keeps running beside the new one.
        startupJob?.cancel()
        accessRefreshJob?.cancel()
        catalogInitJob?.cancel()
        playbackPrepareJob?.cancel()
        startupJob = reducerScope.launch {
            effectRunner.run {
                // Config, then access, then AwaitEntryAd: the player shows its entry ad (or skips
                // it) and calls onPlayerEntryAdFinished, which loads the catalog and ends in
                // ReadyForPlayback. A denied access state reaches the player's paywall through
                // the published accessState.
                runStartup(playbackContext)
            }
        }
    }

    /**
     * Builds the starting state from SavedStateHandle. Missing keys use defaults, negative stored
     * indices become 0, and unknown enum names fall back, so a restored index is never below zero.
     * browse starts in its loading form carrying the restored search and overlay values, because
     * no catalog is known yet.
     */
    private fun initialState(): PlayerReducerState {
        val draftQuery = savedStateHandle.get<String>(STATE_BROWSER_SEARCH_DRAFT).orEmpty()
        val appliedQuery = savedStateHandle.get<String>(STATE_BROWSER_SEARCH_QUERY).orEmpty()
        val overlayStep = savedEnumValue(
            key = STATE_OVERLAY_STEP,
            fallback = BrowseStep.CATEGORIES
        )
        val densityMode = savedEnumValue(
            key = STATE_OVERLAY_DENSITY,
            fallback = BrowseDensityMode.TV
        )
        val initialCountryIndex = (savedStateHandle.get<Int>(STATE_BROWSER_COUNTRY_INDEX) ?: 0).coerceAtLeast(0)
        val initialChannelIndex = (savedStateHandle.get<Int>(STATE_BROWSER_CHANNEL_INDEX) ?: 0).coerceAtLeast(0)
        val initialOverlayVisible = savedStateHandle.get<Boolean>(STATE_OVERLAY_VISIBLE) ?: false
        val initialBrowserCountriesFocused = savedStateHandle.get<Boolean>(STATE_BROWSER_COUNTRIES_FOCUSED) ?: false
        return PlayerReducerState(
            browserCountryIndex = initialCountryIndex,
            browserChannelIndex = initialChannelIndex,
            draftQuery = draftQuery,
            appliedQuery = appliedQuery,
            compactOverlay = initialOverlayVisible,
            browserCountriesFocused = initialBrowserCountriesFocused,
            overlayStep = overlayStep,
            densityMode = densityMode,
            browse = PlayerBrowseUiState.loading().copy(
                searchDraft = draftQuery,
                appliedQuery = appliedQuery,
                overlayStep = overlayStep,
                densityMode = densityMode
            )
        )
    }

    /**
     * Prunes stored favorites to the keys present in the derived data for the given state, and
     * does nothing when there are no favorites. Favorites are included unless config explicitly
     * sets showFavorites to false, so a missing config counts as showing them. catalogReady passes
     * the isCatalogReady result to the use case.
     */
    internal suspend fun maybePruneFavorites(state: PlayerReducerState) {
        if (state.favoritesSnapshot.favoriteKeys.isEmpty()) {
            return
        }
        val favoritesTitle = BrowseUiStateFactory.resolveText(
            strings = state.appConfigSnapshot?.readOnlyConfig()?.strings,
            key = "favoritesTitle",
            fallback = "Ընտրված"
        )
        val derivedData = derivedDataCache.getOrBuild(
            catalog = state.catalogSnapshot,
            includeFavorites = state.appConfigSnapshot?.readOnlyConfig()?.features?.showFavorites != false,
            favoritesTitle = favoritesTitle
        )
        pruneFavoritesUseCase.prune(
            validKeys = derivedData.validTvKeys,
            catalogReady = isCatalogReady(state.catalogSnapshot)
        )
    }

    /**
     * Suspends until the action fits in the buffer, so actions sent by one caller inside
     * reducerScope reach the reducer in the order they were sent.
     */
    internal suspend fun dispatchReducer(action: PlayerAction) {
        reducerActions.emit(action)
    }

    /**
     * Non-suspending form for UI calls: tryEmit takes a free buffer slot at once. When all 64
     * slots are taken, a coroutine is launched to emit once room frees up, and its place in the
     * queue then depends on when that coroutine runs.
     */
    private fun dispatch(action: PlayerAction) {
        if (!reducerActions.tryEmit(action)) {
            reducerScope.launch {
                reducerActions.emit(action)
            }
        }
    }

    /**
     * Cancelling the scope's context ends the init collectors, the debounced search and every
     * effect launched into reducerScope.
     */
    override fun onCleared() {
        super.onCleared()
        reducerScope.coroutineContext.cancel()
    }

    /**
     * SavedStateHandle is written on the main thread, and Main.immediate skips the dispatch when
     * the caller is already there. Enums are stored by name and read back by savedEnumValue.
     */
    internal suspend fun persistSavedState(state: PlayerReducerState) {
        withContext(Dispatchers.Main.immediate) {
            savedStateHandle.setIfChanged(STATE_BROWSER_COUNTRY_INDEX, state.browserCountryIndex)
            savedStateHandle.setIfChanged(STATE_BROWSER_CHANNEL_INDEX, state.browserChannelIndex)
            savedStateHandle.setIfChanged(STATE_BROWSER_SEARCH_DRAFT, state.draftQuery)
            savedStateHandle.setIfChanged(STATE_BROWSER_SEARCH_QUERY, state.appliedQuery)
            savedStateHandle.setIfChanged(STATE_OVERLAY_VISIBLE, state.compactOverlay)
            savedStateHandle.setIfChanged(STATE_BROWSER_COUNTRIES_FOCUSED, state.browserCountriesFocused)
            savedStateHandle.setIfChanged(STATE_OVERLAY_STEP, state.overlayStep.name)
            savedStateHandle.setIfChanged(STATE_OVERLAY_DENSITY, state.densityMode.name)
        }
    }

    /**
     * Writes only when the stored value differs, so unchanged fields do not call set, which would
     * notify any observers of that key.
     */
    private fun <T> SavedStateHandle.setIfChanged(key: String, value: T) {
        if (get<T>(key) != value) {
            set(key, value)
        }
    }

    /**
     * Reads an enum stored by name. A missing key uses fallback directly. A stored value that
     * matches no constant, or is not a String, throws inside runCatching and also yields fallback.
     */
    private inline fun <reified T : Enum<T>> savedEnumValue(
        key: String,
        fallback: T
    ): T {
        return runCatching {
            enumValueOf<T>(savedStateHandle.get<String>(key) ?: fallback.name)
        }.getOrDefault(fallback)
    }

    /**
     * Maps a state and an action to the next state, with no side effects besides recomputeBrowse's
     * logging and cancellation checks. Actions that only change flags copy the state; those that
     * affect sections, channels, search or selection go through recomputeBrowse.
     */
    internal suspend fun reduce(
        state: PlayerReducerState,
        action: PlayerAction
    ): PlayerReducerState = when (action) {
        is PlayerAction.CatalogUpdated ->
            recomputeBrowse(state.copy(catalogSnapshot = action.snapshot))
        is PlayerAction.FavoritesUpdated ->
            recomputeBrowse(state.copy(favoritesSnapshot = action.snapshot))
        is PlayerAction.AppConfigUpdated ->
            recomputeBrowse(state.copy(appConfigSnapshot = action.snapshot))
        is PlayerAction.AdminSnapshotUpdated ->
            state.copy(
                adminPostText = action.snapshot.postText,
                adminPostUrl = action.snapshot.postUrl,
                adminPostButtonLabel = action.snapshot.postButtonLabel
            )
        is PlayerAction.SearchDraftChanged ->
            state.copy(
                draftQuery = action.query,
                browse = state.browse.copy(searchDraft = action.query)
            )
        is PlayerAction.SearchApplied -> when {
            // An applied query that differs from the reducer's rebuilds the lists. If the reducer
            // already holds it but the browse copy shows another value, only that field is
            // patched; otherwise the same state is returned. Example: applying news twice rebuilds
            // once.
            action.query != state.appliedQuery ->
                recomputeBrowse(state.copy(appliedQuery = action.query))
            state.browse.appliedQuery != action.query ->
                state.copy(browse = state.browse.copy(appliedQuery = action.query))
            else -> state
        }
        is PlayerAction.CountrySelected -> {
            // A negative index becomes 0, and recomputeBrowse clamps the upper bound later.
            // Picking the section already shown still resets the channel row to 0 and drops the
            // pinned key, if either was set.
            val nextIndex = action.index.coerceAtLeast(0)
            val shouldUpdate = nextIndex != state.browserCountryIndex ||
                state.browserChannelIndex != 0 ||
                state.selectedBrowserChannelKey != null
            if (!shouldUpdate) {
                state
            } else {
                recomputeBrowse(
                    state.copy(
                        browserCountryIndex = nextIndex,
                        browserChannelIndex = 0,
                        selectedBrowserChannelKey = null
                    )
                )
            }
        }
        is PlayerAction.ChannelSelected -> {
            // Selects a row without rebuilding the lists. The index is clamped into the current
            // rows, so 10 with 3 rows gives 2. The row's identity key is pinned so a later rebuild
            // can find the same channel at a new position. With no rows, the index is 0 and the
            // key is null.
            val channels = state.browse.channels
            val nextIndex = if (channels.isEmpty()) {
                0
            } else {
                action.index.coerceIn(0, channels.lastIndex)
            }
            val nextKey = channels.getOrNull(nextIndex)?.identityKey
            // Updates when the index, its browse copy or the pinned key differs; an identical
            // selection returns the same state.
            if (
                nextIndex != state.browserChannelIndex ||
                nextIndex != state.browse.browserChannelIndex ||
                nextKey != state.selectedBrowserChannelKey
            ) {
                state.copy(
                    browserChannelIndex = nextIndex,
                    selectedBrowserChannelKey = nextKey,
                    browse = state.browse.copy(browserChannelIndex = nextIndex)
                )
            } else {
                state
            }
        }
        is PlayerAction.PlaybackContextChanged -> {
            // Another channel or list moves the browser to it, with its row selected, except the
            // first one after a restored browsed section; a playback state or focus change does not.
            val followPlayback = (action.context.channelId != state.playbackContext.channelId ||
                action.context.listCode != state.playbackContext.listCode) &&
                (state.playbackContext.channelId.isNotEmpty() || !browserCountryRestored)
            // An identical context returns the same state. Any difference, even playback state
            // alone, rebuilds, but only a channel or list change clears the pinned row. Example:
            // with a restored section and no channel held yet, the first context naming a channel
            // gives followPlayback false.
            if (state.playbackContext == action.context) state else recomputeBrowse(
                state.copy(
                    playbackContext = action.context,
                    selectedBrowserChannelKey = if (followPlayback) null else state.selectedBrowserChannelKey
                ),
                followPlayback = followPlayback
            )
        }
        is PlayerAction.OverlayChromeChanged ->
            if (
                state.compactOverlay == action.compactOverlay &&
                state.browserCountriesFocused == action.browserCountriesFocused &&
                state.overlayStep == action.overlayStep &&
                state.densityMode == action.densityMode
            ) {
                state
            } else {
                // Overlay changes rebuild because the hint texts built in recomputeBrowse depend
                // on compactOverlay, overlayStep and browserCountriesFocused. Identical values
                // return the state as is.
                recomputeBrowse(
                    state.copy(
                        compactOverlay = action.compactOverlay,
                        browserCountriesFocused = action.browserCountriesFocused,
                        overlayStep = action.overlayStep,
                        densityMode = action.densityMode
                    )
                )
            }
        is PlayerAction.AccessStateResolved ->
            state.copy(accessState = action.state)
        is PlayerAction.SetStarted ->
            state.copy(started = action.value)
        is PlayerAction.SetAwaitingAd ->
            state.copy(awaitingAd = action.value)
        is PlayerAction.ShowBlockingOperation ->
            state.copy(
                isLoading = action.showFallbackLoading,
                loadingMessage = if (action.showFallbackLoading) action.title else null,
                blockingOperation = CancellableOperationUiState(
                    visible = true,
                    title = action.title,
                    message = action.message,
                    stage = action.stage,
                    cancelEnabled = true,
                    cancelLabel = "Cancel",
                    requestId = state.nextOperationRequestId,
                    cancelAction = if (state.readyForPlayback) {
                        // Cancelling after playback is ready only dismisses the overlay, while
                        // cancelling before that leaves the screen. requestId takes the counter
                        // and the counter then advances, so shown operations get ids 1, 2 and so
                        // on.
                        OperationCancelAction.DISMISS
                    } else {
                        OperationCancelAction.EXIT_SCREEN
                    }
                ),
                nextOperationRequestId = state.nextOperationRequestId + 1L
            )
        // Clears the loading and blocking fields without touching the startup flags.
        PlayerAction.ClearBlockingOperation ->
            state.copy(isLoading = false, loadingMessage = null, blockingOperation = null)
        PlayerAction.PlaybackReady ->
            state.copy(
                awaitingAd = false,
                readyForPlayback = true,
                isLoading = false,
                loadingMessage = null,
                blockingOperation = null
            )
        is PlayerAction.OperationCancelled ->
            state.copy(
                started = false,
                awaitingAd = false,
                readyForPlayback = if (action.resetReadyForPlayback) false else state.readyForPlayback,
                isLoading = false,
                loadingMessage = null,
                blockingOperation = null
            )
        // Unlike OperationCancelled, this always clears readyForPlayback as well as started and
        // awaitingAd.
        PlayerAction.ResetStartup ->
            state.copy(
                started = false,
                awaitingAd = false,
                readyForPlayback = false,
                isLoading = false,
                loadingMessage = null,
                blockingOperation = null
            )
        // Rebuilds from unchanged inputs, for callers that need fresh lists even when nothing in
        // the state changed.
        PlayerAction.ForceRecompute ->
            recomputeBrowse(state)
    }

    /**
     * Rebuilds every derived browse field from the snapshots, context, selection and queries held
     * in state. It resolves texts, builds section rows with counts, and finds the playback section
     * and row. It then picks the browsed section, following playback when asked, applies the
     * search to that section or to the global index, and pins the selected row by identity key.
     * Only PlaybackContextChanged passes followPlayback as true.
     */
    private suspend fun recomputeBrowse(state: PlayerReducerState, followPlayback: Boolean = false): PlayerReducerState {
        val startedAtNs = System.nanoTime()
        // Cancellation checkpoints between the heavier phases let a cancelled caller stop here
        // rather than build a result it will not use.
        currentCoroutineContext().ensureActive()
        val appConfig = state.appConfigSnapshot?.readOnlyConfig()
        val strings = appConfig?.strings
        val showFavorites = appConfig?.features?.showFavorites != false
        val favoritesTitle = BrowseUiStateFactory.resolveText(
            strings = strings,
            key = "favoritesTitle",
            fallback = "Ընտրված"
        )
        val channelCountSuffix = BrowseUiStateFactory.resolveText(
            strings = strings,
            key = "countryChannelCount",
            fallback = "%d ալիք"
        )
        val favoriteChannelEntries = BrowseUiStateFactory.buildFavoriteChannels(
            catalog = state.catalogSnapshot,
            favoritesSnapshot = state.favoritesSnapshot
        )
        // The favorites section is listed only when config enables it, with an absent config
        // counting as enabled, and buildFavoriteChannels returned at least one entry.
        val includeFavorites = showFavorites && favoriteChannelEntries.isNotEmpty()
        val derivedData = derivedDataCache.getOrBuild(
            catalog = state.catalogSnapshot,
            includeFavorites = includeFavorites,
            favoritesTitle = favoritesTitle
        )
        currentCoroutineContext().ensureActive()
        val countryDescriptors = derivedData.countryDescriptors
        val favoriteKeys = favoriteKeysSet(state.favoritesSnapshot)
        val channelCounts = BrowseUiStateFactory.buildChannelCounts(
            countryDescriptors,
            derivedData.baseCountryCounts,
            favoriteChannelEntries.size
        )
        val uiVersion = BrowseUiStateFactory.resolveUiVersion(state.appConfigSnapshot)
        val countryRows = BrowseUiStateFactory.buildCountryRows(
            countryDescriptors,
            channelCounts,
            channelCountSuffix,
            uiVersion
        )
        val countryRowsVersion = BrowseUiStateFactory.countryRowsVersion(countryRows)

        // With no sections yet, the indexes, pinned key and search scope reset and the channel
        // lists are empty. The queries are kept so they can apply once sections arrive, and
        // isCatalogReady decides between skeleton and ready.
        if (countryDescriptors.isEmpty()) {
            val updatedState = state.copy(
                browserCountryIndex = 0,
                browserChannelIndex = 0,
                selectedBrowserChannelKey = null,
                searchScopeCode = "",
                browse = PlayerBrowseUiState(
                    countries = countryRows,
                    countriesVersion = countryRowsVersion,
                    channels = emptyList(),
                    channelsVersion = 0L,
                    playbackChannels = emptyList(),
                    browserCountryIndex = 0,
                    browserChannelIndex = 0,
                    currentChannelIndex = 0,
                    overlayTitle = "",
                    overlayHint = "",
                    countryHint = "",
                    isChannelListEmpty = true,
                    searchState = ChannelSearchHelper.State.IDLE,
                    searchDraft = state.draftQuery,
                    appliedQuery = state.appliedQuery,
                    overlayStep = state.overlayStep,
                    densityMode = state.densityMode,
                    selectedCountryCode = "",
                    globalSearchActive = false,
                    // Skeleton rows stay until a catalog has loaded.
                    showLoading = false,
                    showSkeleton = !isCatalogReady(state.catalogSnapshot),
                    isInitialContentReady = isCatalogReady(state.catalogSnapshot)
                )
            )
            Log.d(
                TAG,
                "recomputeBrowse empty countries=0 channels=0 overlayStep=${state.overlayStep} draftLen=${state.draftQuery.length} appliedLen=${state.appliedQuery.length} dtMs=${(System.nanoTime() - startedAtNs) / 1_000_000L}"
            )
            return updatedState
        }

        // Chooses the section playback belongs to. A favorites list code maps to FAVORITES_CODE,
        // and any other list code wins over the country code. With neither, the first
        // non-favorites section is used, or the first section if all are favorites. Example: blank
        // list and country codes, with sections favorites then X, gives X.
        val playbackCountryCode = when {
            BrowseUiStateFactory.isFavoritesCode(state.playbackContext.listCode) -> FAVORITES_CODE
            state.playbackContext.listCode.isNotBlank() -> state.playbackContext.listCode
            state.playbackContext.countryCode.isBlank() ->
                countryDescriptors.firstOrNull { !it.isFavorites }?.code ?: countryDescriptors.first().code
            else -> state.playbackContext.countryCode
        }
        val playbackChannelEntries = BrowseUiStateFactory.resolveChannelsForCountry(
            catalog = state.catalogSnapshot,
            countryCode = playbackCountryCode,
            favoriteChannels = favoriteChannelEntries
        )
        val playbackSearchEntries = playbackChannelEntries.map { playbackChannel ->
            ChannelSearchIndexCache.buildEntry(playbackChannel)
        }
        val playbackRows = BrowseUiStateFactory.buildChannelRows(
            entries = playbackSearchEntries,
            favoriteKeys = favoriteKeys,
            normalizedQuery = "",
            highlightColor = highlightColor,
            uiVersion = uiVersion
        )
        // Row of the playing channel, found by channelId. If the channel is not in the list, the
        // context's own index is clamped to the rows, so 7 with 5 rows gives 4. The result is 0
        // when there are no rows.
        val currentPlaybackIndex = playbackRows.indexOfFirst { channel ->
            channel.channelId == state.playbackContext.channelId
        }.takeIf { it >= 0 } ?: if (playbackRows.isEmpty()) {
            0
        } else {
            state.playbackContext.currentChannelIndex.coerceIn(0, playbackRows.lastIndex)
        }

        // A stored index past the end is clamped, so 9 with 4 sections becomes 3.
        val browserCountrySafeIndex = state.browserCountryIndex.coerceIn(0, countryDescriptors.lastIndex)
        // Codes compare case-insensitively. The browser moves to the playback section when the
        // playback context changes or that section first arrives, also after an earlier catalog
        // without it (unless a browsed section was restored). Otherwise, and for an unknown
        // playback code, it keeps the clamped browser index.
        val followsPlayback = followPlayback || (!browserCountryRestored &&
            state.browse.countries.none { it.code.equals(playbackCountryCode, ignoreCase = true) })
        val playbackCountrySafeIndex = countryDescriptors.indexOfFirst { descriptor ->
            descriptor.code.equals(playbackCountryCode, ignoreCase = true)
        }.takeIf { it >= 0 && followsPlayback } ?: browserCountrySafeIndex
        // A favorites section with no favorite entries is swapped for the first non-favorites
        // section, if there is one, when more than one section exists.
        val resolvedBrowserCountryIndex = if (favoriteChannelEntries.isEmpty() &&
            countryDescriptors[playbackCountrySafeIndex].isFavorites &&
            countryDescriptors.size > 1
        ) {
            countryDescriptors.indexOfFirst { !it.isFavorites }.takeIf { it >= 0 } ?: playbackCountrySafeIndex
        } else {
            playbackCountrySafeIndex
        }
        val browserCountry = countryDescriptors[resolvedBrowserCountryIndex]
        // A search belongs to one country; switching country clears both queries. Queries from
        // before any country was known (restored, or typed while loading) stay with the first one.
        val searchScopeMatches = state.searchScopeCode.isBlank() ||
            state.searchScopeCode.equals(browserCountry.code, ignoreCase = true)
        // The scope code is kept while it matches and otherwise taken from the current section.
        // Example: with a blank scope and a restored query, first section X sets the scope to X
        // and keeps the query. Moving later to Y clears both queries and sets the scope to Y.
        val searchScopeCode = if (searchScopeMatches && state.searchScopeCode.isNotBlank()) state.searchScopeCode else browserCountry.code
        val nextDraftQuery = if (searchScopeMatches) state.draftQuery else ""
        val nextAppliedQuery = if (searchScopeMatches) state.appliedQuery else ""

        val browserChannelEntries = BrowseUiStateFactory.resolveChannelsForCountry(
            catalog = state.catalogSnapshot,
            countryCode = browserCountry.code,
            favoriteChannels = favoriteChannelEntries
        )
        // A blank or too-short applied query filters only the browsed section's index, while a
        // long enough one searches derivedData.globalTvIndex. globalSearchActive is set for any
        // non-blank query.
        val normalizedAppliedQuery = ChannelSearchHelper.normalizeQuery(nextAppliedQuery)
        val shorterThanMinimum = normalizedAppliedQuery.isNotBlank() && normalizedAppliedQuery.length < ChannelSearchHelper.MIN_QUERY_LENGTH
        val searchEntries = if (
            normalizedAppliedQuery.isBlank() ||
            shorterThanMinimum
        ) {
            scopedIndexCache.getOrBuild(browserChannelEntries)
        } else {
            derivedData.globalTvIndex
        }

        val searchResult = ChannelSearchHelper.filterIndexed(searchEntries, nextAppliedQuery)
        currentCoroutineContext().ensureActive()
        val browserChannelRows = BrowseUiStateFactory.buildChannelRows(
            entries = searchResult.entries,
            favoriteKeys = favoriteKeys,
            normalizedQuery = searchResult.normalizedQuery,
            highlightColor = highlightColor,
            uiVersion = uiVersion
        )

        // Chooses the row to select, in this order: the pinned identity key if it is still
        // present, the playing channel by channelId, then the stored index clamped to the rows (0
        // when there are none). The chosen row's key becomes the new pin.
        val selectedBrowserChannelIndex = state.selectedBrowserChannelKey?.let { identityKey ->
            browserChannelRows.indexOfFirst { channel -> channel.identityKey == identityKey }
                .takeIf { it >= 0 }
        } ?: browserChannelRows.indexOfFirst { channel ->
            channel.channelId == state.playbackContext.channelId
        }.takeIf { it >= 0 } ?: if (browserChannelRows.isEmpty()) {
            0
        } else {
            state.browserChannelIndex.coerceIn(0, browserChannelRows.lastIndex)
        }
        val selectedBrowserChannelKey = browserChannelRows.getOrNull(selectedBrowserChannelIndex)?.identityKey
        // Favorites get a star and the configured title. Other sections are titled by
        // LabelLocalizer from the flag, the current language code and the section code.
        val highlightedCountryName = if (browserCountry.isFavorites) {
            "★  ${BrowseUiStateFactory.resolveText(strings, "favoritesTitle", "Ընտրված")}"
        } else {
            LabelLocalizer.formatCountryTitle(browserCountry.flag, AppLanguageManager.getCurrentLanguageCode(), browserCountry.code)
        }
        val favoritesHint = BrowseUiStateFactory.resolveText(strings, "favoritesHintRightArrow", "→՝ ընտրվածներին ավելացնել/հանել")
        // Hints depend on overlay mode, step and focus. Config strings feed only the favorites
        // part of the last hint.
        val countryInfo = if (state.compactOverlay) {
            if (state.overlayStep == BrowseStep.CHANNELS) {
                "Ընտրեք ալիքը կամ վերադարձեք բաժիններին"
            } else {
                "Սկզբում ընտրեք բաժինը"
            }
        } else if (state.browserCountriesFocused) {
            "Աջ՝ ալիքներին անցնելու, OK՝ ընտրելու"
        } else {
            "Ձախ / աջ՝ սյունակ փոխելու, OK՝ բացելու, $favoritesHint"
        }
        val inputHint = if (state.compactOverlay) {
            "Ընտրեք բաժինը"
        } else {
            "Վերև / ներքև՝ ընտրելու"
        }

        // Writes the resolved indexes, pin, scope and possibly cleared queries into the reducer
        // fields as well as into browse, so the next rebuild starts from them.
        val updatedState = state.copy(
            browserCountryIndex = resolvedBrowserCountryIndex,
            browserChannelIndex = selectedBrowserChannelIndex,
            selectedBrowserChannelKey = selectedBrowserChannelKey,
            searchScopeCode = searchScopeCode,
            draftQuery = nextDraftQuery,
            appliedQuery = nextAppliedQuery,
            browse = PlayerBrowseUiState(
                countries = countryRows,
                countriesVersion = countryRowsVersion,
                channels = browserChannelRows,
                channelsVersion = BrowseUiStateFactory.channelRowsVersion(browserChannelRows),
                playbackChannels = playbackRows,
                browserCountryIndex = resolvedBrowserCountryIndex,
                browserChannelIndex = selectedBrowserChannelIndex,
                currentChannelIndex = currentPlaybackIndex,
                overlayTitle = highlightedCountryName,
                overlayHint = countryInfo,
                countryHint = inputHint,
                isChannelListEmpty = browserChannelRows.isEmpty(),
                searchState = searchResult.state,
                searchDraft = nextDraftQuery,
                appliedQuery = nextAppliedQuery,
                overlayStep = state.overlayStep,
                densityMode = state.densityMode,
                selectedCountryCode = browserCountry.code,
                globalSearchActive = normalizedAppliedQuery.isNotBlank(),
                showLoading = false,
                showSkeleton = false,
                isInitialContentReady = true
            )
        )
        Log.d(
            TAG,
            "recomputeBrowse countries=${countryRows.size} browserChannels=${browserChannelRows.size} playbackChannels=${playbackRows.size} selectedCountry=${browserCountry.code} browserChannelIndex=$selectedBrowserChannelIndex overlayStep=${state.overlayStep} appliedLen=${nextAppliedQuery.length} dtMs=${(System.nanoTime() - startedAtNs) / 1_000_000L}"
        )
        return updatedState
    }

    /**
     * Counts the catalog as loaded once any sign of it is present: a nonzero hash, or any channel
     * or country.
     */
    private fun isCatalogReady(snapshot: ChannelCatalogSnapshot): Boolean =
        snapshot.catalogHash != 0L || snapshot.channels.isNotEmpty() || snapshot.countries.isNotEmpty()

    /**
     * Copies the keys into a LinkedHashSet for membership checks while building rows, dropping
     * duplicates and keeping first-seen order. An empty snapshot yields emptySet.
     */
    private fun favoriteKeysSet(snapshot: FavoritesSnapshot): Set<String> =
        if (snapshot.favoriteKeys.isEmpty()) emptySet() else LinkedHashSet(snapshot.favoriteKeys)

    // Falls back to bootstrap access when polling fails for any reason other than cancellation.
    internal suspend fun awaitAccessState(
        playbackContext: PlayerPlaybackContext
    ): SubscriptionManager.DeviceState = runCatching {
        // The request says foreground or background from window focus and carries the current
        // channel id, name and playback state. On the JVM, coroutine cancellation throws this same
        // java.util.concurrent type, so rethrowing it keeps cancel working.
        pollAccessStateUseCase.awaitDeviceState(
            DeviceStateRequest(
                if (playbackContext.windowFocused) "foreground" else "background",
                playbackContext.channelId,
                playbackContext.channelName,
                playbackContext.playbackState
            )
        )
    }.getOrElse { error ->
        if (error is CancellationException) {
            throw error
        }
        bootstrapAccessUseCase.awaitBootstrapAccess()
    }

    /**
     * Launched rather than run in place, so a caller inside a sequential effect does not wait on
     * it. The cancellation is dispatched before ExitScreen, and only an exit resets
     * readyForPlayback.
     */
    internal fun handleCancelledOperation(exitScreen: Boolean) {
        reducerScope.launch {
            dispatchReducer(PlayerAction.OperationCancelled(resetReadyForPlayback = exitScreen))
            if (exitScreen) {
                _effects.emit(PlayerScreenEffect.ExitScreen)
            }
        }
    }

    /**
     * Runs the block through effectRunner like the tracked flows, but keeps no Job, so cancel and
     * retry leave it running.
     */
    private fun launchSequentialEffect(effect: suspend () -> Unit) {
        reducerScope.launch {
            effectRunner.run { SequentialEffectBlock(effect)() }
        }
    }

    /**
     * Everything the reducer knows: startup flags, browser position and pin, queries with their
     * search scope, overlay settings, the latest snapshots, playback context, access state and
     * blocking-operation fields. recomputeBrowse derives browse from the rest. The defaults
     * describe a loading screen that has not started.
     */
    internal data class PlayerReducerState(
        val started: Boolean = false,
        val awaitingAd: Boolean = false,
        val readyForPlayback: Boolean = false,
        val browserCountryIndex: Int = 0,
        val browserChannelIndex: Int = 0,
        val selectedBrowserChannelKey: String? = null,
        val searchScopeCode: String = "",
        val draftQuery: String = "",
        val appliedQuery: String = "",
        val compactOverlay: Boolean = false,
        val browserCountriesFocused: Boolean = false,
        val overlayStep: BrowseStep = BrowseStep.CATEGORIES,
        val densityMode: BrowseDensityMode = BrowseDensityMode.TV,
        val catalogSnapshot: ChannelCatalogSnapshot = ChannelCatalogSnapshot.empty(),
        val favoritesSnapshot: FavoritesSnapshot = FavoritesSnapshot.empty(),
        val appConfigSnapshot: AppConfigSnapshot? = null,
        val playbackContext: PlayerPlaybackContext = PlayerPlaybackContext(),
        val accessState: SubscriptionManager.DeviceState? = null,
        val isLoading: Boolean = true,
        val loadingMessage: String? = "Loading app configuration...",
        val blockingOperation: CancellableOperationUiState? = null,
        val nextOperationRequestId: Long = 1L,
        val adminPostText: String = "",
        val adminPostUrl: String = "",
        val adminPostButtonLabel: String = "",
        val browse: PlayerBrowseUiState = PlayerBrowseUiState.loading()
    ) {
        /**
         * Exposes only what the screen renders. Indexes, queries, started, awaitingAd and the
         * catalog and favorites snapshots are not copied out, except as reflected in browse.
         */
        fun toUiState(): PlayerScreenUiState = PlayerScreenUiState(
            isLoading = isLoading,
            loadingMessage = loadingMessage,
            appConfigSnapshot = appConfigSnapshot,
            accessState = accessState,
            browse = browse,
            adminPostText = adminPostText,
            adminPostUrl = adminPostUrl,
            adminPostButtonLabel = adminPostButtonLabel,
            readyForPlayback = readyForPlayback,
            blockingOperation = blockingOperation
        )
    }

    /**
     * Every input the reducer handles. reduce matches on this sealed type without an else branch,
     * so a new action needs its own branch there.
     */
    internal sealed interface PlayerAction {
        data class CatalogUpdated(
            val snapshot: ChannelCatalogSnapshot
        ) : PlayerAction

        data class FavoritesUpdated(
            val snapshot: FavoritesSnapshot
        ) : PlayerAction

        data class AppConfigUpdated(
            val snapshot: AppConfigSnapshot?
        ) : PlayerAction

        data class AdminSnapshotUpdated(
            val snapshot: SubscriptionStateSnapshot
        ) : PlayerAction

        data class SearchDraftChanged(
            val query: String
        ) : PlayerAction

        data class SearchApplied(
            val query: String
        ) : PlayerAction

        data class CountrySelected(
            val index: Int
        ) : PlayerAction

        data class ChannelSelected(
            val index: Int
        ) : PlayerAction

        data class PlaybackContextChanged(
            val context: PlayerPlaybackContext
        ) : PlayerAction

        data class OverlayChromeChanged(
            val compactOverlay: Boolean,
            val browserCountriesFocused: Boolean,
            val overlayStep: BrowseStep,
            val densityMode: BrowseDensityMode
        ) : PlayerAction

        data class AccessStateResolved(
            val state: SubscriptionManager.DeviceState
        ) : PlayerAction

        data class SetStarted(
            val value: Boolean
        ) : PlayerAction

        data class SetAwaitingAd(
            val value: Boolean
        ) : PlayerAction

        /**
         * When showFallbackLoading is true, isLoading is set and the title becomes loadingMessage
         * as well. When it is false, only the blocking overlay is shown.
         */
        data class ShowBlockingOperation(
            val stage: OperationStage,
            val title: String,
            val message: String?,
            val showFallbackLoading: Boolean = true
        ) : PlayerAction

        data object PlaybackReady : PlayerAction

        data object ResetStartup : PlayerAction

        data object ForceRecompute : PlayerAction

        data object ClearBlockingOperation : PlayerAction

        data class OperationCancelled(
            val resetReadyForPlayback: Boolean
        ) : PlayerAction
    }

    /**
     * Saved state restored later is read back under these exact key names, so renaming a key drops
     * the value stored under the old one.
     */
    private companion object {
        const val TAG = "RalnoTia.PlayerVm"
        const val FAVORITES_CODE = "favorites"
        const val STATE_BROWSER_COUNTRY_INDEX = "player.browserCountryIndex"
        const val STATE_BROWSER_CHANNEL_INDEX = "player.browserChannelIndex"
        const val STATE_BROWSER_SEARCH_DRAFT = "player.browserSearchDraft"
        const val STATE_BROWSER_SEARCH_QUERY = "player.browserSearchQuery"
        const val STATE_OVERLAY_VISIBLE = "player.overlayVisible"
        const val STATE_BROWSER_COUNTRIES_FOCUSED = "player.browserCountriesFocused"
        const val STATE_OVERLAY_STEP = "player.overlayStep"
        const val STATE_OVERLAY_DENSITY = "player.overlayDensity"
    }
}
