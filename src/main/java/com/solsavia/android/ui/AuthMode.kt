package com.solsavia.android.ui

/**
 * Private to this file, so only code in this file can name these modes.
 */
private enum class AuthMode {
    Login,
    Signup,
    Code,
    Reset,
    Verify,
}
