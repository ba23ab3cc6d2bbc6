/*
 * Holds one lazily created DrawableResource per image. Each is built by its init function on first
 * access, and every later read reuses that instance.
 */
package dorbeza.app.generated.resources

import org.jetbrains.compose.resources.DrawableResource

internal object CommonMainDrawable0 {
  public val dorbeza_logo_website: DrawableResource by lazy {
      init_dorbeza_logo_website()
    }

  public val favourites_reorder_help: DrawableResource by lazy {
      init_favourites_reorder_help()
    }

  public val qr_activate: DrawableResource by lazy {
      init_qr_activate()
    }

  public val qr_upload_playlist: DrawableResource by lazy {
      init_qr_upload_playlist()
    }
}
