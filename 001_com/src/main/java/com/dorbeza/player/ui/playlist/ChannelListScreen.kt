/*
 * Draws the playlist browsing screen. A top bar holds the content sections, a left rail switches
 * between the group list and the entries of the selected group, and a right pane shows the live
 * preview and details of the focused row. Data comes from AppViewModel flows collected as Compose
 * state. Locally remembered flags (overlay open, rail mode, search visibility, last activity time)
 * key LaunchedEffects that scroll, move focus and hide the overlay. Programme lists for the
 * focused and preview channels are stored as pairs tagged with a channel id, and readers check
 * that id before showing them. Tapping a live row starts the mini player, and tapping the row
 * already in it hands it to onPlay.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.ui.components.LockedFeature
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.SeriesEpisode
import com.dorbeza.player.data.repository.seriesEpisodes
import com.dorbeza.player.ui.player.nextSeriesEpisode
import com.dorbeza.player.util.BackHandler
import com.dorbeza.player.viewmodel.AppViewModel
import com.dorbeza.player.viewmodel.ContentSection
import com.dorbeza.player.viewmodel.PlaybackProgress
import com.dorbeza.player.viewmodel.PlayerItem
import dorbeza.app.generated.resources.Res
import dorbeza.app.generated.resources.favourites_reorder_help
import dorbeza.app.generated.resources.provider_replay_checking
import dorbeza.app.generated.resources.provider_replay_unavailable
import dorbeza.app.generated.resources.provider_replay_watch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * One hour in milliseconds, used to build the guide window from six hours before now to
 * twenty-four hours after.
 */
private const val HOUR_MS = 3_600_000L

/** Genres the Movies and Series rails are built from, matched against group and title. */
private val VOD_GENRES = listOf(
    VodGenreDef("Action", listOf("action", "thriller")),
    VodGenreDef("Comedy", listOf("comedy")),
    VodGenreDef("Drama", listOf("drama")),
    VodGenreDef("Family", listOf("kids", "family", "animation")),
    VodGenreDef("Documentary", listOf("documentary")),
)

/**
 * The channel list and guide of the selected playlist.
 *
 * [onPreviewBoundsChanged] receives the window bounds of the preview area (Rect.Zero once it
 * leaves), [onPreviewSuppressedChanged] whether the section hides the live preview.
 * [onOpenMultiscreen] and [onOpenRecordings] open those screens.
 */
