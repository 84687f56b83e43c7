/*
 * String identifiers for the built-in speech engine and its voice.
 */
package ru.fenrira.speech

const val IRINA_VOICE = "irina"

const val BUILTIN_ENGINE = "builtin"
