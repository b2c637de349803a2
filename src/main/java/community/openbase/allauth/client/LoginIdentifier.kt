package community.openbase.allauth.client

/** Which field of the login form the identifier is sent as. */
public enum class LoginIdentifier(public val field: String) {
    EMAIL("email"),
    USERNAME("username"),
}
