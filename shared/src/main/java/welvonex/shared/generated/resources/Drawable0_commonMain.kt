/*
 * Declares the compose_multiplatform drawable as a lazily created resource and registers it in the
 * map behind Res.allDrawableResources.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package welvonex.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix that Res.readBytes and Res.getUri prepend.
 */
private val MD:String = "composeResources/welvonex.shared.generated.resources/"

@ResourceContentHash(hash = 470159096)
public val Res.drawable.compose_multiplatform: DrawableResource by lazy { DrawableResource(
  id = "drawable:compose_multiplatform",
  items = setOf(
    ResourceItem(
      setOf(),
      "${MD}drawable/compose-multiplatform.xml",
      -1,
      -1,
    ),
  )
) }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("compose_multiplatform",
      Res.drawable.compose_multiplatform)
  }
