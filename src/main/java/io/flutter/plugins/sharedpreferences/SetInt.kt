package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey

/** Writes [value] under [key] into the preferences DataStore. */
internal suspend fun SharedPreferencesPlugin.storeInt(key: String, value: Long) {
  // A long key keeps values outside the Int range intact.
  val intKey = longPreferencesKey(key)

  getSharedPreferencesDataStore(context).edit { preferences -> preferences[intKey] = value }
}
