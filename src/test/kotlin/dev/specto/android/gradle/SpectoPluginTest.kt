/*
 * Tests the plugin's task registration and wiring on evaluated copies of the example build, each
 * with extra script lines and -P properties. Helpers list the tasks that a named task is finalized
 * by and look up an output's upload task. The manifest test places AGP's outputs and runs the
 * inject tasks by hand through the launcher's helpers. Failure tests check the message of the
 * thrown exception's cause.
 */
package dev.specto.android.gradle

import example.evaluateProject
import example.placeReleaseOutputs
import example.runWiredTasks
import java.io.File
import kotlin.io.path.createTempDirectory
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Evaluates the example app's build file, with [script] added, in a new folder. */
fun exampleProject(script: String = "", vararg properties: Pair<String, String>): Project =
    evaluateProject(createTempDirectory().toFile(), File("example/build.gradle").readText() + script, properties.toMap())

/**
 * Names of the tasks wired after taskName through finalizedBy; an empty set means nothing is wired
 * to it.
 */
fun Project.finalizers(taskName: String): Set<String> =
    tasks.getByName(taskName).let { task -> task.finalizedBy.getDependencies(task).map { it.name }.toSet() }

/**
 * Null when no task exists for that output; for example, "Release" looks up
 * uploadVersionToSpectoRelease.
 */
fun Project.uploadTask(outputName: String) = tasks.findByName("uploadVersionToSpecto$outputName") as UploadVersionToSpectoTask?

class SpectoPluginTest {
    // Applies the Specto plugin with no Android plugin at all.
    private val nonAndroidScript = "apply plugin: 'dev.specto.android'\n"

    @Test
    fun `registers the tasks of each output and wires them to the build`() {
        // Only release gets an API key and DEVELOPMENT; debug keeps the defaults of no key and
        // PRODUCTION.
        val project = exampleProject(
            "internalSpecto.variantConfiguration { if (name == 'release') { apiKey = 'key'; environment = 'DEVELOPMENT' } }",
        )
        assertEquals(
            setOf("injectSpectoApiKeyRelease", "injectSpectoEnvironmentRelease", "injectSpectoBuildIdRelease"),
            project.finalizers("processReleaseManifest"),
        )
        // The debug output has no API key, the production environment and no minification.
        assertEquals(emptySet<String>(), project.finalizers("processDebugManifest"))
        assertEquals(setOf("uploadVersionToSpectoRelease"), project.finalizers("assembleRelease"))
        // Release was set to DEVELOPMENT and debug stayed PRODUCTION, so the two upload tasks get
        // different endpoints.
        assertEquals(SpectoPlugin.DEVELOPMENT_ENDPOINT, project.uploadTask("Release")!!.endpoint)
        assertEquals(SpectoPlugin.PRODUCTION_ENDPOINT, project.uploadTask("Debug")!!.endpoint)
    }

    @Test
    fun `the endpoint override property wins over the environment`() {
        // The override arrives as a -P property and must beat the DEVELOPMENT environment set for
        // every variant.
        val project = exampleProject(
            "internalSpecto.variantConfiguration { environment = 'DEVELOPMENT' }",
            SpectoPlugin.ENDPOINT_OVERRIDE_PROPERTY to "http://localhost:1",
        )
        assertEquals("http://localhost:1", project.uploadTask("Release")!!.endpoint)
    }

    @Test
    fun `a disabled plugin or a filtered variant registers nothing`() {
        assertNull(exampleProject("specto.enabled = false").uploadTask("Release"))
        // The filter disables only release, so debug must still get its upload task.
        val filtered = exampleProject("specto.variantFilter { if (name == 'release') enabled = false }")
        assertNull(filtered.uploadTask("Release"))
        assertEquals(emptySet<String>(), filtered.finalizers("processReleaseManifest"))
        assertNotNull(filtered.uploadTask("Debug"))
    }

    @Test
    fun `a project without the Android application plugin is refused`() {
        // The same script fails evaluation by default but, with failOnErrors false, evaluates and
        // registers no upload task.
        val failure = assertThrows<Exception> { evaluateProject(createTempDirectory().toFile(), nonAndroidScript) }
        assertTrue("can only be applied to projects that apply" in failure.cause!!.message!!)

        val project = evaluateProject(createTempDirectory().toFile(), nonAndroidScript + "specto.failOnErrors = false")
        assertTrue(project.tasks.names.none { it.startsWith("uploadVersionToSpecto") })
    }

    @Test
    fun `an unsupported DexGuard version sets up no variant`() {
        // 8.7.2 is below the 9.0.0 minimum, so evaluation fails and the message names the version
        // found.
        val failure = assertThrows<Exception> { exampleProject("", "dexguardVersion" to "8.7.2") }
        assertTrue("found 8.7.2" in failure.cause!!.message!!)

        // With failOnErrors false the unsupported version no longer fails evaluation, but neither
        // output gets an upload task.
        val project = exampleProject("specto.failOnErrors = false", "dexguardVersion" to "8.7.2")
        assertNull(project.uploadTask("Release"))
        assertNull(project.uploadTask("Debug"))
    }

    @Test
    fun `the inject tasks set their entries in the merged manifest`() {
        val project = exampleProject("internalSpecto.variantConfiguration { apiKey = 'injected'; environment = 'DEVELOPMENT' }")
        // Copies the example manifest to the release merged-manifest location; it has no build ID
        // entry before the inject tasks run.
        val merged = placeReleaseOutputs(project, File("example/src/main/AndroidManifest.xml"))
        val manifests = listOf(AndroidManifest(merged))
        assertNull(manifests.findSpectoBuildId())

        runWiredTasks(project, "processReleaseManifest")

        // The example's own API key entry is replaced, not joined by a second one.
        assertEquals("injected", manifests.findSpectoApiKey())
        // Splitting on the key gives one more piece than there are occurrences, so 1 means exactly
        // one API key entry remains.
        assertEquals(1, merged.readText().split(AndroidManifest.API_KEY).size - 1)
        assertEquals("DEVELOPMENT", manifests.single().metaData(AndroidManifest.ENVIRONMENT))
        // The injected build ID must equal the minifiedBuildId that the release upload task will
        // send.
        assertEquals(project.uploadTask("Release")!!.minifiedBuildId, manifests.findSpectoBuildId())
    }
}