@Composable
internal fun ChannelListScreen(
    vm: AppViewModel,
    onPlay: (ChannelFavouriteRow) -> Unit,
    onPreviewGuideChannel: (ChannelFavouriteRow) -> Unit,
    onBack: () -> Unit,
    onPreviewBoundsChanged: (Rect) -> Unit = {},
    onPreviewSuppressedChanged: (Boolean) -> Unit = {},
    onOpenMultiscreen: () -> Unit = {},
    onOpenRecordings: () -> Unit = {},
) {
    // The State object is kept as well as its value so that helpers running in coroutines
    // (overlayAutoHide, returnFromFullscreen, awaitPlayingChannel) can read the latest uiState
    // later, while state is this composition's snapshot.
    val uiState = vm.uiState.collectAsState()
    val state = uiState.value
    val playlists by vm.playlists.collectAsState()
    val groups by vm.groups.collectAsState()
    val groupCounts by vm.groupCounts.collectAsState()
    val favouriteCount by vm.favouriteCount.collectAsState()
    val channels by vm.channels.collectAsState()
    val recommended by vm.recommendedMovies.collectAsState()
    val recent by vm.recent.collectAsState()
    val previewChannel by vm.miniPlayerChannel.collectAsState()
    val scope = rememberCoroutineScope()

    // Groups shows the group list and Channels shows the selected group's entries; the focus and
    // scroll effects below are keyed on this value, so changing it runs them again.
    val leftRailMode = remember { mutableStateOf(LeftRailMode.Groups) }
    // Starts true; when false, only the preview and a button to reopen are drawn, and key events
    // go to overlayKeys instead of activityKeys.
    val isOverlayOpen = remember { mutableStateOf(true) }
    // Written by the key handlers; because the auto-hide effect is keyed on it, each update
    // cancels the running wait and starts a fresh one.
    val lastActivityTime = remember { mutableStateOf(System.currentTimeMillis()) }
    // Holds the player item seen last time, handed to returnFromFullscreen together with uiState
    // to compare against the current one.
    val prevPlayerItem = remember { mutableStateOf<PlayerItem?>(null) }
    val returningFromFullscreen = remember { mutableStateOf(false) }
    val groupRailHasFocus = remember { mutableStateOf(false) }
    // A one-shot request: the effect keyed on it scrolls to the top, asks for focus and sets it
    // back to false, so a later true triggers it again.
    val focusFirstChannelOnOpen = remember { mutableStateOf(false) }
    // The checkbox view of this playlist's group selection; it is reloaded from the view model
    // after each toggle rather than edited in place.
    val localSelectedGroups = remember { mutableStateOf(emptySet<String>()) }
    val mobileGroupFilterQuery = remember { mutableStateOf("") }
    val showSearchField = remember { mutableStateOf(false) }
    val showReorderHelp = remember { mutableStateOf(false) }
    // Seeded with the selected group only on first composition, since remember has no key here.
    val focusedGroup = remember { mutableStateOf(state.selectedGroup) }
    // A pair of channel id and programmes, with -1 meaning nothing loaded; readers compare the id
    // with the current row so that one channel's guide is never shown under another while the new
    // list loads.
    val focusedProgrammes = remember { mutableStateOf(-1L to emptyList<EpgProgrammeEntity>()) }
    val previewProgrammes = remember { mutableStateOf(-1L to emptyList<EpgProgrammeEntity>()) }
    val channelFocusRequester = remember { FocusRequester() }
    val channelListState = rememberLazyListState()
    // Both handlers are remembered once and hold the same state objects, so they stay valid across
    // recompositions without being rebuilt.
    val activityKeys = remember { ActivityTimeKeyHandler(lastActivityTime) }
    val overlayKeys = remember { OverlayKeyHandler(lastActivityTime, isOverlayOpen) }

    // Null when no playlist matches the selected id; the search entry and group checkboxes are
    // then not offered.
    val selectedPlaylist = playlists.firstOrNull { it.id == state.selectedPlaylistId }
    val section = state.contentSection
    // True for Movies and Series; those sections draw no live preview and report suppression
    // upward.
    val vodSection = section == ContentSection.MOVIES || section == ContentSection.SERIES
    // Looked up in the current channel list; null when the selected id is not in it, and the right
    // pane then shows a prompt instead of details.
    val focusedRow = channels.firstOrNull { it.id == state.selectedChannelId }
    // Compared ignoring case, so "favourites" also turns on the reorder help and the move buttons.
    val inFavourites = state.selectedGroup.equals("Favourites", ignoreCase = true)

    // Runs again whenever another playlist is selected.
    LaunchedEffect(state.selectedPlaylistId) { prefetchEpg(vm) }
    // Runs on entering Series, and again if the playlist changes while Series is shown.
    LaunchedEffect(section, state.selectedPlaylistId) {
        if (section == ContentSection.SERIES) DiscoverShowsFunction(vm)()
    }
    // Any change of the open flag, the activity time or the player item cancels this run and
    // starts a new one, which restarts the idle timer.
    LaunchedEffect(isOverlayOpen.value, lastActivityTime.value, state.currentPlayerItem) {
        overlayAutoHide(isOverlayOpen, uiState, lastActivityTime)
    }
    // Runs on every change of the current player item, passing the state that the return from
    // fullscreen reopens and scrolls with.
    LaunchedEffect(state.currentPlayerItem) {
        returnFromFullscreen(prevPlayerItem, uiState, returningFromFullscreen, isOverlayOpen)
    }
    // Runs whenever the overlay opens or closes or the rail mode changes, passing the requester
    // attached to the channel LazyColumn.
    LaunchedEffect(isOverlayOpen.value, leftRailMode.value) {
        focusChannelListIfNeeded(isOverlayOpen, leftRailMode, channelFocusRequester)
    }
    // Only the true case does work; setting it back to false at the end is what lets the next
    // request fire.
    LaunchedEffect(focusFirstChannelOnOpen.value) {
        if (focusFirstChannelOnOpen.value) {
            channelListState.scrollToItem(0)
            requestChannelFocusEffect(channelFocusRequester)
            focusFirstChannelOnOpen.value = false
        }
    }
    // Brings the playing channel into view, again when coming back from fullscreen.
    LaunchedEffect(returningFromFullscreen.value, leftRailMode.value) {
        // Gives up when no playing channel is returned; otherwise the list scrolls to the index
        // that playingItemIndex finds by matching ids in channels.
        val playing = awaitPlayingChannel(uiState, uiState.value.miniPlayerChannelId) ?: return@LaunchedEffect
        channelListState.scrollToItem(playingItemIndex(channels, playing) { it.id })
    }
    // Clearing the view model query as well as the local filter keeps the channel list from
    // staying filtered after the field is gone.
    val closeSearch = {
        showSearchField.value = false
        mobileGroupFilterQuery.value = ""
        vm.setQuery("")
    }
    // Back closes the search first, then leaves the screen.
    BackHandler(onBack = { if (showSearchField.value) closeSearch() else onBack() })
    // While the field is shown, the SearchSessionDisposable is what gets disposed when it hides or
    // the screen leaves; otherwise nothing is registered.
    DisposableEffect(showSearchField.value) {
        if (showSearchField.value) SearchSessionDisposable() else onDispose { }
    }
    // Reports the new value at once on each change; the disposer returned here is given the same
    // callback for when the effect leaves.
    DisposableEffect(vodSection) {
        onPreviewSuppressedChanged(vodSection)
        PreviewSuppressedDisposer(onPreviewSuppressedChanged)
    }
    // Only live rows load a guide; when the focused id changes, the previous collection is
    // cancelled. The window for now = 12:00 runs from 06:00 to 12:00 the next day, and
    // ensureGuideEpg is awaited before the observation begins.
    LaunchedEffect(focusedRow?.id) {
        val row = focusedRow ?: return@LaunchedEffect
        if (row.contentType != ChannelContentType.LIVE) return@LaunchedEffect
        val now = System.currentTimeMillis()
        vm.ensureGuideEpg(row, now - 6 * HOUR_MS, now + 24 * HOUR_MS)
        vm.observeProgrammesWindow(row, now - 6 * HOUR_MS, now + 24 * HOUR_MS)
            .collect(FocusedProgrammesCollector(row, focusedProgrammes))
    }
    // Restarts when the preview channel changes, cancelling the previous collection; with no
    // preview channel it does nothing.
    LaunchedEffect(previewChannel?.id) {
        val row = previewChannel ?: return@LaunchedEffect
        vm.observeProgrammes(row).collect(PreviewProgrammesCollector(row, previewProgrammes))
    }

    // The Box is focusable so that it receives key events; the handler is chosen by whether the
    // overlay is open.
    Box(
        Modifier.fillMaxSize()
            .onPreviewKeyEvent(if (isOverlayOpen.value) activityKeys else overlayKeys)
            .focusable()
    ) {
        // With the overlay closed, only the preview (left out for VOD sections) and a reopen
        // button are drawn, and the rest of the layout is skipped.
        if (!isOverlayOpen.value) {
            Column(Modifier.padding(12.dp)) {
                if (!vodSection) PreviewArea(previewChannel, previewProgrammes.value, onPreviewBoundsChanged)
                TextButton(onClick = { isOverlayOpen.value = true }) { Text("Show channel list") }
            }
            return@Box
        }
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("Back") }
                // One chip per ContentSection entry in declaration order; the chip of the current
                // section shows as selected.
                ContentSection.entries.forEach { entry ->
                    FilterChip(
                        selected = section == entry,
                        onClick = { vm.showContentSection(entry) },
                        label = { Text(sectionLabel(entry)) },
                    )
                }
                Text(selectedPlaylist?.name.orEmpty())
                // The Multiscreen button is placed inside LockedFeature for
                // PremiumFeature.MULTISCREEN.
                LockedFeature(PremiumFeature.MULTISCREEN) { TextButton(onClick = onOpenMultiscreen) { Text("Multiscreen") } }
                TextButton(onClick = onOpenRecordings) { Text("Recordings") }
            }
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(
                            selected = leftRailMode.value == LeftRailMode.Groups,
                            onClick = { leftRailMode.value = LeftRailMode.Groups },
                            label = { Text("Groups") },
                        )
                        // The chip names the currently selected group, so it shows which list the
                        // Channels mode will open.
                        FilterChip(
                            selected = leftRailMode.value == LeftRailMode.Channels,
                            onClick = { leftRailMode.value = LeftRailMode.Channels },
                            label = { Text("Channels: ${state.selectedGroup}") },
                        )
                    }
                    // Each keystroke updates both the local filter, which narrows the group rail,
                    // and the view model query, which feeds channelListEntries.
                    if (showSearchField.value) {
                        OutlinedTextField(
                            value = mobileGroupFilterQuery.value,
                            onValueChange = {
                                mobileGroupFilterQuery.value = it
                                vm.setQuery(it)
                            },
                            placeholder = ComposableSingletonsChannelListScreenKt.`lambda$2118236294`,
                            leadingIcon = ComposableSingletonsChannelListScreenKt.`lambda$1659600775`,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        TextButton(onClick = closeSearch) { Text("Close search") }
                    } else if (selectedPlaylist != null) {
                        // Opening search runs openLiveSearch in a coroutine and gives it the state
                        // holders it may change (rail mode, focus flags, the group selection, the
                        // filter and field visibility).
                        Box(Modifier.clickable {
                            scope.launch {
                                openLiveSearch(
                                    vm, selectedPlaylist, leftRailMode, groupRailHasFocus, focusFirstChannelOnOpen,
                                    localSelectedGroups, mobileGroupFilterQuery, showSearchField,
                                )
                            }
                        }) { ComposableSingletonsChannelListScreenKt.`lambda$887067467`() }
                    }
                    if (leftRailMode.value == LeftRailMode.Groups) {
                        // Surrounding spaces are trimmed: "  news " filters with "news" and
                        // matches a group named "World News".
                        val filter = mobileGroupFilterQuery.value.trim()
                        // Filtering applies only while the field is open and the trimmed text is
                        // not empty; otherwise every group is listed.
                        val shownGroups = if (showSearchField.value && filter.isNotEmpty()) {
                            groups.filter { it.contains(filter, ignoreCase = true) }
                        } else {
                            groups
                        }
                        // Picking a group stores it in the view model, switches the rail to its
                        // entries and asks for focus on the first one.
                        val onGroupSelect: (String) -> Unit = { group ->
                            vm.setGroup(group)
                            leftRailMode.value = LeftRailMode.Channels
                            focusFirstChannelOnOpen.value = true
                        }
                        LazyColumn(Modifier.weight(1f)) {
                            // Group keys carry a "group:" prefix so they cannot collide with the
                            // "recent:" and recent title keys in the same list.
                            items(
                                count = shownGroups.size,
                                key = LazyItemKey({ "group:$it" }, shownGroups),
                                contentType = LazyItemContentType(NullContentType, shownGroups),
                            ) { index ->
                                val group = shownGroups[index]
                                // Favourites uses favouriteCount; other groups use groupCounts,
                                // and a group with no count shows its bare name. For example,
                                // Sports with 12 shows "Sports (12)".
                                val label = when {
                                    group.equals("Favourites", ignoreCase = true) -> "$group ($favouriteCount)"
                                    else -> groupCounts[group]?.let { "$group ($it)" } ?: group
                                }
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // While searching, a group can be kept in or taken out of
                                    // this playlist's group filter.
                                    if (showSearchField.value && selectedPlaylist != null && group != "All" && group != "Favourites") {
                                        // After a toggle, the stored selection is read back so the
                                        // checkbox mirrors what the view model kept.
                                        Checkbox(
                                            checked = group in localSelectedGroups.value,
                                            onCheckedChange = { checked ->
                                                vm.setPlaylistGroupSelected(selectedPlaylist.id, group, checked)
                                                localSelectedGroups.value = vm.selectedGroupsForPlaylist(selectedPlaylist.id)
                                            },
                                        )
                                    }
                                    // Both actions receive the same onGroupSelect and group; which
                                    // one is used depends only on whether search is open.
                                    TextButton(
                                        onClick = if (showSearchField.value) GroupSelectAction2(onGroupSelect, group)
                                        else GroupSelectAction(onGroupSelect, group),
                                        modifier = Modifier.onFocusChanged {
                                            // Focusing a group marks the group rail as focused and
                                            // passes the group with focusedGroup.
                                            if (it.isFocused) GroupFocusAction(group, { groupRailHasFocus.value = true }, focusedGroup)()
                                        },
                                    ) {
                                        // A bullet marks the group currently selected in the view
                                        // model, not just the focused one.
                                        Text(if (group == state.selectedGroup) "• $label" else label)
                                    }
                                }
                            }
                            // The recent section comes after the groups only when there are recent
                            // items; playing and clearing go to the view model.
                            if (recent.isNotEmpty()) {
                                item(key = "recent-title") { Text("Recent", style = MaterialTheme.typography.titleSmall) }
                                items(recent, key = { "recent:${it.id}" }) { item ->
                                    TextButton(onClick = { vm.playRecent(item) }) { Text(item.channelName) }
                                }
                                item(key = "recent-clear") {
                                    TextButton(onClick = { vm.clearRecent() }) { Text("Clear recent") }
                                }
                            }
                        }
                    } else {
                        // The reorder help is offered only inside Favourites, where the move
                        // buttons also appear.
                        if (inFavourites) {
                            TextButton(onClick = { showReorderHelp.value = !showReorderHelp.value }) {
                                Text(if (showReorderHelp.value) "Hide reorder help" else "How to reorder favourites")
                            }
                            if (showReorderHelp.value) {
                                Image(painterResource(Res.drawable.favourites_reorder_help), contentDescription = "Reordering favourites")
                            }
                        }
                        // The entries are rebuilt only when one of these keys changes, not on
                        // every recomposition.
                        val listed = remember(channels, recommended, section, state.selectedGroup, state.query) {
                            channelListEntries(channels, recommended, section, state.selectedGroup, state.query)
                        }
                        // The message sits above the list, which still takes its space and stays
                        // the focus target.
                        if (listed.isEmpty()) Text("No channels")
                        // The FocusRequester is attached here, so the focus effects land on this
                        // list.
                        LazyColumn(
                            Modifier.weight(1f).focusRequester(channelFocusRequester).focusable(),
                            state = channelListState,
                        ) {
                            // Rail headers are keyed "rail:<title>" and rows by their id.
                            items(
                                count = listed.size,
                                key = LazyItemKey({ if (it is VodSection) "rail:${it.title}" else (it as ChannelFavouriteRow).id }, listed),
                                contentType = LazyItemContentType(NullContentType, listed),
                            ) { index ->
                                when (val entry = listed[index]) {
                                    is VodSection -> Text(
                                        "${entry.title} · ${entry.subtitle}",
                                        style = MaterialTheme.typography.titleSmall,
                                        modifier = Modifier.padding(top = 8.dp),
                                    )
                                    is ChannelFavouriteRow -> ChannelRow(
                                        row = entry,
                                        focused = entry.id == state.selectedChannelId,
                                        onSelect = {
                                            when {
                                                // A movie or series row only becomes selected and
                                                // shows its details; a live row already in the mini
                                                // player opens in full through onPlay; any other
                                                // live row starts in the mini player, so two taps
                                                // move a channel from preview to full playback.
                                                entry.contentType != ChannelContentType.LIVE -> vm.selectChannel(entry)
                                                entry.id == state.miniPlayerChannelId -> onPlay(entry)
                                                else -> vm.playInMini(entry)
                                            }
                                        },
                                        onFocus = { if (entry.contentType == ChannelContentType.LIVE) onPreviewGuideChannel(entry) else vm.selectChannel(entry) },
                                        onFavourite = { ToggleFavouriteListFunction(vm)(entry) },
                                        onMove = if (inFavourites) { direction -> MoveFavouriteFunction(vm)(entry, direction) } else null,
                                    )
                                }
                            }
                        }
                    }
                }
                // The weights 1 and 1.4 give the right pane about 58% of the width.
                Column(Modifier.weight(1.4f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (!vodSection) PreviewArea(previewChannel, previewProgrammes.value, onPreviewBoundsChanged)
                    when {
                        focusedRow == null -> Text("Choose a channel to see its details")
                        // Programmes are passed only when their tag matches this row, so an empty
                        // list, and "No guide", shows until the new guide arrives.
                        focusedRow.contentType == ChannelContentType.LIVE -> LiveDetails(
                            vm, focusedRow,
                            focusedProgrammes.value.takeIf { it.first == focusedRow.id }?.second.orEmpty(),
                            onPlay,
                        )
                        focusedRow.contentType == ChannelContentType.MOVIE -> MovieDetails(vm, focusedRow)
                        else -> SeriesDetails(vm, focusedRow)
                    }
                }
            }
        }
    }
}

