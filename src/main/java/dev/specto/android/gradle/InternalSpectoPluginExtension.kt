/*
 * Holds the internalSpecto settings: an optional endpoint override, and one stored action,
 * replaced by each variantConfiguration call, that fills a VariantConfiguration whose API key
 * starts null and whose environment starts as PRODUCTION.
 */
package dev.specto.android.gradle

import org.gradle.api.Action

/** The `internalSpecto` extension, which controls the plugin's behaviour per variant. */
open class InternalSpectoPluginExtension {
    var endpointOverride: String? = null
    var variantConfigurationAction: Action<VariantConfiguration>? = null

    fun variantConfiguration(action: Action<VariantConfiguration>) {
        variantConfigurationAction = action
    }

    enum class Environment { PRODUCTION, DEVELOPMENT }

    class VariantConfiguration(val name: String) {
        var apiKey: String? = null
        var environment: Environment = Environment.PRODUCTION
    }
}
