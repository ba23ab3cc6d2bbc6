/*
 * Builds maps from resource name to Compose resource object, one per resource kind, and exposes
 * them as extension properties on Res. Each map is filled lazily on first read and then reused.
 * Only the drawable map calls a collector, so the string, string-array, plural and font maps stay
 * empty. Drawable keys are the bare names the collector inserts, such as "qr_activate".
 */
package dorbeza.app.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
private val allDrawableResourcesLazy: Map<String, DrawableResource> by lazy {
  val result = mutableMapOf<String, DrawableResource>()
  // The collector fills the map by reading each CommonMainDrawable0 property, so every lazy
  // drawable is created at this point.
  _collectCommonMainDrawable0Resources(result)
  result
}

private val allStringResourcesLazy: Map<String, StringResource> by lazy {
  val result = mutableMapOf<String, StringResource>()
  
  result
}

private val allStringArrayResourcesLazy: Map<String, StringArrayResource> by lazy {
  val result = mutableMapOf<String, StringArrayResource>()
  
  result
}

private val allPluralStringResourcesLazy: Map<String, PluralStringResource> by lazy {
  val result = mutableMapOf<String, PluralStringResource>()
  
  result
}

private val allFontResourcesLazy: Map<String, FontResource> by lazy {
  val result = mutableMapOf<String, FontResource>()
  
  result
}

/**
 * Every read returns the single map the lazy delegate built once.
 */
@ExperimentalResourceApi
public val Res.allDrawableResources: Map<String, DrawableResource>
  get() = allDrawableResourcesLazy

@ExperimentalResourceApi
public val Res.allStringResources: Map<String, StringResource>
  get() = allStringResourcesLazy

@ExperimentalResourceApi
public val Res.allStringArrayResources: Map<String, StringArrayResource>
  get() = allStringArrayResourcesLazy

@ExperimentalResourceApi
public val Res.allPluralStringResources: Map<String, PluralStringResource>
  get() = allPluralStringResourcesLazy

@ExperimentalResourceApi
public val Res.allFontResources: Map<String, FontResource>
  get() = allFontResourcesLazy
