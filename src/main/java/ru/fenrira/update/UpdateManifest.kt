package ru.fenrira.update

import java.net.URI
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlin.text.Charsets
import org.json.JSONObject

object UpdateManifest {
  /**
   * Verify the RSA signature of [envelope] with [publicKey] (X.509 encoded) and parse the signed
   * payload into an [UpdateRelease]. The payload must belong to this app and to [channel], and the
   * download url must point to an .apk on the pinned update host. Throws on any mismatch.
   */
  fun verify(envelope: String, publicKey: ByteArray, channel: String): UpdateRelease {
    // The 65536-character cap is checked before any JSON parsing or Base64 decoding.
    require(envelope.length <= 65536) { "Манифест слишком большой" }
    val root = JSONObject(envelope)
    val payload = Base64.getDecoder().decode(root.getString("payload"))
    // The signature covers the decoded payload bytes, so manifest fields are read from those bytes
    // and never from the outer envelope.
    val ok = Signature.getInstance("SHA256withRSA").apply {
      initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKey)))
      update(payload)
    }.verify(Base64.getDecoder().decode(root.getString("signature")))
    require(ok) { "Подпись обновления недействительна" }

    val m = JSONObject(String(payload, Charsets.UTF_8))
    require(
      m.getInt("schema") == 1 &&
        m.getString("packageName") == "ru.fenrira" &&
        m.getString("channel") == channel
    ) { "Манифест другого приложения или канала" }
    val r = UpdateRelease(
      versionCode = m.getLong("versionCode"),
      versionName = m.getString("versionName"),
      minSdk = m.getInt("minSdk"),
      url = m.getString("url"),
      size = m.getLong("size"),
      sha256 = m.getString("sha256"),
      notes = m.getString("notes"),
    )
    // The port must be the default (-1), and any ".." in the path is refused even after the prefix
    // check passes.
    val uri = URI(r.url)
    require(
      uri.scheme == "https" &&
        uri.host == "apps.fenrira.example" &&
        uri.port == -1 &&
        uri.userInfo == null &&
        uri.query == null &&
        uri.fragment == null &&
        uri.path.startsWith("/releases/fenrira/") &&
        uri.path.endsWith(".apk") &&
        !uri.path.contains("..")
    ) { "Недопустимый адрес обновления" }
    // sha256 must be exactly 64 lowercase hex digits, so uppercase is rejected.
    require(
      r.versionCode > 0L &&
        r.minSdk >= 26 &&
        r.size in 1L..200_000_000L &&
        r.sha256.matches(Regex("[0-9a-f]{64}"))
    ) { "Некорректные данные обновления" }
    return r
  }
}
