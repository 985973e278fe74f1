// Stand-in for Haze's blur (dev.chrisbanes.haze.blur), which no served artifact holds: only the
// members that ui/Composants.kt calls. It blurs nothing; the panels keep their translucent glass.
package dev.chrisbanes.haze.blur

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeInput

/** Style of a blur: its radius and its grain, set in [reglages]. */
class HazeBlurStyle(reglages: HazeBlurStyle.() -> Unit) {
    var rayon: Dp = 0.dp
        private set
    var grain: Float = 0f
        private set

    init { reglages() }

    fun blurRadius(r: Dp) { rayon = r }
    fun noiseFactor(f: Float) { grain = f }
}

/** Blurs what [input] marks behind this node; the stand-in leaves the drawing as it is. */
fun Modifier.hazeBlur(input: HazeInput, style: HazeBlurStyle): Modifier = this
