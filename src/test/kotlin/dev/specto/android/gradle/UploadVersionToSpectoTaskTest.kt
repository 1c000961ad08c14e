/*
 * Tests the upload task against a MockWebServer set as the endpoint override, which answers the
 * queued responses in order. release() evaluates the example app, places the merged manifest and
 * mapping file, and runs the inject tasks. upload() then runs the tasks wired after
 * assembleRelease. takeRequest reads requests back in arrival order. requestCount counts every
 * request since the server started, so counts add up within one test.
 */
package dev.specto.android.gradle

import example.placeReleaseOutputs
import example.runWiredTasks
import java.io.File
import kotlin.io.path.createTempFile
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.gradle.api.Project
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UploadVersionToSpectoTaskTest {
    /**
     * JUnit creates a fresh test instance per test method, so each test gets its own server, which
     * is shut down after the test.
     */
    private val server = MockWebServer()
    private val exampleManifest = File("example/src/main/AndroidManifest.xml")

    @AfterEach
    fun shutDown() = server.shutdown()

    /** The example app pointed at the mock server, with its release manifest entries injected. */
    private fun release(script: String = "", manifest: File = exampleManifest, vararg properties: Pair<String, String>): Project {
        // The override property sends every call to the mock server; any further properties follow
        // it.
        val project = exampleProject(script, SpectoPlugin.ENDPOINT_OVERRIDE_PROPERTY to server.url("/").toString(), *properties)
        placeReleaseOutputs(project, manifest)
        runWiredTasks(project, "processReleaseManifest")
        return project
    }

    /**
     * Runs the wired tasks' actions directly, so an upload failure reaches the test as a thrown
     * exception.
     */
    private fun Project.upload() = runWiredTasks(this, "assembleRelease")

    private fun respond(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * The signed URL points back at the same server, so the mapping PUT arrives as the second
     * request.
     */
    private fun respondWithSignedUrl() =
        respond(200, """{"dashboard_url": "https://dashboard", "signed_url": "${server.url("/mapping")}"}""")

    private fun uploadFailure(project: Project) = assertThrows<Exception> { project.upload() }.message!!

    @Test
    fun `uploads the version and then R8's mapping file to the signed URL`() {
        respondWithSignedUrl()
        respond(200)
        val project = release()
        project.upload()

        val buildId = project.uploadTask("Release")!!.minifiedBuildId
        // The first request registers the version with the example's API key, bundle ID and
        // version, plus the task's build ID.
        assertEquals(
            "/applications/signedurl/android?key=example-key&bundle_id=dev.specto.example&version_code=1" +
                "&version_name=1.0&build_id=$buildId",
            server.takeRequest().path,
        )
        assertEquals(2, server.requestCount)
        val put = server.takeRequest()
        assertEquals("PUT /mapping", "${put.method} ${put.path}")
        // The PUT body must be the mapping file that placeReleaseOutputs wrote at R8's location.
        assertEquals(project.buildDir.resolve("outputs/mapping/release/mapping.txt").readText(), put.body.readUtf8())
    }

    @Test
    fun `an empty mapping file registers the version without its build ID`() {
        respond(200, """{"dashboard_url": "https://dashboard"}""")
        val project = release()
        // An emptied mapping file makes the task send only the version request, without build_id
        // and without needing a signed URL.
        project.buildDir.resolve("outputs/mapping/release/mapping.txt").writeText("")
        project.upload()

        assertEquals(1, server.requestCount)
        assertTrue("build_id" !in server.takeRequest().path!!)
    }

    @Test
    fun `with a supported DexGuard the mapping comes from DexGuard after its bundle task`() {
        respondWithSignedUrl()
        respond(200)
        // 9.1.0 is at least the 9.0.0 minimum, so the mapping is read from DexGuard's output
        // folders.
        val project = release("", exampleManifest, "dexguardVersion" to "9.1.0")
        project.upload()

        assertEquals(2, server.requestCount)
        // Skips the version request to reach the PUT.
        server.takeRequest()
        assertEquals(
            project.buildDir.resolve("outputs/dexguard/mapping/bundle/release/mapping.txt").readText(),
            server.takeRequest().body.readUtf8(),
        )
        val upload = project.uploadTask("Release")!!
        // The upload must be ordered after DexGuard's release bundle task.
        assertEquals(setOf("dexguardAabRelease"), upload.mustRunAfter.getDependencies(upload).map { it.name }.toSet())
        // DexGuard may minify any variant, so the debug output gets a build ID too.
        assertNotNull(project.uploadTask("Debug")!!.minifiedBuildId)
    }

    @Test
    fun `a retryable failure is retried, three attempts at most`() {
        respond(503)
        respondWithSignedUrl()
        respond(200)
        release().upload()
        // One 503 and then success: two version attempts plus the PUT give three requests.
        assertEquals(3, server.requestCount)

        // Three attempts consume three of the four 503s, so the count goes from 3 to 6 and the
        // last 503 is never served.
        repeat(4) { respond(503) }
        assertTrue("HTTP response code 503" in uploadFailure(release()))
        assertEquals(6, server.requestCount)
    }

    @Test
    fun `a client error is not retried and its error text is reported`() {
        // A single 400 answer; the error field's text must appear in the failure message.
        respond(400, """{"error": "unknown version"}""")
        assertTrue("failed: unknown version" in uploadFailure(release()))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun `a manifest without the API key fails the upload`() {
        // Renaming the API key entry leaves the manifest without one, so the task fails before any
        // request.
        val manifest = createTempFile().toFile().apply { writeText(exampleManifest.readText().replace(AndroidManifest.API_KEY, "other")) }
        assertTrue("the API key could not be found" in uploadFailure(release(manifest = manifest)))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun `a mapping file without a signed URL fails the upload`() {
        respond(200, """{"dashboard_url": "https://dashboard"}""")
        assertTrue("missing signed URL for mapping" in uploadFailure(release()))
    }

    @Test
    fun `a build ID in the manifest other than the task's fails the check`() {
        val project = release()
        // Placing the example manifest again overwrites the injected one, so the build ID added
        // below is the only one and differs from the task's.
        val merged = placeReleaseOutputs(project, exampleManifest)
        merged.writeText(merged.readText().replace("</application>", """<meta-data android:name="${AndroidManifest.BUILD_ID}" android:value="other"/></application>"""))
        assertTrue("found: other" in uploadFailure(project))
        // The build ID check fails before any request is made.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun `without failOnErrors a failed upload is logged and the build goes on`() {
        respond(400, """{"error": "unknown version"}""")
        // With failOnErrors false the 400 does not throw, so upload() returns normally after the
        // one request.
        release("specto.failOnErrors = false").upload()
        assertEquals(1, server.requestCount)
    }
}
