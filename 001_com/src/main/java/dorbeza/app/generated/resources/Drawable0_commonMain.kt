/*
 * Defines four drawable resources. Each init function builds a resource from its id and packaged
 * PNG path. The Res.drawable extension properties return the cached instances held by
 * CommonMainDrawable0. The collector copies all four into a name-keyed map, which feeds the lazy
 * lookup in ActualResourceCollectors.
 */
package dorbeza.app.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi

/**
 * Keys drop the "drawable:" prefix that the resource ids carry, so map lookups use the plain image
 * name. Putting a key that is already present replaces the earlier entry.
 */
@InternalResourceApi
public fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("dorbeza_logo_website", CommonMainDrawable0.dorbeza_logo_website)
  map.put("favourites_reorder_help", CommonMainDrawable0.favourites_reorder_help)
  map.put("qr_activate", CommonMainDrawable0.qr_activate)
  map.put("qr_upload_playlist", CommonMainDrawable0.qr_upload_playlist)
}

/**
 * Goes through the lazy property, so init_dorbeza_logo_website runs at most once no matter how
 * often this is read.
 */
public val Res.drawable.dorbeza_logo_website: DrawableResource
  get() = CommonMainDrawable0.dorbeza_logo_website

/**
 * The single ResourceItem has an empty qualifier set, so this PNG is the only variant offered for
 * the image. The path points into the package's composeResources drawable folder.
 */
internal fun init_dorbeza_logo_website(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:dorbeza_logo_website",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dorbeza.app.generated.resources/drawable/dorbeza_logo_website.png", -1, -1),
    )
)

public val Res.drawable.favourites_reorder_help: DrawableResource
  get() = CommonMainDrawable0.favourites_reorder_help

internal fun init_favourites_reorder_help(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:favourites_reorder_help",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dorbeza.app.generated.resources/drawable/favourites_reorder_help.png", -1, -1),
    )
)

public val Res.drawable.qr_activate: DrawableResource
  get() = CommonMainDrawable0.qr_activate

internal fun init_qr_activate(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:qr_activate",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dorbeza.app.generated.resources/drawable/qr_activate.png", -1, -1),
    )
)

public val Res.drawable.qr_upload_playlist: DrawableResource
  get() = CommonMainDrawable0.qr_upload_playlist

internal fun init_qr_upload_playlist(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:qr_upload_playlist",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dorbeza.app.generated.resources/drawable/qr_upload_playlist.png", -1, -1),
    )
)
