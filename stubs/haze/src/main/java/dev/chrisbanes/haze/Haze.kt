// Stand-in for Haze (dev.chrisbanes.haze), whose full library is not served here: only the members
// that ui/Composants.kt calls. It blurs nothing; the panels keep their translucent glass.
package dev.chrisbanes.haze

import androidx.compose.ui.Modifier

/** What the panels would blur: the background that [hazeSource] marks. */
class HazeState

/** The sources that a blurred panel reads from. */
sealed interface HazeInput {
    class Sources(val state: HazeState) : HazeInput
}

/** Marks this node as the background to blur; the stand-in leaves the drawing as it is. */
fun Modifier.hazeSource(state: HazeState): Modifier = this
