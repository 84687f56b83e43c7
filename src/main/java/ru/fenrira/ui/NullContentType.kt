package ru.fenrira.ui

// Default content type for lazy list items: every item maps to null.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning Nothing? lets this fit any nullable content-type parameter.
     */
    override fun invoke(item: Any?): Nothing? = null
}
