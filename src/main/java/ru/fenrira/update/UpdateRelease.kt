/*
 * Holds one update release, whose fields UpdateManifest.verify checks before returning it.
 */
package ru.fenrira.update

data class UpdateRelease(
  val versionCode: Long,
  val versionName: String,
  val minSdk: Int,
  val url: String,
  val size: Long,
  val sha256: String,
  val notes: String,
)