/**
 * The when covers all four ContentSection values with no else, so adding a section makes this fail
 * to compile until it has a label.
 */
private fun sectionLabel(section: ContentSection): String = when (section) {
    ContentSection.LIVE -> "Live"
    ContentSection.MOVIES -> "Movies"
    ContentSection.SERIES -> "Series"
    ContentSection.SPORT -> "Sport"
}

/**
 * The rows of the channel rail. Movies and Series list each title once; browsing all of them
 * without a search groups them into rails (recommended, then genres, then the rest).
 */
private fun channelListEntries(
    channels: List<ChannelFavouriteRow>,
    recommended: List<ChannelFavouriteRow>,
    section: ContentSection,
    group: String,
    query: String,
): List<Any> {
    // Live and Sport return the channel list unchanged.
    if (section != ContentSection.MOVIES && section != ContentSection.SERIES) return channels
    // Movies and Series entries from channels are deduplicated first, and every later step works
    // on titles.
    val titles = deduplicateVodTitles(channels)
    // A specific group or a non-blank search gives the flat list of titles, with no rail headers.
    if (group != "All" || query.isNotBlank()) return titles
    // A title joins a genre when any term appears, ignoring case, in its group title or its name,
    // so a title grouped as "Family Action" falls under both Action and Family.
    val genreRails = VOD_GENRES.map { genre ->
        genre.label to titles.filter { row ->
            genre.terms.any { term ->
                row.groupTitle.orEmpty().contains(term, ignoreCase = true) || row.name.contains(term, ignoreCase = true)
            }
        }
    }
    // Rails come in the order Recommended, the five genres, then All titles; Int.MAX_VALUE means
    // no rail is cut short.
    val rails = buildDistinctVodRails(
        listOf("Recommended" to recommended) + genreRails + listOf("All titles" to titles),
        limitPerRail = Int.MAX_VALUE,
    )
    // Each rail becomes a VodSection header followed by its items; a Comedy rail of 3 gives a
    // header with subtitle "3 titles" and then 3 rows.
    return rails.flatMap { (title, items) ->
        listOf(VodSection(title, "${items.size} titles", items)) + items
    }
}

