/*
 * Project extensions that tell whether DexGuard is applied and at a supported version, and that
 * choose where an output's mapping files come from. The version is read reflectively through the
 * dexguard extension's getVersion. It is then compared with MIN_SUPPORTED_DEXGUARD_VERSION using
 * Gradle's VersionNumber. createMappingFileProvider builds on both checks.
 */
package dev.specto.android.gradle.ext

import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.BaseVariantOutput
import org.gradle.api.Project
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider
import org.gradle.util.internal.VersionNumber

const val MIN_SUPPORTED_DEXGUARD_VERSION = "9.0.0"

val Project.isDexGuardApplied: Boolean
    get() = plugins.hasPlugin("dexguard")

/** The version set in the `dexguard` extension, or null without one. */
val Project.dexGuardVersion: String?
    get() = extensions.findByName("dexguard")?.let { it.javaClass.getMethod("getVersion").invoke(it) as String? }

val Project.isDexGuardVersionSupported: Boolean
    get() = dexGuardVersion?.let {
        // For example, 8.7.2 is below 9.0.0 and gives false, and 9.1.0 gives true; a null version
        // also gives false.
        VersionNumber.parse(it) >= VersionNumber.parse(MIN_SUPPORTED_DEXGUARD_VERSION)
    } ?: false

fun Project.canMinifyBeEnabled(variant: ApplicationVariant): Boolean =
    variant.buildType.isMinifyEnabled || isDexGuardApplied

/** The output's mapping files: DexGuard's that exist when it is applied, else R8's or ProGuard's. */
fun Project.createMappingFileProvider(
    variant: ApplicationVariant,
    output: BaseVariantOutput,
): Provider<FileCollection> =
    if (isDexGuardApplied && isDexGuardVersionSupported) {
        // The lambda runs only when the provider is queried, so the exists filter sees the files
        // present at that moment.
        provider {
            files(listOf("apk", "bundle").map {
                buildDir.resolve("outputs/dexguard/mapping/$it/${variant.dirName}/${output.dirName}/mapping.txt")
            }).filter { it.exists() }
        }
    } else {
        variant.mappingFileProvider
    }
