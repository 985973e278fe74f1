// Stand-in for Haze's blur (dev.chrisbanes.haze.blur), which no served artifact holds: only the
// members that ui/Composants.kt calls. It blurs nothing; the panels keep their translucent glass.
package dev.chrisbanes.haze.blur

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import dev.chrisbanes.haze.HazeInput

/** Style of a blur, set in [reglages]; the stand-in draws no blur, so it keeps no radius or grain. */
class HazeBlurStyle(reglages: HazeBlurStyle.() -> Unit) {
    init { reglages() }

    fun blurRadius(r: Dp) {}
    fun noiseFactor(f: Float) {}
}

/** Blurs what [input] marks behind this node; the stand-in leaves the drawing as it is. */
fun Modifier.hazeBlur(input: HazeInput, style: HazeBlurStyle): Modifier = this