/**
 * One row of the channel rail: a tap selects it, holding it marks or unmarks it as a favourite.
 */
@Composable
private fun ChannelRow(
    row: ChannelFavouriteRow,
    focused: Boolean,
    onSelect: () -> Unit,
    onFocus: () -> Unit,
    onFavourite: () -> Unit,
    onMove: ((Int) -> Unit)?,
) {
    // The long press flag and job sit in remembered one-element arrays, so the gesture coroutine
    // and longPressFavourite share mutable cells that survive recomposition and never cause one.
    val scope = rememberCoroutineScope()
    val lpFired = remember { arrayOf<Boolean?>(false) }
    val lpJob = remember { arrayOf<Job?>(null) }
    // pointerInput is keyed only on row.id and is not restarted when callbacks change; these
    // updated states let it call the latest select and favourite lambdas.
    val select by rememberUpdatedState(onSelect)
    val favourite by rememberUpdatedState(onFavourite)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            (if (focused) "› " else "") + (if (row.isFavourite) "★ " else "") + row.name,
            modifier = Modifier.weight(1f).heightIn(min = 36.dp).padding(vertical = 8.dp)
                .onFocusChanged { if (it.isFocused) onFocus() }
                .focusable()
                .pointerInput(row.id) {
                    // Each press clears the flag, starts longPressFavourite and waits for release
                    // or cancellation, then cancels the job, so a short press stops it. onTap
                    // selects only when the flag does not hold true, so a press that set it does
                    // not also select.
                    detectTapGestures(
                        onPress = {
                            lpFired[0] = false
                            lpJob[0] = scope.launch { longPressFavourite(lpFired, lpJob, favourite) }
                            tryAwaitRelease()
                            lpJob[0]?.cancel()
                            lpJob[0] = null
                        },
                        onTap = { if (lpFired[0] != true) select() },
                    )
                },
        )
        // The move buttons appear only when onMove is given (in Favourites); -1 moves the row up
        // and 1 moves it down.
        if (onMove != null) {
            TextButton(onClick = { onMove(-1) }) { Text("Move up") }
            TextButton(onClick = { onMove(1) }) { Text("Move down") }
        }
    }
}

