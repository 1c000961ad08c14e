package dev.specto.android.gradle

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.BaseVariantOutput
import com.android.build.gradle.internal.tasks.factory.dependsOn

import dev.specto.android.gradle.InternalSpectoPluginExtension.Environment
import dev.specto.android.gradle.InternalSpectoPluginExtension.VariantConfiguration
import dev.specto.android.gradle.SpectoPluginExtension.VariantFilter
import dev.specto.android.gradle.ext.MIN_SUPPORTED_DEXGUARD_VERSION
import dev.specto.android.gradle.ext.canMinifyBeEnabled
import dev.specto.android.gradle.ext.createMappingFileProvider
import dev.specto.android.gradle.ext.dexGuardAabTaskName
import dev.specto.android.gradle.ext.dexGuardVersion
import dev.specto.android.gradle.ext.isDexGuardApplied
import dev.specto.android.gradle.ext.isDexGuardVersionSupported
import dev.specto.android.gradle.ext.upperCamelCaseName
import dev.specto.belay.CaughtExpectationException
import dev.specto.belay.ContinueExpectationHandler
import dev.specto.belay.ExitExpectationReceiver
import dev.specto.belay.Expect
import dev.specto.belay.ExpectationException
import dev.specto.belay.Return
import dev.specto.belay.isNotNull
import dev.specto.belay.isTrue

import java.util.UUID

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

/** The plugin's expectations; their failures go to the handler set by [SpectoPlugin.initErrorHandling]. */
internal val expect = Expect()

/** A Gradle plugin that configures the build to work seamlessly with Specto. */
class SpectoPlugin : Plugin<Project> {
    companion object {
        const val PRODUCTION_ENDPOINT = "https://users.specto.dev"
        const val DEVELOPMENT_ENDPOINT = "https://users.dev.specto.dev"

        const val ENDPOINT_OVERRIDE_PROPERTY = "specto.endpointOverride"
    }

    override fun apply(project: Project) {
        /* The `specto` extension should be used by consumers to configure the plugin on a high
         * level (e.g. the list of variants to enable Specto for). See the extension class to learn
         * about all configurable options. */
        val extension = project.extensions.create("specto", SpectoPluginExtension::class.java)

        /* `internalSpecto` is currently used internally only (although it's possible for consumers
         * to use it) to control the behavior of the plugin. Users are discouraged from using it
         * unless they know what they are doing. Similarly to `specto`, see the extension to learn
         * about the available options. */
        val internalExtension =
            project.extensions.create(
                "internalSpecto",
                InternalSpectoPluginExtension::class.java,
            )

        project.afterEvaluate {
            /* Early exit if the plugin is not enabled. */
            if (!extension.enabled) {
                return@afterEvaluate
            }

            /* Set up error handling according to the configuration passed by the user: failures
             * either fail the build or are logged as errors. */
            initErrorHandling(this, extension.failOnErrors)

            // With the Return handler, a failed expectation inside this block stops the rest of
            // the block, so no variant is configured after a missing AppExtension.
            expect(Return) {
                checkDexGuardSupport(project)

                val appExtension =
                    isNotNull(
                        this@afterEvaluate.extensions.findByType(AppExtension::class.java),
                        "The Specto plugin can only be applied to projects that apply the \"com.android.application\" plugin",
                    )

                /* If the user wishes to use a different endpoint than the production or
                 * development ones (which are automatically set based on the environment defined
                 * at the variant level), the endpoint can be provided through the
                 * `specto.endpointOverride` project property. There is currently no way to override
                 * the endpoint at a variant-level. */
                if (this@afterEvaluate.hasProperty(ENDPOINT_OVERRIDE_PROPERTY)) {
                    // The cast fails with a ClassCastException if the property holds a non-String
                    // value; a value set with -P on the command line is always a String.
                    internalExtension.endpointOverride = this@afterEvaluate.findProperty(ENDPOINT_OVERRIDE_PROPERTY) as String
                }

                /* Iterate over all variants of the project and apply the plugin to the enabled ones. */
                appExtension.applicationVariants.all {
                    if (isEnabled(extension.variantFilterAction)) {
                        applyToVariant(this@afterEvaluate, this, internalExtension)
                    }
                }
            }
        }
    }

