/*
 * Formats one map entry as "key: value" text for joining entries.
 */
package com.solsavia.android.ui

internal object SummaryEntry : (Map.Entry<String, Any?>) -> CharSequence {
    /**
     * A null value renders as the text "null" through the string template.
     */
    override fun invoke(it: Map.Entry<String, Any?>): CharSequence =
        "${it.key}: ${it.value}"
}
