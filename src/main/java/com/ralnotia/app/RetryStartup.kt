package com.ralnotia.app

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Сбрасывает авторизацию запуска и повторяет стартовую последовательность.
 */
fun MainScreenViewModel.onRetryStartup() {
    viewModelScope.launch {
        // The reset is dispatched before the sequence reruns, in the same coroutine, so this order
        // holds.
        dispatchReducer(MainScreenViewModel.MainAction.ResetLaunchAuthorization)
        runStartupSequence()
    }
}
