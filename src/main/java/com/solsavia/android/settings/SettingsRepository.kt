package com.solsavia.android.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persistent, user-editable app settings, backed by Jetpack DataStore
 * (Preferences). Exposes the [Flow] of [OpenbaseSettings] built from the
 * configurable backend host.
 */
class SettingsRepository(private val context: Context) {

  /**
   * Renaming this key orphans hosts already stored under it.
   */
  private val backendHostKey = stringPreferencesKey("backend_host")

  /**
   * Resolved settings: the stored backend host, or "localhost" when unset (or
   * blank).
   */
  val settings: Flow<OpenbaseSettings> = context.settingsDataStore.data.map { prefs ->
    val host = prefs[backendHostKey]?.trim().orEmpty()
    // A whitespace-only stored value trims to empty and falls back to "localhost", as an unset key
    // does.
    OpenbaseSettings(backendHost = host.ifEmpty { "localhost" })
  }

  /** Persist the backend host. A blank value resets to the default. */
  suspend fun setBackendHost(host: String) {
    // A blank entry writes "localhost" explicitly rather than removing the key.
    val trimmed = host.trim()
    context.settingsDataStore.edit { prefs ->
      prefs[backendHostKey] = trimmed.ifEmpty { "localhost" }
    }
  }
}
