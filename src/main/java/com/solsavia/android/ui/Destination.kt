/*
 * Names five app destinations, each pairing a route string with a user-facing label.
 */
package com.solsavia.android.ui

internal enum class Destination(val route: String, val label: String) {
    Call("call", "Call"),
    Dispatch("dispatch", "Dispatch"),
    Threads("threads", "Threads"),
    Settings("settings", "Settings"),
    ThreadDetail("thread", "Thread"),
}
