package community.openbase.allauth.client

/**
 * A field-level failure. `param` is the offending input field, or **null** when the
 * error is not attached to a field.
 */
public data class AllAuthFieldError(val param: String?, val message: String)
