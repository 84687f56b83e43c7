package ru.fenrira

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.NetworkCapabilities
import java.io.File
import java.security.cert.CertificateFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import ru.fenrira.update.UpdateInstallActivity

class UpdateTest : AppTest() {
    /**
     * What Android's package manager tells about the downloaded release (Robolectric can't read a
     * signed APK's signers) and about the installed app: both signed with the stand-in's certificate.
     */
    private fun signedBy(certificate: File, version: Long) {
        val signature = Signature(CertificateFactory.getInstance("X.509").generateCertificate(certificate.inputStream()).encoded)
        val signing = Shadow.newInstanceOf(SigningInfo::class.java).also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signature)) }
        val release = PackageInfo().apply { packageName = "ru.fenrira"; longVersionCode = version; applicationInfo = ApplicationInfo().apply { minSdkVersion = 26 }; signingInfo = signing }
        val packages = shadowOf(app.packageManager)
        listOf("update.part", "update.apk").forEach { packages.setPackageArchiveInfo(File(app.cacheDir, it).path, release) }
        packages.getInternalMutablePackageInfo("ru.fenrira").signingInfo = signing
        packages.setCanRequestPackageInstalls(true)
    }

    @Test fun checkChannelDownloadAndInstall() {
        signedBy(File("stubs/updates/release.crt"), 9)
        // The automatic check at start finds the stable release; the beta channel has its own.
        tap("Настройки")
        waitFor { shown("Доступна версия 0.4.2") }
        tap("Канал обновлений: Стабильный"); tap("Тестовый")
        waitFor { shown("Доступна версия 0.5.0-beta1") && !app.updates.state.value.busy }

        // Wi-Fi only: refused on a mobile network, downloaded and verified on Wi-Fi.
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        tap("Скачать обновление")
        waitFor { shown("Для загрузки подключитесь к Wi-Fi") }
        network(NetworkCapabilities.TRANSPORT_WIFI)
        tap("Скачать обновление")
        waitFor { shown("Обновление проверено и готово к установке") }

        // The verified file goes to an installer session, committed for Android's confirmation.
        tap("Установить обновление")
        waitFor { shown("Подтвердите установку в системном окне Android") }

        // Android answers through the session's result intent: first it asks for the user's
        // confirmation, which UpdateInstallActivity shows, then it reports the installation.
        val installer = app.packageManager.packageInstaller
        shadowOf(installer).setSessionSucceeds(installer.mySessions.single().sessionId)
        val result = shadowOf(app).nextStartedActivity
        fun answer(status: Int, extra: Intent.() -> Unit = {}) =
            Robolectric.buildActivity(UpdateInstallActivity::class.java, Intent(result).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra)).create()
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent(Intent.ACTION_INSTALL_PACKAGE)) }
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(app).nextStartedActivity.action)
        answer(PackageInstaller.STATUS_FAILURE_CONFLICT) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Конфликт пакетов") }
        waitFor { shown("Не удалось установить обновление: Конфликт пакетов") }
        answer(PackageInstaller.STATUS_SUCCESS)
        waitFor { shown("Обновление установлено") }
    }
}
