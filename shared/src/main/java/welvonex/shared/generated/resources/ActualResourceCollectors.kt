/*
 * Builds name-to-resource maps on Res for each Compose resource kind. Only the drawable map is
 * filled, through the common-main collector; the string, string-array, plural and font maps stay
 * empty.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package welvonex.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The map is built once on first access and then reused.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
      val result = mutableMapOf<String, DrawableResource>()
      // Adds each drawable keyed by its short name, for example compose_multiplatform.
      _collectCommonMainDrawable0Resources(result)
      result
}

internal val Res.allStringResources: Map<String, StringResource> by lazy {
      val result = mutableMapOf<String, StringResource>()
      result
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
      val result = mutableMapOf<String, StringArrayResource>()
      result
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
      val result = mutableMapOf<String, PluralStringResource>()
      result
}

internal val Res.allFontResources: Map<String, FontResource> by lazy {
      val result = mutableMapOf<String, FontResource>()
      result
}
