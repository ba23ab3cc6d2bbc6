/*
 * Wraps a suspend block in a loading state on the view model's UI state. It sets loading and
 * clears the message first, turns failures into a shown message, and always clears loading
 * afterward, even on cancellation.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.PlaylistImportProgress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.yield

internal suspend fun AppViewModel.launchLoadingBody(
  loadingMessage: String,
  block: suspend () -> Unit,
) {
  // Only this exact message marks a playlist import, and its progress is reset before the block
  // runs.
  val isPlaylistImport = loadingMessage == "Loading playlist…"
  if (isPlaylistImport) {
    mutablePlaylistImportProgress.value = PlaylistImportProgress()
  }

  mutableUiState.value =
    mutableUiState.value.copy(
      loading = true,
      loadingMessage = loadingMessage,
      message = null,
    )

  // Suspends once so other coroutines can run before the block starts.
  yield()
  try {
    runCatching {
      block()
    }.onFailure { error ->
      if (error is CancellationException) throw error
      // Cancellation is rethrown above so it propagates. Other errors are reported and then shown
      // as the message.
      backend.recordNonFatal(error, "view_model")
      backend.diagnoseIssue("view_model", mapOf("message" to (error.message ?: "Unknown error")))
      mutableUiState.value =
        mutableUiState.value.copy(
          message = error.message ?: "Something went wrong",
        )
    }
  } finally {
    if (isPlaylistImport) {
      val progress = mutablePlaylistImportProgress.value
      if (progress == null || !progress.completed) {
        // Keep the progress only when the import completed
        mutablePlaylistImportProgress.value = null
      }
    }
    mutableUiState.value =
      mutableUiState.value.copy(
        loading = false,
        loadingMessage = null,
      )
  }
}
