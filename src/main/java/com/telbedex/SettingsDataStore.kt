package com.telbedex

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// The app's one preferences DataStore (settings and match), one instance per process.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
