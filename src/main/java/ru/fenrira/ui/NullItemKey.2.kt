package ru.fenrira.ui

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") _unused: Any?): Nothing? = null
}
