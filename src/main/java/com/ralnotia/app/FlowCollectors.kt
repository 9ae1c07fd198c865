package com.ralnotia.app

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.function.Consumer

/**
 * Lets Java callers collect flows while the activity is at least STARTED;
 * collection is cancelled when it stops and restarted when it starts again.
 */
object FlowCollectors {

    @JvmStatic
    fun <T : Any?> collectState(activity: AppCompatActivity, flow: StateFlow<T>, consumer: Consumer<T>) {
        activity.lifecycleScope.launch {
            // Collection starts anew on every STARTED, and a StateFlow hands over its current
            // value again, so the consumer must tolerate repeats.
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                flow.collect { consumer.accept(it) }
            }
        }
    }

    @JvmStatic
    fun <T : Any?> collectEvents(activity: AppCompatActivity, flow: Flow<T>, consumer: Consumer<T>) {
        activity.lifecycleScope.launch {
            // Nothing is collected here while the activity is stopped, and a cold flow runs again
            // from its beginning each time the activity starts.
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                flow.collect { consumer.accept(it) }
            }
        }
    }
}
