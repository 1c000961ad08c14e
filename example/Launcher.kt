/*
 * Runs the example app's release build with the Specto plugin: it plays Gradle's and AGP's part
 * (ProjectBuilder evaluates the project; the merged manifest and the mapping file are put where
 * AGP and R8, or DexGuard, write them) and runs the plugin's own tasks by their actions.
 */
package example

import com.android.build.gradle.AppExtension
import dev.specto.android.gradle.AndroidManifest
import dev.specto.android.gradle.ext.isDexGuardApplied
import dev.specto.android.gradle.ext.manifestFiles
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.jar.JarFile
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/** Gradle's worker threads outlive the build, so the launcher ends the process itself. */
fun main(args: Array<String>) {
    // Any failure, including an Error, prints its stack trace and gives exit code 1. Success gives
    // 0.
    exitProcess(if (runCatching { runExample(args) }.onFailure(Throwable::printStackTrace).isSuccess) 0 else 1)
}

private fun runExample(args: Array<String>) {
    // The folder is cleared first so that a merged manifest or mapping file from an earlier run
    // cannot stay behind.
    val dir = File("target/example").apply { deleteRecursively() }
    File("example/src").copyRecursively(dir.resolve("src"))
    // Each "-Pname=value" splits at its first '=': "-Pa=b=c" gives a to "b=c". An argument without
    // '=' maps the name to itself. For a repeated name, the last value wins.
    val properties = args.filter { it.startsWith("-P") }.map { it.removePrefix("-P") }.associate { it.substringBefore('=') to it.substringAfter('=') }
    val project = evaluateProject(dir, File("example/build.gradle").readText(), properties)
    val manifest = placeReleaseOutputs(project, dir.resolve("src/main/AndroidManifest.xml"))
    // The manifest tasks run before the upload because the upload reads the injected API key and
    // build ID from the merged manifest.
    runWiredTasks(project, "processReleaseManifest")
    runWiredTasks(project, "assembleRelease")
    listOf(AndroidManifest.API_KEY, AndroidManifest.ENVIRONMENT, AndroidManifest.BUILD_ID).forEach {
        println("$manifest: $it = ${AndroidManifest(manifest).metaData(it)}")
    }
}

/** Evaluates [buildScript] as the build file of a project in [dir], with [properties] as its `-P` project properties. */
fun evaluateProject(dir: File, buildScript: String, properties: Map<String, String> = emptyMap()): Project {
    // This touches the lazy links so that they are on java.class.path before ProjectBuilder first
    // starts. Later calls do nothing.
    gradleModules
    dir.resolve("build.gradle").writeText(buildScript)
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    // Properties are set before the script is applied, so the build file can read them while it is
    // evaluated.
    properties.forEach { (name, value) -> project.extensions.extraProperties[name] = value }
    project.apply(mapOf("from" to "build.gradle"))
    (project as ProjectInternal).evaluate()
    return project
}

/**
 * Does AGP's part for the release output: [manifest] becomes the merged manifest, and a mapping
 * file is written where R8, or DexGuard when it is applied, writes it. Gives the merged manifest.
 */
fun placeReleaseOutputs(project: Project, manifest: File): File {
    // single throws unless there is exactly one release variant.
    val variant = project.extensions.getByType(AppExtension::class.java).applicationVariants.single { it.name == "release" }
    val mapping = if (project.isDexGuardApplied) {
        project.buildDir.resolve("outputs/dexguard/mapping/bundle/release/mapping.txt")
    } else {
        variant.mappingFileProvider.get().singleFile
    }
    mapping.parentFile.mkdirs()
    // A non-empty mapping sends the upload down its build ID path. An emptied file skips it.
    mapping.writeText("dev.specto.example.MainActivity -> a:\n")
    // overwrite lets a second call reset an already injected manifest. There must be exactly one
    // output with exactly one manifest file.
    return manifest.copyTo(variant.outputs.single().manifestFiles().single(), overwrite = true)
}

/** Runs the tasks that [taskName] is finalized by, as Gradle would after it. */
fun runWiredTasks(project: Project, taskName: String) {
    val task = project.tasks.getByName(taskName)
    // Only the task actions run, in iteration order. There are no up-to-date checks, and an
    // exception from an action ends the loop.
    task.finalizedBy.getDependencies(task).forEach { wired -> wired.actions.forEach { it.execute(wired) } }
}

/**
 * Gradle finds each of its modules by jar name on java.class.path, read when ProjectBuilder first
 * starts. The redistributed API jar holds them all, so every such name links to it.
 */
private val gradleModules by lazy {
    val classPath = System.getProperty("java.class.path")
    // first throws if that jar is not on the class path.
    val apiJar = classPath.split(File.pathSeparator).map(::File).first { it.name == "gradle-api-7.6.jar" }
    val links = File("target/gradle-modules").apply { mkdirs() }
    val names = JarFile(apiJar).use { jar ->
        jar.entries().toList().filter { it.name.endsWith("-classpath.properties") }.flatMap { entry ->
            val runtime = Properties().apply { load(jar.getInputStream(entry)) }.getProperty("runtime", "")
            // A properties file gives its module's runtime jar names plus the module's own jar.
            // For example, "x-classpath.properties" gives "x-7.6.jar".
            runtime.split(',').filter { it.isNotEmpty() } + entry.name.replace("-classpath.properties", "-7.6.jar")
        }
    }
    // A name listed by several modules gets one link.
    val paths = names.toSet().map { name ->
        links.resolve(name).toPath().also {
            // Files.createSymbolicLink fails on an existing path, so the link from an earlier run
            // is removed first.
            Files.deleteIfExists(it)
            Files.createSymbolicLink(it, apiJar.toPath().toAbsolutePath())
        }
    }
    // The original class path stays first, and the links follow it.
    System.setProperty("java.class.path", (listOf(classPath) + paths).joinToString(File.pathSeparator))
}
