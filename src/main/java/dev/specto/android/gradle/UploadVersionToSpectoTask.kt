/*
 * Uploads an Android app variant's version details, and optionally its mapping file, to a remote
 * endpoint as a Gradle task. The task action reads the API key from the variant output's manifests
 * and resolves at most one mapping file. If there is a mapping file, it checks that the manifest's
 * build ID matches the one the task was given. It then calls the upload up to three times with
 * doubling waits and fails the task if the last response is unsuccessful. The version name comes
 * from the plugin's internal objects through reflection, falling back to the variant's own version
 * name.
 */
package dev.specto.android.gradle

import com.android.build.gradle.api.ApkVariantOutput
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.BaseVariantOutput
import dev.specto.android.gradle.ext.manifests
import dev.specto.belay.ExitExpectationReceiver
import dev.specto.belay.isNotNull
import dev.specto.belay.isTrue
import dev.specto.belay.Return
import java.io.File
import javax.inject.Inject
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import org.gradle.api.DefaultTask
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskAction

open class UploadVersionToSpectoTask @Inject constructor(
  val endpoint: String,
  val variant: ApplicationVariant,
  val output: BaseVariantOutput,
  minifiedBuildId: String,
  private val mappingFileProvider: Provider<FileCollection>
) : DefaultTask() {

  private companion object {

    /**
     * The wait before the second attempt, in milliseconds; it doubles after each later failure.
     */
    const val FIRST_RETRY_WAIT_MS = 1500L

  }

  /**
   * An empty build ID is stored as null, so both the upload and the manifest comparison see it as
   * absent.
   */
  val minifiedBuildId = minifiedBuildId.ifEmpty { null }

  val versionName: String get() {
    // Read the plugin's internal variant output through reflection
    val internalVariantOutput = output::class.memberProperties.find { it.name == "variantOutput" }?.let {
      // Making the property accessible lets a non-public member be read.
      it.isAccessible = true
      (it as KProperty1<Any, Any>).get(output)
    }

    // Use its version name property, otherwise the APK output's version name override
    val versionName = internalVariantOutput?.let { _variantOutput ->
      _variantOutput::class.memberProperties.find { it.name == "versionName" }?.let {
        (it as KProperty1<Any, Property<String>>).get(_variantOutput).get()
      }
    } ?: (output as? ApkVariantOutput)?.let { _apkVariantOutput ->
      _apkVariantOutput::class.memberFunctions.find { it.name == "getVersionNameOverride" }?.let {
        (it as KFunction<String?>).call(_apkVariantOutput)
      }
    }

    // This is the last fallback, used when neither reflective lookup produces a value.
    return versionName ?: variant.versionName
  }

  /**
   * The order matters: the API key must be found before anything is sent, and the build ID is
   * checked only when a mapping file will be uploaded.
   */
  @TaskAction fun upload() = expect(Return, catchExceptions = true) {
    val manifests = output.manifests()
    val apiKey = isNotNull(
      manifests.findSpectoApiKey(),
      "Could not upload the application version to Specto because the API key could not be found in AndroidManifest.xml"
    )
    val mappingFile = getMappingFile()
    if (mappingFile != null)
      checkManifestBuildIdInjection(manifests)
    // Retrying stops early on success, or when the response does not set canRetry to true, since a
    // null canRetry also ends the loop.
    val response = retryWithBackoff(
      times = 3,
      operation = { SpectoService(endpoint, logger).uploadVersion(apiKey, variant.applicationId, output.versionCode, versionName, mappingFile, minifiedBuildId) },
      successCondition = { it.success || it.canRetry != true },
      onFailure = { logger.error("Uploading the application version to Specto failed, retrying…") }
    )
    if (!response.success)
      fail(response.errorMessage ?: "Uploading the application version to Specto failed.")
    logger.quiet("Specto dashboard for this application version: ${response.dashboardUrl}")
  }

  private fun ExitExpectationReceiver<*>.checkManifestBuildIdInjection(
    manifests: List<AndroidManifest>
  ) {
    val manifestMinifiedBuildId = manifests.findSpectoBuildId()
    isNotNull(
      manifestMinifiedBuildId,
      "Did not find the expected build ID in AndroidManifest.xml"
    )
    isTrue(
      this@UploadVersionToSpectoTask.minifiedBuildId == manifestMinifiedBuildId,
      "The build ID found in the manifest was invalid. Expected: ${this@UploadVersionToSpectoTask.minifiedBuildId}," +
        " found: $manifestMinifiedBuildId"
    )
  }

  /**
   * Returns null when the files cannot be resolved or none exist, fails when more than one exists,
   * and otherwise returns the single file.
   */
  private fun ExitExpectationReceiver<*>.getMappingFile(): File? {
    val mappingFiles = try {
      mappingFileProvider.get().files
    } catch (e: IllegalStateException) {
      // The mapping files can't be resolved, so continue without one
      return null
    }
    return if (mappingFiles.isEmpty()) null else {
      if (mappingFiles.size != 1)
        fail("Specto: Expected a single mapping file but found ${mappingFiles.size}: $mappingFiles")
      return mappingFiles.first()
    }
  }

  /**
   * With times = 3, the first call is made, then a 1500 ms wait, then a second call, then a 3000
   * ms wait. The third call's result is returned whatever it is.
   */
  private fun <T> retryWithBackoff(
    times: Int,
    operation: () -> T,
    successCondition: (T) -> Boolean,
    onFailure: (T) -> Unit
  ): T {
    check(times >= 1)
    var nextWaitMs = FIRST_RETRY_WAIT_MS
    repeat(times) { index ->
      val result = operation()
      if (successCondition(result) || index + 1 == times)
        return result
      onFailure(result)
      Thread.sleep(nextWaitMs)
      nextWaitMs *= 2
    }
    // This line is only reached if the loop finishes, which cannot happen because the final
    // iteration always returns.
    throw AssertionError()
  }

}
