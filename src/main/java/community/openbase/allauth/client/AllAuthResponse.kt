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
