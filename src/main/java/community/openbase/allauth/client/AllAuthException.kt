package community.openbase.allauth.client

/**
 * Errors raised by the allauth client.
 */
public sealed class AllAuthException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /** The session expired. The user must log in again. */
    public class SessionExpired : AllAuthException("Session expired. Please log in again.")

    /** An error with a caller-supplied message. */
    public class ApiError(message: String, cause: Throwable? = null) : AllAuthException(message, cause)

    /** The URL is invalid. */
    public class InvalidUrl(cause: Throwable? = null) : AllAuthException("Invalid URL", cause)

    /** The server response could not be used. */
    public class InvalidResponse(cause: Throwable? = null) :
        AllAuthException("Invalid response from server", cause)
}
