package app.spirit.messenger

import java.util.concurrent.ConcurrentHashMap
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric's runner, with the app's own classes in kotlin.* packages loaded into the sandbox.
 * Robolectric never acquires kotlin.* classes (they come from the class path outside the sandbox),
 * but the app keeps R8 hubs there (kotlin.text.CharsHub with the first screens, kotlin.ExceptionsHub,
 * kotlin.math); left outside, they meet the sandbox's androidx and app classes under a second
 * class loader and fail with a LinkageError. A kotlin.* class is the app's when its class file is
 * a plain file of the build's output, not an entry of the Kotlin library's jar.
 */
class AppSandboxRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod?): InstrumentationConfiguration {
        val b = InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        return object : InstrumentationConfiguration(
            b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages, b.instrumentedClasses,
            b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument,
            b.classesToNotInstrumentRegex,
        ) {
            override fun shouldAcquire(name: String): Boolean = appOwned(name) || super.shouldAcquire(name)
        }
    }

    companion object {
        private val owned = ConcurrentHashMap<String, Boolean>()

        fun appOwned(name: String): Boolean = name.startsWith("kotlin.") && owned.getOrPut(name) {
            AppSandboxRunner::class.java.classLoader.getResource(name.replace('.', '/') + ".class")?.protocol == "file"
        }
    }
}
