package dev.specto.android.gradle

import dev.specto.android.gradle.ext.evaluate
import dev.specto.android.gradle.ext.parseAsXML
import java.io.File

/** A merged AndroidManifest.xml, read for the `<meta-data>` values under `<application>`. */
class AndroidManifest(private val file: File) {
    /**
     * These are the android:name values that the inject tasks write and the upload reads.
     */
    companion object {
        const val API_KEY = "dev.specto.android.API_KEY"
        const val ENVIRONMENT = "dev.specto.android.ENVIRONMENT"
        const val BUILD_ID = "dev.specto.android.BUILD_ID"
    }

    /** The value of the meta-data entry named [name]; an empty value counts as none. */
    fun metaData(name: String): String? =
        file.parseAsXML()
            .evaluate("/manifest/application/meta-data[@*[name()='android:name']='$name']/@*[name()='android:value']")
            ?.ifEmpty { null }
}

/**
 * The first manifest with a non-empty API key wins. The result is null for an empty list.
 */
fun List<AndroidManifest>.findSpectoApiKey(): String? = firstNotNullOfOrNull { it.metaData(AndroidManifest.API_KEY) }

fun List<AndroidManifest>.findSpectoBuildId(): String? = firstNotNullOfOrNull { it.metaData(AndroidManifest.BUILD_ID) }
