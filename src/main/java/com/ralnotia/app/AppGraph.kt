/*
 * Holds one app-wide object graph built from the application context. Repositories and managers
 * come from their own getInstance calls, use cases wrap them, and the two factory methods pass
 * those shared use cases into screen view-model factories. Every property is lazy, so nothing is
 * created until it is first read, and after that the same instance is returned for the graph's
 * lifetime. The graph itself is a double-checked singleton reached only through get().
 */
package com.ralnotia.app

import android.content.Context
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.savedstate.SavedStateRegistryOwner
import kotlin.jvm.JvmStatic

/**
 * The private constructor forces creation through get(), which supplies the application context
 * rather than whatever context the caller held.
 */
class AppGraph private constructor(private val appContext: Context) {

    /**
     * by lazy uses the default synchronized mode, so concurrent first reads build each value only
     * once.
     */
    val appConfigRepository: AppConfigRepository by lazy {
        AppConfigRepository.getInstance(appContext)
    }

    val channelRepository: ChannelRepository by lazy {
        ChannelRepository.getInstance(appContext)
    }

    val favoritesManager: FavoritesManager by lazy {
        FavoritesManager.getInstance(appContext)
    }

    val subscriptionManager: SubscriptionManager by lazy {
        SubscriptionManager.getInstance(appContext)
    }

    val observeAppConfigUseCase: ObserveAppConfigUseCase by lazy {
        ObserveAppConfigUseCase(repository = appConfigRepository)
    }

    val refreshAppConfigUseCase: RefreshAppConfigUseCase by lazy {
        RefreshAppConfigUseCase(repository = appConfigRepository)
    }

    val observeCatalogUseCase: ObserveCatalogUseCase by lazy {
        ObserveCatalogUseCase(repository = channelRepository)
    }

    /**
     * Reading this property initializes both channelRepository and appConfigRepository if they
     * were not yet built.
     */
    val refreshCatalogUseCase: RefreshCatalogUseCase by lazy {
        RefreshCatalogUseCase(
            repository = channelRepository,
            appConfigRepository = appConfigRepository
        )
    }

    val observeFavoritesUseCase: ObserveFavoritesUseCase by lazy {
        ObserveFavoritesUseCase(favoritesManager = favoritesManager)
    }

    val toggleFavoriteUseCase: ToggleFavoriteUseCase by lazy {
        ToggleFavoriteUseCase(favoritesManager = favoritesManager)
    }

    val pruneFavoritesUseCase: PruneFavoritesUseCase by lazy {
        PruneFavoritesUseCase(favoritesManager = favoritesManager)
    }

    /**
     * The first read may initialize all three of favoritesManager, subscriptionManager and
     * channelRepository.
     */
    val syncFavoritesUseCase: SyncFavoritesUseCase by lazy {
        SyncFavoritesUseCase(
            favoritesManager = favoritesManager,
            subscriptionManager = subscriptionManager,
            channelRepository = channelRepository
        )
    }

    val observeAccessStateUseCase: ObserveAccessStateUseCase by lazy {
        ObserveAccessStateUseCase(subscriptionManager = subscriptionManager)
    }

    val bootstrapAccessUseCase: BootstrapAccessUseCase by lazy {
        BootstrapAccessUseCase(subscriptionManager = subscriptionManager)
    }

    val pollAccessStateUseCase: PollAccessStateUseCase by lazy {
        PollAccessStateUseCase(subscriptionManager = subscriptionManager)
    }

    val requestPaymentIntentUseCase: RequestPaymentIntentUseCase by lazy {
        RequestPaymentIntentUseCase(subscriptionManager = subscriptionManager)
    }

    /**
     * A new factory is created on each call, but every factory receives the same use case
     * instances. The highlight color is resolved from resources again on each call.
     */
    fun mainScreenViewModelFactory(
        owner: SavedStateRegistryOwner,
        defaultArgs: Bundle?,
        performanceProfile: UiPerformanceProfile
    ): MainScreenViewModelFactory = MainScreenViewModelFactory(
        owner = owner,
        defaultArgs = defaultArgs,
        observeAppConfigUseCase = observeAppConfigUseCase,
        refreshAppConfigUseCase = refreshAppConfigUseCase,
        observeCatalogUseCase = observeCatalogUseCase,
        refreshCatalogUseCase = refreshCatalogUseCase,
        observeFavoritesUseCase = observeFavoritesUseCase,
        toggleFavoriteUseCase = toggleFavoriteUseCase,
        pruneFavoritesUseCase = pruneFavoritesUseCase,
        syncFavoritesUseCase = syncFavoritesUseCase,
        observeAccessStateUseCase = observeAccessStateUseCase,
        bootstrapAccessUseCase = bootstrapAccessUseCase,
        highlightColor = ContextCompat.getColor(appContext, R.color.tv_channel_highlight),
        performanceProfile = performanceProfile
    )

    /**
     * Unlike the main factory, this one also passes the polling and payment-intent use cases;
     * mainScreenViewModelFactory never reads them.
     */
    fun playerScreenViewModelFactory(
        owner: SavedStateRegistryOwner,
        defaultArgs: Bundle?,
        performanceProfile: UiPerformanceProfile
    ): PlayerScreenViewModelFactory = PlayerScreenViewModelFactory(
        owner = owner,
        defaultArgs = defaultArgs,
        observeAppConfigUseCase = observeAppConfigUseCase,
        refreshAppConfigUseCase = refreshAppConfigUseCase,
        observeCatalogUseCase = observeCatalogUseCase,
        refreshCatalogUseCase = refreshCatalogUseCase,
        observeFavoritesUseCase = observeFavoritesUseCase,
        toggleFavoriteUseCase = toggleFavoriteUseCase,
        pruneFavoritesUseCase = pruneFavoritesUseCase,
        syncFavoritesUseCase = syncFavoritesUseCase,
        observeAccessStateUseCase = observeAccessStateUseCase,
        bootstrapAccessUseCase = bootstrapAccessUseCase,
        pollAccessStateUseCase = pollAccessStateUseCase,
        requestPaymentIntentUseCase = requestPaymentIntentUseCase,
        highlightColor = ContextCompat.getColor(appContext, R.color.tv_channel_highlight),
        performanceProfile = performanceProfile
    )

    companion object {
        // Volatile so the unlocked fast-path read sees a fully constructed graph published by
        // another thread.
        @Volatile
        private var instance: AppGraph? = null

        @JvmStatic
        fun get(context: Context): AppGraph {
            val cached = instance
            if (cached != null) {
                return cached
            }
            return synchronized(this) {
                // Rechecked under the lock so two threads racing past the fast path do not build
                // two graphs.
                instance?.let { return@synchronized it }

                // Only the first caller's context is used; contexts passed to later calls are
                // ignored once the graph exists.
                AppGraph(context.applicationContext).also { graph ->
                    instance = graph
                }
            }
        }
    }
}
