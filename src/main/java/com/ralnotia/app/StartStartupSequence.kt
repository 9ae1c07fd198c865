package com.ralnotia.app

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Публичная точка входа стартовой последовательности.
 */
fun MainScreenViewModel.startStartupSequence() {
    // Launched in viewModelScope, so it is cancelled when the ViewModel is cleared.
    viewModelScope.launch {
        runStartupSequence()
    }
}
