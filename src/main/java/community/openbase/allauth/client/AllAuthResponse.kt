package community.openbase.allauth.client

/** Walks nested maps along [path]; null when a step is missing or not a map. */
public fun Map<String, Any>.valueAt(path: List<String>): Any? {
    var cursor: Any? = this
    // An empty path returns the receiver map itself.
    for (part in path) {
        val map = cursor as? Map<String, Any?> ?: return null
        // A key mapped to null ends the walk like a missing key.
        cursor = map[part] ?: return null
    }
    return cursor
}

/**
 * One answer of the server: its HTTP [status] and its parsed JSON [body], whose "data" and "meta"
 * hold maps, lists, strings, numbers and booleans.
 */
public class AllAuthResponse(
    public val status: Int,
    public val body: Map<String, Any>,
) {
    /** A map or a list, or null when the answer has none. */
    public val data: Any? get() = body["data"]

    /** Empty when the answer has no meta. */
    @Suppress("UNCHECKED_CAST")
    public val meta: Map<String, Any?> get() = body["meta"] as? Map<String, Any?> ?: emptyMap()

    /** The string along [path], e.g. ("data", "access_token"); null when missing or not a string. */
    public fun stringAt(vararg path: String): String? = body.valueAt(path.toList()) as? String
}
