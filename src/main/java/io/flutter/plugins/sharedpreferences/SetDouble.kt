/*
 * Adds a suspending write of a single double preference to the plugin.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit

/** Writes [value] under [key] into the preferences DataStore. */
internal suspend fun SharedPreferencesPlugin.storeDouble(key: String, value: Double) {
  val doubleKey = doublePreferencesKey(key)

  // The edit call suspends until the change is saved, so the caller resumes only after the write.
  getSharedPreferencesDataStore(context).edit { preferences -> preferences[doubleKey] = value }
}
