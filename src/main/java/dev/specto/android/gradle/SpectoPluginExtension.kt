package dev.specto.android.gradle

import org.gradle.api.Action

/** The `specto` extension, through which a build configures the plugin. */
open class SpectoPluginExtension {
    var enabled: Boolean = true
    /**
     * With false, the tests expect a refused project or a failed upload to be logged rather than
     * fail the build.
     */
    var failOnErrors: Boolean = true
    var variantFilterAction: Action<VariantFilter>? = null

    /** Decides per variant whether Specto is enabled for it. */
    fun variantFilter(action: Action<VariantFilter>) {
        // A later variantFilter call replaces the earlier action.
        variantFilterAction = action
    }

    class VariantFilter(val name: String) {
        var enabled: Boolean = true
    }
}
