package com.solsavia.android.ui

import com.solsavia.android.OpenbaseContainer

/**
 * Asks the sign-in server for the session again, so the account shown and the backend token come
 * from the current servers. A failure is kept out of the caller; the auth state carries it.
 */
internal suspend fun refreshOpenbaseServices(container: OpenbaseContainer) {
    runCatching { container.authRepository.initialize() }
}
