/*
 * Fetches a per-channel release manifest, checks it with UpdateManifest.verify against a bundled
 * public key, downloads the announced APK into the cache, verifies it and hands it to the system
 * package installer, publishing progress and user-facing messages through a StateFlow of
 * UpdateState. The calls go in order: check fills state.release, download needs that release and
 * sets downloaded, and install needs downloaded. Each long step runs through runOperation, which
 * sets busy, launches into the supplied scope and clears busy afterwards, and channel, check,
 * download and install return early while busy is set. Settings and downgrade bookkeeping live in
 * the private app-updates preferences, and the APK passes through update.part before becoming
 * update.apk.
 */
package ru.fenrira.update

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.fenrira.BuildConfig

class AppUpdates(private val context: Context, private val scope: CoroutineScope) {
    /**
     * Keys used here are channel, wifi, checked and one highest.<channel> entry for each channel.
     */
    private val preferences = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
    /**
     * Seeded from stored settings, defaulting to the stable channel with the Wi-Fi-only limit on.
     */
    private val mutable = MutableStateFlow(UpdateState(
        channel = preferences.getString("channel", "stable") ?: "stable",
        wifiOnly = preferences.getBoolean("wifi", true)))
    val state = mutable.asStateFlow()
    private val apk = File(context.cacheDir, "update.apk")
    private val partial = File(context.cacheDir, "update.part")
    /**
     * Redirects are disabled, so a 3xx answer for the manifest or the APK is not successful and
     * fails the isSuccessful checks.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    /**
     * Only the most recently launched operation is kept, and cancel targets that one.
     */
    private var job: Job? = null
    /**
     * Raw DER bytes, read once on first use and passed to UpdateManifest.verify.
     */
    private val publicKey by lazy {
        context.assets.open("update-public.der").use { it.readBytes() }
    }

    /**
     * Any value other than stable or beta throws IllegalArgumentException before anything is
     * stored.
     */
    fun channel(value: String) {
        require(value == "stable" || value == "beta")
        if (state.value.busy) return
        preferences.edit().putString("channel", value).apply()
        // Builds a fresh state that keeps only wifiOnly, so a release, downloaded flag or message
        // from the old channel is dropped before the new channel is checked.
        mutable.value = UpdateState(channel = value, wifiOnly = state.value.wifiOnly)
        check()
    }

    fun wifiOnly(value: Boolean) {
        preferences.edit().putBoolean("wifi", value).apply()
        mutable.update { it.copy(wifiOnly = value) }
    }

