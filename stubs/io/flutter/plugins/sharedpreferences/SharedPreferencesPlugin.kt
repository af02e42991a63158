// Stand-in for the shared_preferences Flutter plugin: its context, and the one preferences
// DataStore of the process.
package io.flutter.plugins.sharedpreferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

class SharedPreferencesPlugin(val context: Context)

private var dataStore: DataStore<Preferences>? = null

fun getSharedPreferencesDataStore(context: Context): DataStore<Preferences> = synchronized(SharedPreferencesPlugin::class.java) {
    dataStore ?: PreferenceDataStoreFactory.create {
        File(context.applicationContext.filesDir, "datastore/FlutterSharedPreferences.preferences_pb")
    }.also { dataStore = it }
}
