/*
 * Runs the main and player view models' startup, and a shared-load helper, against a bootstrap URL
 * that points at a closed port. setUp sets that system property before fetching the app graph, and
 * tearDown clears it, so each test's graph sees the unreachable URL and no later test inherits it.
 * Each startup test subscribes to its view model's effects on a background scope, starts the
 * screen, and then drives the main looper until an effect has arrived and loading has ended. Only
 * after that does it check the final state.
 */
package com.ralnotia.app

import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each screen's startup through the real use cases and repositories, with the backend bootstrap
 * pointing at a port where nothing listens: the config stage fails and the screen is told to
 * show its config dialog, with no overlay left behind.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenStartupTest {
    /**
     * Collectors run on Dispatchers.Default, off the main looper that awaitUntil drives; tearDown
     * cancels this scope so no collector outlives its test.
     */
    private val collectors = CoroutineScope(Dispatchers.Default)
    private lateinit var graph: AppGraph

    @Before
    fun setUp() {
        System.setProperty(BackendBootstrapResolver.BOOTSTRAP_URL_PROPERTY, "http://127.0.0.1:1/repos/o/r/contents/bootstrap.json")
        graph = AppGraph.get(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        collectors.cancel()
        System.clearProperty(BackendBootstrapResolver.BOOTSTRAP_URL_PROPERTY)
    }

    @Test
    fun sharedLoadAnswersItsCallersAlsoWhenItsScopeIsCancelled() = runBlocking {
        val flight = CoroutineSingleFlight<String, String>()
        // The scope is cancelled before use, yet the flight must still run the block and hand its
        // value back instead of failing with cancellation.
        val cancelledScope = CoroutineScope(Job()).apply { cancel() }
        assertEquals("config", withTimeout(5_000L) { flight.run(cancelledScope, "app-config/fetch") { "config" } })
        // The finished flight has left its key, so the next load runs anew.
        assertEquals("again", withTimeout(5_000L) { flight.run(collectors, "app-config/fetch") { "again" } })
    }

    @Test
    fun mainStartupWithUnreachableBackendShowsConfigDialog() {
        val viewModel = MainScreenViewModel(
            SavedStateHandle(), graph.observeAppConfigUseCase, graph.refreshAppConfigUseCase,
            graph.observeCatalogUseCase, graph.refreshCatalogUseCase, graph.observeFavoritesUseCase,
            graph.toggleFavoriteUseCase, graph.pruneFavoritesUseCase, graph.syncFavoritesUseCase,
            graph.observeAccessStateUseCase, graph.bootstrapAccessUseCase, 0,
            DeviceProfile.resolvePerformanceProfile(RuntimeEnvironment.getApplication())
        )
        val effects = collect(viewModel.effects)

        viewModel.onScreenStarted()
        // An effect can arrive while isLoading is still true, so waiting for both lets the state
        // assertions below see the settled state.
        awaitUntil { effects.isNotEmpty() && !viewModel.uiState.value.isLoading }

        // single() fails if any second effect was emitted, so this checks that exactly one dialog
        // request came out.
        assertTrue(effects.single() is MainScreenEffect.ShowAppConfigUnavailableDialog)
        val state = viewModel.uiState.value
        // A null blocking operation is what "no overlay left behind" means here.
        assertNull(state.blockingOperation)
        assertTrue(state.isSplashVisible)
        assertFalse(state.launchAuthorized)
        assertTrue(state.browse.showSkeleton)
    }

    @Test
    fun playerStartupWithUnreachableBackendShowsConfigDialog() {
        val viewModel = PlayerScreenViewModel(
            SavedStateHandle(), graph.observeAppConfigUseCase, graph.refreshAppConfigUseCase,
            graph.observeCatalogUseCase, graph.refreshCatalogUseCase, graph.observeFavoritesUseCase,
            graph.toggleFavoriteUseCase, graph.pruneFavoritesUseCase, graph.syncFavoritesUseCase,
            graph.observeAccessStateUseCase, graph.bootstrapAccessUseCase, graph.pollAccessStateUseCase,
            graph.requestPaymentIntentUseCase, 0,
            DeviceProfile.resolvePerformanceProfile(RuntimeEnvironment.getApplication())
        )
        val effects = collect(viewModel.effects)

        // The context names channel "am-1" in country "am"; the config stage fails before either
        // is looked up in the catalog.
        viewModel.onScreenStarted(PlayerPlaybackContext(channelId = "am-1", countryCode = "am"))
        awaitUntil { effects.isNotEmpty() && !viewModel.uiState.value.isLoading }

        assertTrue(effects.single() is PlayerScreenEffect.ShowAppConfigUnavailableDialog)
        val state = viewModel.uiState.value
        assertNull(state.blockingOperation)
        assertFalse(state.readyForPlayback)
    }

    /**
     * The list is written on a Default thread and read on the test thread, hence
     * CopyOnWriteArrayList.
     */
    private fun <T> collect(flow: Flow<T>): MutableList<T> {
        val seen = CopyOnWriteArrayList<T>()
        collectors.launch { flow.collect { seen += it } }
        // Lets the collector subscribe before anything is emitted.
        Thread.sleep(100)
        return seen
    }

    /** The view models save state on the main thread, so its looper is run while waiting. */
    private fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000L
        while (!condition()) {
            // Fails with "timed out" once 15 seconds pass, rather than letting a stuck startup
            // hang the run.
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            // Pending main-thread tasks, such as saving view model state, run here; the short
            // sleep then gives the background coroutines time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