    /**
     * Precedence makes this busy || (automatic && checked less than 86,400,000 ms ago), so an
     * automatic call runs at most once a day and a manual call ignores the timer.
     */
    fun check(automatic: Boolean = false) {
        if (state.value.busy || automatic && System.currentTimeMillis() -
            preferences.getLong("checked", 0L) < 86_400_000L) return
        val selected = state.value.channel
        runOperation("Проверяем обновления…") {
            val release = withContext(Dispatchers.IO) {
                client.newCall(Request.Builder()
                    .url("https://updates.example/updates/fenrira/$selected.json").build())
                    .execute().use { response ->
                        check(response.isSuccessful) {
                            if (response.code == 404) "В этом канале пока нет выпусков"
                            else "Сервер обновлений недоступен (${response.code})"
                        }
                        val bytes = checkNotNull(response.body).byteStream().use { input ->
                            ByteArrayOutputStream().apply {
                                val buffer = ByteArray(4096)
                                // The buffer can overshoot the limit by up to one read, so the
                                // size check that follows is what enforces it: a 70,000-byte body
                                // stops after about 69,632 bytes and is rejected.
                                while (size() <= 65536) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    write(buffer, 0, read)
                                }
                            }.toByteArray()
                        }
                        check(bytes.size <= 65536) { "Манифест слишком большой" }
                        UpdateManifest.verify(
                            bytes.toString(Charsets.UTF_8), publicKey, selected)
                    }
            }
            // The daily timer is stamped only after the manifest downloaded and verified, so a
            // failed check is retried by the next automatic call.
            preferences.edit().putLong("checked", System.currentTimeMillis()).apply()
            val previous = preferences.getLong("highest.$selected", 0L)
            // A release equal to the highest version seen on this channel passes; a lower one is
            // refused, e.g. highest 120 and served 118 fails here.
            check(release.versionCode >= previous) {
                "Сервер вернул устаревший выпуск"
            }
            preferences.edit().putLong("highest.$selected", release.versionCode).apply()
            // Example: installed 110, release 120 with minSdk 34 on an API 33 device gives
            // available false, release cleared and the newer-Android message.
            val available = release.versionCode > BuildConfig.VERSION_CODE &&
                release.minSdk <= Build.VERSION.SDK_INT
            // downloaded is reset, so install always needs a download made after this check.
            mutable.update { it.copy(release = release.takeIf { available }, downloaded = false,
                message = if (release.minSdk > Build.VERSION.SDK_INT)
                    "Новая версия требует более нового Android"
                else if (available) "Доступна версия ${release.versionName}"
                else "Установлена актуальная версия") }
        }
    }

    fun download() {
        val release = state.value.release ?: return
        if (state.value.busy) return
        runOperation("Скачиваем обновление…") {
            withContext(Dispatchers.IO) {
                if (state.value.wifiOnly) {
                    val manager = context.getSystemService(ConnectivityManager::class.java)
                    val network = manager.activeNetwork
                    val capabilities = manager.getNetworkCapabilities(network)
                    // A missing active network gives null capabilities, which fails this check
                    // just like a non-Wi-Fi connection.
                    check(capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                        "Для загрузки подключитесь к Wi-Fi или отключите ограничение"
                    }
                }
                // Needs more than twice the release size plus 10,000,000 bytes; a 30,000,000-byte
                // release needs over 70,000,000 bytes free.
                check(context.cacheDir.usableSpace > release.size * 2 + 10_000_000) {
                    "Недостаточно свободного места для обновления"
                }
                try {
                    client.newCall(Request.Builder().url(release.url).build()).execute()
                        .use { response ->
                        check(response.isSuccessful) {
                            "Не удалось скачать обновление (${response.code})"
                        }
                        val body = checkNotNull(response.body)
                        // A contentLength of -1 means the length is unknown and is accepted; the
                        // byte count in the loop still limits the body.
                        check(body.contentLength() < 0 ||
                            body.contentLength() == release.size) {
                            "Размер обновления не совпадает"
                        }
                        var read = 0L
                        body.byteStream().use { input ->
                            partial.outputStream().use { output ->
                                val buffer = ByteArray(65536)
                                while (true) {
                                    // Makes cancel take effect between reads; the resulting
                                    // exception passes through the finally that deletes the
                                    // partial file.
                                    coroutineContext.ensureActive()
                                    val count = input.read(buffer)
                                    if (count < 0) break
                                    read += count
                                    check(read <= release.size) { "Размер обновления превышен" }
                                    output.write(buffer, 0, count)
                                    // Progress is a whole percentage, e.g. 15,000,000 of
                                    // 60,000,000 bytes gives 25.
                                    mutable.update { it.copy(progress =
                                        (read * 100 / release.size).toInt()) }
                                }
                            }
                        }
                    }
                    // The file is validated while still named update.part, so update.apk only ever
                    // receives a file that passed validate.
                    validate(partial, release)
                    Files.move(partial.toPath(), apk.toPath(),
                        StandardCopyOption.REPLACE_EXISTING)
                } finally {
                    // After a successful move there is nothing left to delete; after any failure
                    // this removes the incomplete download.
                    partial.delete()
                }
            }
            mutable.update { it.copy(downloaded = true,
                message = "Обновление проверено и готово к установке") }
        }
    }

    /**
     * Throws IllegalStateException with a user-facing message at the first failed rule; download
     * and install both call it, so update.apk is checked again before each install.
     */
    internal fun validate(file: File, release: UpdateRelease) {
        check(file.length() == release.size) { "Файл обновления загружен не полностью" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) { val read = input.read(buffer); if (read < 0) break
                digest.update(buffer, 0, read) }
        }
        // hex yields lowercase two-digit pairs, so the manifest hash must be lowercase hex to
        // match.
        check(digest.digest().hex() == release.sha256) { "Контрольная сумма обновления не совпадает" }
        val flags = if (SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val archive = context.packageManager.getPackageArchiveInfo(file.path, flags)
            ?: throw IllegalStateException("Повреждён установочный пакет")
        val version = if (SDK_INT >= 28) archive.longVersionCode
            else @Suppress("DEPRECATION") archive.versionCode.toLong()
        // The package must be this app, carry exactly the manifest version, be newer than the
        // running build and declare the same minSdk as the manifest.
        check(archive.packageName == context.packageName &&
            version == release.versionCode &&
            version > BuildConfig.VERSION_CODE &&
            archive.applicationInfo?.minSdkVersion == release.minSdk) { "Обновление несовместимо с приложением" }
        val signatures = if (SDK_INT >= 28)
            archive.signingInfo?.apkContentsSigners
        else @Suppress("DEPRECATION") archive.signatures
        // Each non-blank line of the asset is one accepted certificate fingerprint, compared as-is
        // with the lowercase SHA-256 hex of a signer.
        val trusted = context.assets.open("update-certificates.txt")
            .bufferedReader().readLines().filter { it.isNotBlank() }.toSet()
        check(!signatures.isNullOrEmpty() && signatures.all { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).hex() in trusted }) {
            "Неизвестная подпись приложения" }
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        val installedSignatures = if (SDK_INT >= 28)
            installed.signingInfo?.apkContentsSigners
        else @Suppress("DEPRECATION") installed.signatures
        val signingInfo = if (SDK_INT >= 28) archive.signingInfo else null
        // On API 28 and above the archive's certificate history is used, so an APK signed with a
        // rotated key still matches when the installed certificate appears in that history.
        val acceptedSignatures = signingInfo?.signingCertificateHistory ?: signatures
        // Every certificate of the installed app must be found among the accepted ones, and an
        // empty or missing installed list fails.
        check(!installedSignatures.isNullOrEmpty() && installedSignatures.all { old -> acceptedSignatures.any { it == old } }) {
            "Подпись не подходит для обновления установленной версии" }
    }

    fun install(beforeInstall: () -> Unit) {
        if (state.value.busy || !state.value.downloaded) return
        val release = state.value.release ?: return
        // Without the permission the user is sent to the settings screen and the method returns,
        // so install has to be called again after granting it.
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            mutable.update { it.copy(message =
                "Разрешите установку из этой читалки, вернитесь и нажмите «Установить»") }
            return
        }
        // Runs on the calling thread before busy is set and before the half-second delay.
        beforeInstall()
        runOperation("Подготавливаем установку…") {
            delay(500)
            withContext(Dispatchers.IO) {
                validate(apk, release)
                val packageInstaller = context.packageManager.packageInstaller
                val parameters = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(context.packageName)
                    setSize(release.size)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        // On API 31 and above the system is asked to always show its confirmation
                        // dialog.
                        setRequireUserAction(PackageInstaller.SessionParams
                            .USER_ACTION_REQUIRED)
                }
                val sessionId = packageInstaller.createSession(parameters)
                try {
                    packageInstaller.openSession(sessionId).use { session ->
                        session.openWrite("base.apk", 0, release.size).use { output ->
                            apk.inputStream().use { it.copyTo(output) }
                            // The written bytes are flushed to the session before commit is
                            // called.
                            session.fsync(output)
                        }
                        val intent = Intent(context, UpdateInstallActivity::class.java)
                            .setAction("ru.fenrira.UPDATE_RESULT")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // FLAG_MUTABLE on API 31 and above lets the package installer add its
                        // status extras to the intent it sends back.
                        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (
                            if (SDK_INT >= Build.VERSION_CODES.S)
                                PendingIntent.FLAG_MUTABLE else 0)
                        // On API 34 and above the creator explicitly permits the result activity
                        // to start from the background, restricted to when the app is visible from
                        // API 36.
                        val options = if (SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                            ActivityOptions.makeBasic().apply {
                                setPendingIntentCreatorBackgroundActivityStartMode(
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA)
                                        ActivityOptions
                                            .MODE_BACKGROUND_ACTIVITY_START_ALLOW_IF_VISIBLE
                                    else ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                            }.toBundle()
                        else null
                        // The session id doubles as the request code, giving each session its own
                        // PendingIntent.
                        session.commit(PendingIntent.getActivity(
                            context, sessionId, intent, flags, options).intentSender)
                    }
                } catch (error: Exception) {
                    // Any failure after the session exists abandons it before the error reaches
                    // runOperation's message handler.
                    packageInstaller.abandonSession(sessionId)
                    throw error
                }
            }
            mutable.update { it.copy(message =
                "Подтвердите установку в системном окне Android") }
        }
    }

    /**
     * Sets the message even when no job is running, and a cancelled operation keeps this message
     * because runOperation rethrows cancellation without overwriting it.
     */
    fun cancel() {
        job?.cancel()
        mutable.update { it.copy(message = "Загрузка отменена") }
    }

    /**
     * Replaces the message and clears busy without touching release or downloaded.
     */
    fun installationResult(message: String) {
        mutable.update { it.copy(busy = false, message = message) }
    }

    private fun runOperation(start: String, work: suspend () -> Unit) {
        mutable.update { it.copy(busy = true, progress = 0, message = start) }
        job = scope.launch {
            try {
                work()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failed check calls surface their own messages; an exception without a message
                // falls back to this generic text.
                val message = error.message ?: "Не удалось выполнить обновление"
                mutable.update { it.copy(message = message) }
            } finally {
                // Runs on success, failure and cancellation alike, so busy never stays set after
                // the job ends.
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, negative bytes included: -1 gives ff and 10
     * gives 0a.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
