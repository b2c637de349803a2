/*
 * Builds the single shared container when the process starts, then passes it to
 * OpenbaseCallCoordinator.install and registers the phone account, both of which need the
 * container assigned first.
 */
package com.solsavia.android

import android.app.Application
import com.solsavia.android.call.OpenbaseCallCoordinator

class OpenbaseApplication : Application() {
    /**
     * Reading this before onCreate has run throws, since the property is lateinit.
     */
    lateinit var container: OpenbaseContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = OpenbaseContainer(this)
        OpenbaseCallCoordinator.install(container)
        container.callCoordinator.registerPhoneAccount()
    }
}
