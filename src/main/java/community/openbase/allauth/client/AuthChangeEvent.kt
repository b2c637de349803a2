/*
 * Lists five auth state changes, covering login, logout, reauthentication and flow updates.
 */
package community.openbase.allauth.client

/**
 * Authentication state change events.
 */
public enum class AuthChangeEvent {
    LOGGED_IN,

    LOGGED_OUT,

    REAUTHENTICATED,

    REAUTHENTICATION_REQUIRED,

    FLOW_UPDATED,
}
