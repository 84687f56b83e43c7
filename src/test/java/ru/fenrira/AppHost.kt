package ru.fenrira

import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric

/**
 * The host's part that Android does for the app and Robolectric doesn't: it starts the manifest's
 * androidx.startup provider (which initialises WorkManager) before the app's activity, and ends
 * the "process" after each run, dropping the process-wide singletons (WorkManager, the settings
 * DataStore, the view model factory) that Robolectric keeps from one app instance to the next.
 */
class AppHost : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.fenrira.androidx-startup")
            try { base.evaluate() } finally {
                listOf("sDefaultInstance", "sDelegatedInstance").forEach { clear(WorkManagerImpl::class.java, it) }
                // Its cached factory would make the next test's view model with this test's app.
                clear(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
                // The startup registry remembers WorkManager as initialised, so the next provider start would skip it.
                clear(AppInitializer::class.java, "sInstance")
                val settings = Class.forName("ru.fenrira.data.PreferencesKt").getDeclaredField("readerSettings\$delegate")
                    .apply { isAccessible = true }.get(null)
                clear(settings.javaClass, "INSTANCE", settings)
            }
        }
    }

    private fun clear(type: Class<*>, field: String, owner: Any? = null) =
        type.getDeclaredField(field).apply { isAccessible = true }.set(owner, null)
}
