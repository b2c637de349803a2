/*
 * Wires the app's shared objects by hand: one OkHttp client and one Moshi instance are built here
 * and handed to the auth repository, the API client and the threads repository. Properties
 * initialize top to bottom, so each dependency must stay declared above the ones that use it.
 */
package com.solsavia.android

import android.content.Context
import com.solsavia.android.auth.OpenbaseAuthRepository
import com.solsavia.android.call.OpenbaseCallCoordinator
import com.solsavia.android.network.OpenbaseApiClient
import com.solsavia.android.settings.SettingsRepository
import com.solsavia.android.threads.ThreadsRepository
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient

class OpenbaseContainer(context: Context) {
    /**
     * Only the application context is kept, never the Context passed in.
     */
    val applicationContext: Context = context.applicationContext
    val httpClient = OkHttpClient.Builder().build()
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    val settingsRepository = SettingsRepository(applicationContext)
    val authRepository = OpenbaseAuthRepository(httpClient, moshi)
    val apiClient = OpenbaseApiClient(httpClient, moshi, settingsRepository, authRepository)
    val threadsRepository = ThreadsRepository(apiClient, moshi)
    val callCoordinator = OpenbaseCallCoordinator(applicationContext, settingsRepository, apiClient)
}
