package com.solsavia.android.ui

/**
 * The auth portal's modes; internal, so the portal's pieces in this module can name them.
 */
internal enum class AuthMode {
    Login,
    Signup,
    Code,
    Reset,
    Verify,
}
