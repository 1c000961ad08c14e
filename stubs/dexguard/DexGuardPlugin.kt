/*
 * Plain stand-in for DexGuard's Gradle plugin, which is commercial and not rebuilt here: the
 * plugin id `dexguard`, its `dexguard` extension with a settable version, and its task names,
 * with no obfuscation behind them.
 */
package stub

import com.android.build.gradle.AppExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

open class DexGuardExtension {
    var version: String? = null
}

class DexGuardPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.extensions.create("dexguard", DexGuardExtension::class.java)
        project.plugins.withId("com.android.application") {
            project.extensions.getByType(AppExtension::class.java).applicationVariants.all {
                val variantName = name.replaceFirstChar(Char::uppercaseChar)
                project.tasks.register("dexguardApk$variantName")
                project.tasks.register("dexguardAab$variantName")
            }
        }
    }
}