/**
 * The live preview: where the playing channel's picture goes, with what it shows now and next.
 */
@Composable
private fun PreviewArea(
    channel: ChannelFavouriteRow?,
    programmes: Pair<Long, List<EpgProgrammeEntity>>,
    onPreviewBoundsChanged: (Rect) -> Unit,
) {
    // Runs once per entry into composition; PreviewBoundsReset receives the callback as this
    // effect's disposer.
    DisposableEffect(Unit) { PreviewBoundsReset(onPreviewBoundsChanged) }
    // onGloballyPositioned reports the window bounds every time the area is laid out or moves,
    // which keeps the caller's bounds current.
    Column(
        Modifier.fillMaxWidth().heightIn(min = 120.dp)
            .onGloballyPositioned { onPreviewBoundsChanged(it.boundsInWindow()) }
    ) {
        // The area is still laid out and reports bounds when nothing is playing; only the text
        // changes.
        if (channel == null) {
            Text("Nothing playing")
            return@Column
        }
        Text("Playing: ${channel.name}", style = MaterialTheme.typography.titleSmall)
        // Programmes are used only when their tag matches this channel; the first two in list
        // order are labelled Now and Next.
        programmes.takeIf { it.first == channel.id }?.second.orEmpty().take(2).forEachIndexed { index, programme ->
            Text("${if (index == 0) "Now" else "Next"}: ${timeSpan(programme)} ${programme.title}")
        }
    }
}

