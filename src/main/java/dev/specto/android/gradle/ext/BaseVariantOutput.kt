/*
 * Derives names and manifest file locations for an Android Gradle variant output. Manifest paths
 * come from the output's process-manifest task, whose directory accessors are found by reflection
 * at run time and then joined with the output's dirName. manifests() wraps each file found in an
 * AndroidManifest.
 */
package dev.specto.android.gradle.ext

import com.android.build.gradle.api.BaseVariantOutput
import dev.specto.android.gradle.AndroidManifest
import org.gradle.api.file.DirectoryProperty
import java.io.File
import java.nio.file.Paths
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.memberProperties

/**
 * Capitalizes the name, then folds from the end, so each '-' is dropped and the text after it is
 * capitalized: "free-debug" becomes "FreeDebug".
 */
val BaseVariantOutput.upperCamelCaseName: String
    get() {
        return name.capitalize().foldRight("") { c, acc ->
            if (c == '-') {
                acc.capitalize()
            } else {
                c + acc
            }
        }
    }

fun BaseVariantOutput.manifestFiles(): List<File> {
    val task = processManifestProvider.get()

    val klass = task::class

    // The output directory accessors are looked up by name, as the task does not
    // expose the same members in every plugin version.
    val manifestOutputDirectoryFunction = klass.memberFunctions
        .singleOrNull { it.name == "getManifestOutputDirectory" }

    // If that getter is absent, single throws unless exactly one multiApkManifestOutputDirectory
    // property exists.
    return if (manifestOutputDirectoryFunction == null) {
        @Suppress("UNCHECKED_CAST")
        val fileProperty = (klass.memberProperties
            .single { it.name == "multiApkManifestOutputDirectory" }
            as KProperty1<Any, DirectoryProperty>)
            .get(task)

        listOf(manifestFile(fileProperty.asFile.get()))
    } else {
        val mergedFile = manifestFile(
            manifestOutputDirectoryFunction.call(task) as DirectoryProperty
        )

        // The bundle directory may come back as a File or as a DirectoryProperty; any other result
        // gives no bundle manifest.
        val bundleFile = when (val bundleOutput = klass
            .memberFunctions
            .single { it.name == "getBundleManifestOutputDirectory" }
            .call(task)) {
            is File -> manifestFile(bundleOutput)
            is DirectoryProperty -> manifestFile(bundleOutput)
            else -> null
        }

        listOfNotNull(mergedFile, bundleFile)
            // The manifest output directory may point to a non-existent file.
            .filter { it.exists() }
    }
}

fun BaseVariantOutput.manifests(): List<AndroidManifest> =
    manifestFiles().map { AndroidManifest(it) }

/**
 * Null when the property holds no directory, which listOfNotNull then drops.
 */
private fun BaseVariantOutput.manifestFile(dp: DirectoryProperty): File? {
    return dp.asFile.orNull?.let { manifestFile(it) }
}

/**
 * Builds dir/<dirName>/AndroidManifest.xml; the file need not exist.
 */
private fun BaseVariantOutput.manifestFile(dir: File): File
    = Paths.get(dir.absolutePath, this.dirName, "AndroidManifest.xml").toFile()

/**
 * For example, "dexguardAabFreeDebug" for an output named "free-debug".
 */
val BaseVariantOutput.dexGuardAabTaskName: String
    get() = "dexguardAab$upperCamelCaseName"
