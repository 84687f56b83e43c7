/*
 * Tests UpdateManifest.verify. It takes a JSON envelope holding a base64 payload and an RSA
 * SHA-256 signature, plus the public key bytes and an expected channel. It returns an
 * UpdateRelease or throws IllegalArgumentException. Envelopes start from one valid manifest with
 * single fields overridden, so each refusal isolates one rule: signature, package, schema,
 * channel, download address or plausible values.
 */
package ru.fenrira.update

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UpdateManifestTest {
    companion object {
        /**
         * The 2048-bit RSA pairs are generated once per class; other signs envelopes that must not
         * verify.
         */
        private fun pair(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        private val keys = pair()
        private val other = pair()
        private const val URL = "https://apps.fenrira.example/releases/fenrira/release-1.4.apk"
    }

    /** A release manifest signed the way the update server signs it, with [changes] applied. */
    private fun envelope(vararg changes: Pair<String, Any>, signer: PrivateKey = keys.private, payloadOf: String? = null): String {
        // The signature always covers the real manifest bytes. payloadOf replaces only the payload
        // that is sent, so a swapped payload no longer matches its signature.
        val manifest = JSONObject().put("schema", 1).put("packageName", "ru.fenrira").put("channel", "stable")
            .put("versionCode", 42).put("versionName", "1.4").put("minSdk", 26).put("url", URL).put("size", 1000)
            .put("sha256", "ab".repeat(32)).put("notes", "Исправления")
        changes.forEach { (key, value) -> manifest.put(key, value) }
        val payload = manifest.toString().toByteArray()
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(signer); update(payload) }.sign()
        val encoder = Base64.getEncoder()
        return JSONObject().put("payload", payloadOf ?: encoder.encodeToString(payload))
            .put("signature", encoder.encodeToString(signature)).toString()
    }

    /**
     * Verification always uses the public half of keys, as its encoded bytes.
     */
    private fun verify(envelope: String, channel: String = "stable") = UpdateManifest.verify(envelope, keys.public.encoded, channel)

    private fun refused(envelope: String, channel: String = "stable") {
        assertThrows(IllegalArgumentException::class.java) { verify(envelope, channel) }
    }

    @Test fun signedReleaseIsRead() {
        assertEquals(UpdateRelease(42, "1.4", 26, URL, 1000, "ab".repeat(32), "Исправления"), verify(envelope()))
    }

    @Test fun foreignSignatureOrChangedPayloadIsRefused() {
        refused(envelope(signer = other.private))
        // Decodes the genuine payload, raises versionCode to 99 and re-encodes it, while the
        // envelope keeps the old signature.
        val forged = Base64.getEncoder().encodeToString(JSONObject(String(Base64.getDecoder().decode(
            JSONObject(envelope()).getString("payload")))).put("versionCode", 99).toString().toByteArray())
        refused(envelope(payloadOf = forged))
        // An oversized, blank envelope must be refused as well.
        refused(" ".repeat(65537))
    }

    @Test fun otherAppOrChannelIsRefused() {
        refused(envelope(), channel = "beta")
        refused(envelope("packageName" to "ru.other"))
        refused(envelope("schema" to 2))
    }

    @Test fun addressOutsideThePinnedReleasesIsRefused() {
        // Each address differs from the pinned release address in one way: scheme, host, port,
        // user info, query, fragment, directory, extension, or a dot-dot segment written plainly
        // or percent-encoded.
        listOf(
            "http://apps.fenrira.example/releases/fenrira/a.apk",
            "https://updates.example/releases/fenrira/a.apk",
            "https://apps.fenrira.example:8443/releases/fenrira/a.apk",
            "https://user@apps.fenrira.example/releases/fenrira/a.apk",
            "https://apps.fenrira.example/releases/fenrira/a.apk?x=1",
            "https://apps.fenrira.example/releases/fenrira/a.apk#x",
            "https://apps.fenrira.example/releases/other/a.apk",
            "https://apps.fenrira.example/releases/fenrira/a.zip",
            "https://apps.fenrira.example/releases/fenrira/../../a.apk",
            "https://apps.fenrira.example/releases/fenrira/%2e%2e/a.apk",
        ).forEach { refused(envelope("url" to it)) }
    }

    @Test fun implausibleReleaseDataIsRefused() {
        // versionCode 0, minSdk 25, size 0, size 200,000,001 and an upper-case hash are each
        // refused.
        refused(envelope("versionCode" to 0))
        refused(envelope("minSdk" to 25))
        refused(envelope("size" to 0))
        refused(envelope("size" to 200_000_001))
        refused(envelope("sha256" to "AB".repeat(32)))
    }
}