/**
 * The guide of a live channel from the stored EPG; a past programme offers the provider's
 * catch-up when it has one, a coming one its recording (alone or as a series).
 */
@Composable
private fun LiveDetails(
    vm: AppViewModel,
    row: ChannelFavouriteRow,
    programmes: List<EpgProgrammeEntity>,
    onPlay: (ChannelFavouriteRow) -> Unit,
) {
    // Remembered per row id, so moving to another channel drops the chosen programme, its URL and
    // the checking flag.
    val replayTarget = remember(row.id) { mutableStateOf<EpgProgrammeEntity?>(null) }
    val replayUrl = remember(row.id) { mutableStateOf<String?>(null) }
    val replayChecking = remember(row.id) { mutableStateOf(false) }
    // Choosing a past programme clears the old URL, shows the checking text and fetches the
    // catch-up URL; a thrown error becomes null (shown as unavailable), and choosing another
    // programme cancels a fetch still running.
    LaunchedEffect(replayTarget.value) {
        val programme = replayTarget.value ?: return@LaunchedEffect
        replayUrl.value = null
        replayChecking.value = true
        replayUrl.value = runCatching { vm.providerReplayUrl(row, programme) }.getOrNull()
        replayChecking.value = false
    }
    Text(row.name, style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The play button hands the row to onPlay, so playback goes through the screen's caller.
        Button(onClick = { onPlay(row) }, content = ComposableSingletonsChannelListScreenKt.`lambda$1745656017`)
        FavouriteButton(vm, row)
        // Reloading the guide is left to the view model; the observation in ChannelListScreen
        // delivers the new programmes.
        OutlinedButton(onClick = { vm.reloadEpg() }, content = ComposableSingletonsChannelListScreenKt.`lambda$1317398891`)
    }
    // The message is shown above an empty guide list.
    if (programmes.isEmpty()) Text("No guide for this channel")
    // now is read once per composition, so past and now markers update only when this recomposes.
    val now = System.currentTimeMillis()
    LazyColumn {
        items(programmes, key = { it.id }) { programme ->
            val past = programme.stopMillis <= now
            // A programme whose stop time is at or before now counts as past, and only past ones
            // can be tapped for catch-up.
            Column(
                Modifier.fillMaxWidth()
                    .then(if (past) Modifier.clickable { replayTarget.value = programme } else Modifier)
                    .padding(vertical = 4.dp)
            ) {
                // The window includes the start and excludes the stop: a programme ending exactly
                // now is past and is not marked.
                val marker = if (programme.startMillis <= now && now < programme.stopMillis) " (now)" else ""
                Text("${timeSpan(programme)} ${programme.title}$marker")
                programme.description?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Recording is offered for any programme not yet ended, including the one on air
                // now.
                if (!past) Row {
                    TextButton(onClick = { vm.scheduleRecording(row, programme) }) { Text("Record") }
                    TextButton(onClick = { vm.scheduleRecording(row, programme, recordSeries = true) }) { Text("Record series") }
                }
                // The catch-up status appears only under the chosen programme, which is compared
                // by equality.
                if (replayTarget.value == programme) {
                    val url = replayUrl.value
                    when {
                        replayChecking.value -> Text(stringResource(Res.string.provider_replay_checking))
                        url == null -> Text(stringResource(Res.string.provider_replay_unavailable))
                        else -> TextButton(onClick = { vm.playProviderReplay(row, programme, url) }) {
                            Text(stringResource(Res.string.provider_replay_watch))
                        }
                    }
                }
            }
        }
    }
}

