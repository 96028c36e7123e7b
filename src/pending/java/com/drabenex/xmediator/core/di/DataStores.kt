/*
 * Adds two preferences DataStores to any Context, each stored in its own named file.
 */
package com.drabenex.xmediator.core.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegates sit at top level, so each name maps to a single DataStore instance in the process.
 */
private val xMediatorDataStoreDelegate = preferencesDataStore("xmediator_datastore")
private val waterfallDataStoreDelegate = preferencesDataStore("xmediator_waterfall_datastore")

internal val Context.xMediatorDataStore: DataStore<Preferences> by xMediatorDataStoreDelegate
internal val Context.waterfallDataStore: DataStore<Preferences> by waterfallDataStoreDelegate
