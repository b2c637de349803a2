package community.openbase.allauth.client

/** Authentication process kinds, with their string ids. */
public enum class AuthProcess(public val id: String) {
    /**
     * Each id is the entry name in lowercase, held apart from the name so renaming an entry leaves
     * it unchanged.
     */
    LOGIN("login"),
    CONNECT("connect"),
}
