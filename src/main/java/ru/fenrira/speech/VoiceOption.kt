/*
 * A voice entry with a name, a display label and a network flag.
 */
package ru.fenrira.speech

data class VoiceOption(val name: String, val label: String, val network: Boolean)
