/*
 * Gives one entry point for resources. readBytes and getUri prefix the caller's relative path with
 * this package's composeResources folder. The nested objects serve as receivers for the generated
 * accessors.
 */
package dorbeza.app.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi

public object Res {
  @ExperimentalResourceApi
  public suspend fun readBytes(path: String): ByteArray =
      org.jetbrains.compose.resources.readResourceBytes("composeResources/dorbeza.app.generated.resources/$path")

  @ExperimentalResourceApi
  public fun getUri(path: String): String =
      org.jetbrains.compose.resources.getResourceUri("composeResources/dorbeza.app.generated.resources/$path")

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