/**
 * A movie: watch it, or resume where it stopped or start it over.
 */
@Composable
private fun MovieDetails(vm: AppViewModel, row: ChannelFavouriteRow) {
    // Read again whenever playback starts or ends, when the saved progress changes.
    vm.uiState.collectAsState().value.currentPlayerItem
    // With no saved progress, an empty PlaybackProgress is used, and the plain play button is
    // shown.
    val progress = PlaybackProgressForFunction(vm)(row) ?: PlaybackProgress()
    // Title and group title head the pane before the play buttons.
    Text(row.name, style = MaterialTheme.typography.titleMedium)
    row.groupTitle?.let { Text(it) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Resume is offered only for a started, unfinished movie past position 0; at 5,025,000 ms
        // the button reads "Resume from 1:23:45".
        if (progress.wasPlayed && !progress.finished && progress.positionMs > 0L) {
            Button(onClick = { ResumeVodFunction(vm)(row) }) { Text("Resume from ${clock(progress.positionMs)}") }
            OutlinedButton(onClick = { PlayVodFromStartFunction(vm)(row) }) { Text("Start over") }
        } else {
            // A movie never played, finished, or at position 0 gets the single play button.
            Button(onClick = { PlayFunction(vm)(row) }, content = ComposableSingletonsChannelListScreenKt.`lambda$1745656017`)
        }
        FavouriteButton(vm, row)
    }
    // Finished movies show a marker under the buttons, whichever play button is offered.
    if (progress.finished) Text("Watched")
}

