package com.quaneza.welvonex

import com.quaneza.welvonex.ui.PointageState
import kotlinx.coroutines.delay

/**
 * Efface automatiquement le message affiché après un court délai.
 */
class EffacerMessage(private val state: PointageState) {
    suspend operator fun invoke() {
        // If cancelled during the 2600 ms wait, the message stays displayed.
        delay(2600); state.message = null
    }
}