    /** Initializes the global error handler of the plugin. */
    internal fun initErrorHandling(
        project: Project,
        failOnErrors: Boolean,
    ) {
        expect.onGlobalFail =
            object : ContinueExpectationHandler() {
                override fun handleFail(exception: ExpectationException) {
                    if (failOnErrors) {
                        // For exceptions originating from an unhandled exception, we want to throw the
                        // underlying exception. If not, we can throw the wrapper exception.
                        val caughtExpectationException = exception as? CaughtExpectationException
                        // Only a CaughtExpectationException is unwrapped to its cause; any other
                        // failure, or one with a null cause, is rethrown as the wrapper itself.
                        throw caughtExpectationException?.cause ?: exception
                    }

                    // Reached only when failOnErrors is false, so the failure is logged and the
                    // build continues.
                    project.logger.error(exception.message)
                }
            }
    }

    /** Fails when DexGuard is applied in a version that the plugin does not support. */
    private fun ExitExpectationReceiver<*>.checkDexGuardSupport(project: Project) {
        if (project.isDexGuardApplied) {
            isTrue(
                project.isDexGuardVersionSupported,
                "The Specto plugin supports DexGuard $MIN_SUPPORTED_DEXGUARD_VERSION or newer, found ${project.dexGuardVersion}",
            )
        }
    }

    internal fun ApplicationVariant.isEnabled(variantFilterAction: Action<VariantFilter>?): Boolean {
        // Without a filter action every variant is enabled.
        var enabled = true

        if (variantFilterAction != null) {
            // Each call builds a fresh filter for this variant, so one variant's decision never
            // leaks into another.
            val variantFilter = VariantFilter(name)
            variantFilterAction.execute(variantFilter)
            enabled = variantFilter.enabled
        }

        return enabled
    }

    private fun ApplicationVariant.configuration(
        variantConfigurationAction: Action<VariantConfiguration>?,
    ): VariantConfiguration =
        VariantConfiguration(name).also {
            variantConfigurationAction?.execute(it)
        }

    internal fun applyToVariant(
        project: Project,
        variant: ApplicationVariant,
        internalExtension: InternalSpectoPluginExtension,
    ) {
        project.logger.debug("Applying Specto plugin to variant ${variant.name}")

        val configuration = variant.configuration(internalExtension.variantConfigurationAction)

        val apiKey = configuration.apiKey
        val environment = configuration.environment

        // The project-wide override wins over the environment for every variant; any environment
        // other than DEVELOPMENT falls back to the production endpoint.
        val endpoint =
            internalExtension.endpointOverride
                ?: when (environment) {
                    Environment.DEVELOPMENT -> DEVELOPMENT_ENDPOINT
                    else -> PRODUCTION_ENDPOINT
                }

        val outputs = variant.outputs
        project.logger.debug("Variant ${variant.name} has ${outputs.size} outputs: ${outputs.joinToString { it.name }}")

        // Some projects have multiple outputs, thus each output must be handled.
        outputs.forEach { output ->
            if (apiKey != null) {
                // Inject API key into the manifest file only if it's specified by the user.
                setupInjectApiKeyTask(project, output, apiKey)
            }

            if (environment != Environment.PRODUCTION) {
                // The environment is only injected when it isn't production.
                setupInjectEnvironmentTask(project, output, environment)
            }

            // A new random UUID is made for each output, so outputs of one variant get distinct
            // build IDs, and the same ID goes both into the manifest and to the upload task.
            val minifiedBuildId =
                if (project.canMinifyBeEnabled(variant)) {
                    UUID
                        .randomUUID()
                        .toString()
                        .also { setupInjectBuildIdTask(project, output, it) }
                } else {
                    // No build ID when the variant cannot be minified.
                    null
                }

            // The upload task is registered for every output, even one without an API key or build
            // ID.
            setupUploadTask(project, endpoint, variant, output, minifiedBuildId)
        }
    }