/**
 * A series: its episodes with their progress, and the episode to continue with.
 */
@Composable
private fun SeriesDetails(vm: AppViewModel, row: ChannelFavouriteRow) {
    // Null means still loading; an empty list means none came back or the lookup failed.
    val episodes = remember(row.id) { mutableStateOf<List<SeriesEpisode>?>(null) }
    // Read only so this recomposes when playback starts or ends, which refreshes the episode
    // progress.
    vm.uiState.collectAsState().value.currentPlayerItem
    // Loaded once per series id; any exception becomes an empty list, so the pane shows "No
    // episodes found" instead of failing.
    LaunchedEffect(row.id) { episodes.value = runCatching { vm.repository.seriesEpisodes(row) }.getOrDefault(emptyList()) }
    val progressFor = PlaybackProgressForEpisodeFunction(vm)
    val play = PlaySeriesEpisodeFunction(vm)
    Text(row.name, style = MaterialTheme.typography.titleMedium)
    FavouriteButton(vm, row)
    val list = episodes.value
    when {
        list == null -> Text("Loading episodes…")
        list.isEmpty() -> Text("No episodes found")
        else -> {
            // Each episode's progress is read once per composition and looked up from this map
            // afterwards; missing progress becomes an empty PlaybackProgress.
            val progress = list.associateWith { progressFor(row, it) ?: PlaybackProgress() }
            // The latest episode played: resumed while unfinished, else followed by the next one.
            val last = list.filter { progress.getValue(it).wasPlayed }.maxByOrNull { progress.getValue(it).updatedAt }
            // No played episode gives no button; a finished last episode offers the next one when
            // nextSeriesEpisode finds it; an unfinished one offers to continue it.
            val upNext = when {
                last == null -> null
                progress.getValue(last).finished -> nextSeriesEpisode(list, last)?.let { "Next episode" to it }
                else -> "Continue" to last
            }
            upNext?.let { (label, episode) ->
                Button(onClick = { play(row, episode) }) { Text("$label: ${episodeLabel(episode)}") }
            }
            LazyColumn {
                items(list, key = { it.streamUrl }) { episode ->
                    val p = progress.getValue(episode)
                    // Finished wins over position; an episode played to 65,000 ms shows " (at
                    // 0:01:05)", and an untouched one shows nothing.
                    val mark = when {
                        p.finished -> " (watched)"
                        p.wasPlayed && p.positionMs > 0L -> " (at ${clock(p.positionMs)})"
                        else -> ""
                    }
                    TextButton(onClick = { play(row, episode) }) { Text(episodeLabel(episode) + mark) }
                }
            }
        }
    }
}

/**
 * The label follows row.isFavourite as passed in; the toggle itself goes through the view model.
 */
@Composable
private fun FavouriteButton(vm: AppViewModel, row: ChannelFavouriteRow) {
    OutlinedButton(onClick = { ToggleFavouriteFunction(vm)(row) }) {
        Text(if (row.isFavourite) "Remove from favourites" else "Add to favourites")
    }
}

/**
 * Season 2, episode 5 titled "Pilot" gives "S2 E5: Pilot".
 */
private fun episodeLabel(episode: SeriesEpisode): String =
    "S${episode.season} E${episode.episodeNumber}: ${episode.title}"

/**
 * Formats start and stop as 24-hour times in the device's default time zone, such as
 * "20:00–21:30"; a new formatter is made on each call.
 */
private fun timeSpan(programme: EpgProgrammeEntity): String {
    val format = SimpleDateFormat("HH:mm", Locale.UK)
    return "${format.format(Date(programme.startMillis))}–${format.format(Date(programme.stopMillis))}"
}

/**
 * Integer division with no day wrap: 3,725,000 ms gives 3725 seconds and "1:02:05", and 90,000,000
 * ms gives "25:00:00".
 */
private fun clock(ms: Long): String {
    val seconds = ms / 1000
    return "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
}
