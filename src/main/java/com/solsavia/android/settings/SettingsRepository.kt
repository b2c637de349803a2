package com.solsavia.android.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.solsavia.android.core.Constants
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
    OpenbaseSettings(backendHost = host.ifEmpty { Constants.DEFAULT_BACKEND_HOST })
  }

  /** Persist the backend host. A blank value resets to the default. */
  suspend fun setBackendHost(host: String) {
    // A blank entry writes "localhost" explicitly rather than removing the key.
    val trimmed = host.trim()
    context.settingsDataStore.edit { prefs ->
      prefs[backendHostKey] = trimmed.ifEmpty { Constants.DEFAULT_BACKEND_HOST }
    }
  }
}

/**
 * The app's DataStore. Declared once at file scope in this module so the delegate
 * is a single shared instance per process (DataStore forbids multiple active
 * instances for the same file).
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "openbase_settings")