    /** Configures a task that injects the project's API key into the manifest file. */
    private fun setupInjectApiKeyTask(
        project: Project,
        output: BaseVariantOutput,
        apiKey: String,
    ) {
        // Task names include the output name, so each output gets its own task; registering the
        // same name twice in a project fails.
        val taskName = "injectSpectoApiKey${output.upperCamelCaseName}"

        val injectTask =
            project.tasks.register(
                taskName,
                InjectSpectoApiKeyTask::class.java,
                apiKey,
                output,
            )

        setUpDependencies(injectTask, output)
    }

    /** Configures a task that injects the variant's minified build ID into the manifest file. */
    private fun setupInjectBuildIdTask(
        project: Project,
        output: BaseVariantOutput,
        minifiedBuildId: String,
    ) {
        val taskName = "injectSpectoBuildId${output.upperCamelCaseName}"

        val injectTask =
            project.tasks.register(
                taskName,
                InjectSpectoBuildIdTask::class.java,
                minifiedBuildId,
                output,
            )

        setUpDependencies(injectTask, output)
    }

    /** Configures a task that injects the project's environment into the manifest file. */
    private fun setupInjectEnvironmentTask(
        project: Project,
        output: BaseVariantOutput,
        environment: Environment,
    ) {
        val taskName = "injectSpectoEnvironment${output.upperCamelCaseName}"

        val injectTask =
            project.tasks.register(
                taskName,
                InjectSpectoEnvironmentTask::class.java,
                environment,
                output,
            )

        setUpDependencies(injectTask, output)
    }

    /** Sets up all Gradle dependencies between the given injection task and other related tasks, e.g.
     * the merging of manifest files. */
    private fun <T : InjectManifestTask> setUpDependencies(
        injectTask: TaskProvider<T>,
        output: BaseVariantOutput,
    ) {
        val manifestProcessorTaskProvider = output.processManifestProvider

        // Run the injection task once the manifest has been processed.
        // finalizedBy alone only schedules the injection after the manifest task; it does not pull
        // the injection into a build that skips resource processing.
        manifestProcessorTaskProvider.get().finalizedBy(injectTask)

        // The injection task depends on the manifest processing and must be done before
        // resources are processed.
        injectTask.dependsOn(manifestProcessorTaskProvider)
        // mustRunAfter only orders the two tasks when both run; it does not make resource
        // processing depend on the injection.
        output.processResourcesProvider.configure { mustRunAfter(injectTask) }
    }

    /** Configures a task that uploads the variant's version information to Specto. */
    @Suppress("DEPRECATION")
    private fun setupUploadTask(
        project: Project,
        endpoint: String,
        variant: ApplicationVariant,
        output: BaseVariantOutput,
        minifiedBuildId: String?,
    ) {
        val mappingFileProvider = project.createMappingFileProvider(variant, output)

        val taskName = "uploadVersionToSpecto${output.upperCamelCaseName}"

        val uploadTaskProvider =
            project.tasks.register(
                taskName,
                UploadVersionToSpectoTask::class.java,
                endpoint,
                variant,
                output,
                minifiedBuildId ?: "",
                mappingFileProvider,
            )

        // Make sure the upload task's execution is done after the build tasks.
        variant.assembleProvider.configure { finalizedBy(uploadTaskProvider) }

        // The bundle and package tasks might not exist, therefore they might be null.
        project.tasks.findByName("bundle${output.upperCamelCaseName}")?.finalizedBy(uploadTaskProvider)
        project.tasks.findByName("package${output.upperCamelCaseName}")?.finalizedBy(uploadTaskProvider)

        // If a supported DexGuard version is applied, the upload runs after DexGuard's app
        // bundle task.
        if (project.isDexGuardApplied && project.isDexGuardVersionSupported) {
            // The DexGuard task is looked up when the upload task is configured rather than now,
            // so a task added later in configuration can still be found; if it is absent no
            // ordering is added.
            uploadTaskProvider.configure {
                project.tasks.findByName(output.dexGuardAabTaskName)?.let {
                    mustRunAfter(it)
                }
            }
        }
    }
}
