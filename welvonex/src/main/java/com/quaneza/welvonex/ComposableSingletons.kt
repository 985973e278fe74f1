/*
 * Holds a shared composable lambda that draws an empty box filling all the space it is given.
 */
package com.quaneza.welvonex

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ComposableSingletons {
    val fondVide: @Composable () -> Unit = { Box(Modifier.fillMaxSize()) }
}
