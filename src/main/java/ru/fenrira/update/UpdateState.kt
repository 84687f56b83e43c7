/*
 * Holds update status and settings, defaulting to the stable channel and Wi-Fi only.
 */
package ru.fenrira.update

data class UpdateState(
  val busy: Boolean = false,
  val release: UpdateRelease? = null,
  val downloaded: Boolean = false,
  val progress: Int = 0,
  val message: String = "",
  val channel: String = "stable",
  val wifiOnly: Boolean = true,
)
