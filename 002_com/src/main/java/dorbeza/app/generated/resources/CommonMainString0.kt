/*
 * Holds one StringResource per string key, each built by its matching init_ function only when the
 * property is first read, and reused after that. The Res.string extensions and the collector both
 * read these properties, so either path yields the same instance.
 */
package dorbeza.app.generated.resources

import org.jetbrains.compose.resources.StringResource

internal object CommonMainString0 {
  /**
   * Kotlin's lazy is synchronized by default, so concurrent first reads still call
   * init_local_diagnostics_title only once.
   */
  public val local_diagnostics_title: StringResource by 
      lazy { init_local_diagnostics_title() }

  public val parental_controls_title: StringResource by 
      lazy { init_parental_controls_title() }

  public val parental_enable: StringResource by 
      lazy { init_parental_enable() }

  public val parental_groups_hint: StringResource by 
      lazy { init_parental_groups_hint() }

  public val parental_groups_label: StringResource by 
      lazy { init_parental_groups_label() }

  public val parental_lock_now: StringResource by 
      lazy { init_parental_lock_now() }

  public val parental_pin_label: StringResource by 
      lazy { init_parental_pin_label() }

  public val parental_unlock: StringResource by 
      lazy { init_parental_unlock() }

  public val provider_replay_checking: StringResource by 
      lazy { init_provider_replay_checking() }

  public val provider_replay_unavailable: StringResource by 
      lazy { init_provider_replay_unavailable() }

  public val provider_replay_watch: StringResource by 
      lazy { init_provider_replay_watch() }
}
