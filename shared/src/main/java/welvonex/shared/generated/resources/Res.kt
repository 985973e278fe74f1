/*
 * Res is the entry point for the resources. It reads raw bytes or resolves a URI for a path
 * relative to the resource directory. Its nested objects are receivers for typed extension
 * properties such as Res.drawable.compose_multiplatform.
 */
package welvonex.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi

@kotlin.OptIn(InternalResourceApi::class)
public object Res {
  /**
   * Suspends while reading; for example, drawable/compose-multiplatform.xml resolves under the
   * composeResources prefix.
   */
  public suspend fun readBytes(path: String): ByteArray =
    org.jetbrains.compose.resources.readResourceBytes("composeResources/welvonex.shared.generated.resources/" + path)

  public fun getUri(path: String): String =
    org.jetbrains.compose.resources.getResourceUri("composeResources/welvonex.shared.generated.resources/" + path)

  @OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
    public object drawable {
  }

  @OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
    public object string {
  }

  @OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
    public object array {
  }

  @OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
    public object plurals {
  }

  @OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
    public object font {
  }
}
