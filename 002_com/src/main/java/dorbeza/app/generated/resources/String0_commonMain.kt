/*
 * Registers each string resource under its key and exposes it as a Res.string extension property.
 * Every extension getter and every map entry reads the same lazy property in CommonMainString0,
 * whose initializer calls the matching init_ function here to build the StringResource. Each
 * StringResource points to one byte range of a single release strings file with an empty qualifier
 * set, so that item is the only candidate whatever the locale or theme.
 */
package dorbeza.app.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Adds all eleven keys to the given map, and reading each property here builds its StringResource
 * if it was not yet read. put replaces any earlier value under the same key, so calling this twice
 * on one map still leaves eleven entries.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  map.put("local_diagnostics_title", CommonMainString0.local_diagnostics_title)
  map.put("parental_controls_title", CommonMainString0.parental_controls_title)
  map.put("parental_enable", CommonMainString0.parental_enable)
  map.put("parental_groups_hint", CommonMainString0.parental_groups_hint)
  map.put("parental_groups_label", CommonMainString0.parental_groups_label)
  map.put("parental_lock_now", CommonMainString0.parental_lock_now)
  map.put("parental_pin_label", CommonMainString0.parental_pin_label)
  map.put("parental_unlock", CommonMainString0.parental_unlock)
  map.put("provider_replay_checking", CommonMainString0.provider_replay_checking)
  map.put("provider_replay_unavailable", CommonMainString0.provider_replay_unavailable)
  map.put("provider_replay_watch", CommonMainString0.provider_replay_watch)
}

/**
 * The getter adds no caching of its own and relies on the lazy property, so repeated reads return
 * one object.
 */
public val Res.string.local_diagnostics_title: StringResource
  get() = CommonMainString0.local_diagnostics_title

/**
 * The id is the key prefixed with "string:", and the key must match the map key used in the
 * collector above. The item's third and fourth arguments are a byte offset and a length inside the
 * file, here covering bytes 10 to 64.
 */
internal fun init_local_diagnostics_title(): StringResource =
    StringResource(
  id = "string:local_diagnostics_title", 
  key = "local_diagnostics_title",
  items = setOf(
    ResourceItem(
      setOf(),
      "composeResources/dorbeza.app.generated.resources/values/release_strings.commonMain.cvr",
      10,
      55,
    ),
  )
)

public val Res.string.parental_controls_title: StringResource
  get() = CommonMainString0.parental_controls_title

/**
 * The previous range covers bytes 10 to 64, so one byte at 65 lies between it and this range,
 * which starts at 66. Every later entry keeps the same one-byte gap, so offsets and lengths must
 * stay in step with the file's layout.
 */
internal fun init_parental_controls_title(): StringResource =
    StringResource(
  id = "string:parental_controls_title", 
  key = "parental_controls_title",
  items = setOf(
    ResourceItem(
      setOf(),
      "composeResources/dorbeza.app.generated.resources/values/release_strings.commonMain.cvr",
      66,
      55,
    ),
  )
)

public val Res.string.parental_enable: StringResource
  get() = CommonMainString0.parental_enable

internal fun init_parental_enable(): StringResource =
    StringResource(
  id = "string:parental_enable", 
  key = "parental_enable",
  items = setOf(
    ResourceItem(
      setOf(),
      "composeResources/dorbeza.app.generated.resources/values/release_strings.commonMain.cvr",
      122,
      43,
    ),
  )
)

public val Res.string.parental_groups_hint: StringResource
  get() = CommonMainString0.parental_groups_hint

/**
 * With a length of 140, this is the longest range here, covering bytes 166 to 305. The next range
 * begins at 307.
 */
internal fun init_parental_groups_hint(): StringResource =
    StringResource(
  id = "string:parental_groups_hint", 
  key = "parental_groups_hint",
  items = setOf(
    ResourceItem(
      setOf(),
      "composeResources/dorbeza.app.generated.resources/values/release_strings.commonMain.cvr",
      166,
      140,
    ),
  )
)

public val Res.string.parental_groups_label: StringResource
  get() = CommonMainString0.parental_groups_label

internal fun init_parental_groups_label(): StringResource =
    StringResource(
  id = "string:parental_groups_label", 
  key = "parental_groups_label",
  items = setOf(
    ResourceItem(
      setOf(),
      "composeResources/dorbeza.app.generated.resources/values/release_strings.commonMain.cvr",
      307,
      69,
    ),
  )
)

public val Res.string.parental_lock_now: StringResource
  get() = CommonMainString0.parental_lock_now

internal fun init_parental_lock_now(): StringResource =
    StringResource(
  id = "string:parental_lock_now", 
  key = "parental_lock_now",
  items = setOf(
    ResourceItem(
      setOf(),
      "composeResources/dorbeza.app.generated.resources/values/release_strings.commonMain.cvr",
      377,
      37,
    ),
  )
)

public val Res.string.parental_pin_label: StringResource
  get() = CommonMainString0.parental_pin_label

internal fun init_parental_pin_label(): StringResource =
    StringResource(
  id = "string:parental_pin_label", 
  key = "parental_pin_label",
  items = setOf(
    ResourceItem(
      setOf(),
      "composeResources/dorbeza.app.generated.resources/values/release_strings.commonMain.cvr",
      415,
      42,
    ),
  )
)

public val Res.string.parental_unlock: StringResource
  get() = CommonMainString0.parental_unlock

internal fun init_parental_unlock(): StringResource =
    StringResource(
  id = "string:parental_unlock", 
  key = "parental_unlock",
  items = setOf(
    ResourceItem(
      setOf(),
      "composeResources/dorbeza.app.generated.resources/values/release_strings.commonMain.cvr",
      458,
      51,
    ),
  )
)

public val Res.string.provider_replay_checking: StringResource
  get() = CommonMainString0.provider_replay_checking

internal fun init_provider_replay_checking(): StringResource =
    StringResource(
  id = "string:provider_replay_checking", 
  key = "provider_replay_checking",
  items = setOf(
    ResourceItem(
      setOf(),
      "composeResources/dorbeza.app.generated.resources/values/release_strings.commonMain.cvr",
      510,
      68,
    ),
  )
)

public val Res.string.provider_replay_unavailable: StringResource
  get() = CommonMainString0.provider_replay_unavailable

/**
 * Covers bytes 579 to 681, so the last entry below starts at 683.
 */
internal fun init_provider_replay_unavailable(): StringResource =
    StringResource(
  id = "string:provider_replay_unavailable", 
  key = "provider_replay_unavailable",
  items = setOf(
    ResourceItem(
      setOf(),
      "composeResources/dorbeza.app.generated.resources/values/release_strings.commonMain.cvr",
      579,
      103,
    ),
  )
)

public val Res.string.provider_replay_watch: StringResource
  get() = CommonMainString0.provider_replay_watch

/**
 * The last range ends at byte 727 (683 + 45 − 1), and no item here refers to anything after that
 * in the file.
 */
internal fun init_provider_replay_watch(): StringResource =
    StringResource(
  id = "string:provider_replay_watch", 
  key = "provider_replay_watch",
  items = setOf(
    ResourceItem(
      setOf(),
      "composeResources/dorbeza.app.generated.resources/values/release_strings.commonMain.cvr",
      683,
      45,
    ),
  )
)
