package ru.fenrira.update

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import ru.fenrira.ReaderApp

/**
 * Receives the result of the installer session that AppUpdates.install commits (action
 * ru.fenrira.UPDATE_RESULT). When the installer needs the user's confirmation it starts Android's
 * confirmation screen; a final success or failure goes to AppUpdates.installationResult. The
 * activity is translucent and finishes at once.
 */
class UpdateInstallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity already handled its intent.
        if (savedInstanceState == null) {
            val updates = (application as ReaderApp).updates
            when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                // The installer sends its result here again once the user has answered.
                PackageInstaller.STATUS_PENDING_USER_ACTION ->
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let(::startActivity)
                PackageInstaller.STATUS_SUCCESS -> updates.installationResult("Обновление установлено")
                else -> updates.installationResult("Не удалось установить обновление: " +
                    (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "код $status"))
            }
        }
        finish()
    }
}
