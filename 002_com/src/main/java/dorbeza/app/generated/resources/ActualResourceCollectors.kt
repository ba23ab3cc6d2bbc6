/*
 * Builds, on first read, maps from resource key to resource object for each resource kind on Res,
 * fills them through collector functions and then returns the same map on every later read.
 */
package dorbeza.app.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@ExperimentalResourceApi
actual val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    val map = mutableMapOf<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(map)
    map
}

/**
 * Reading this first runs _collectCommonMainString0Resources, which also forces every lazy string
 * in CommonMainString0 to be built.
 */
@ExperimentalResourceApi
actual val Res.allStringResources: Map<String, StringResource> by lazy {
    val map = mutableMapOf<String, StringResource>()
    _collectCommonMainString0Resources(map)
    map
}

/**
 * No collector runs here, so this map, like the plural and font maps below, stays empty and any
 * key lookup returns null.
 */
@ExperimentalResourceApi
actual val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    map
}

@ExperimentalResourceApi
actual val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    map
}

@ExperimentalResourceApi
actual val Res.allFontResources: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
    map
}
