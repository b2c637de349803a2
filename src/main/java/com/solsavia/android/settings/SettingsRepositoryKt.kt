package com.solsavia.android.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's DataStore. Declared once at file scope in this module so the delegate
 * is a single shared instance per process (DataStore forbids multiple active
 * instances for the same file).
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "openbase_settings")
