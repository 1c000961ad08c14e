/*
 * Rewrites each merged manifest file of one variant output in place so that one `<meta-data>`
 * entry under the first `<application>` element carries a given value. The abstract task holds the
 * output, the entry name and the value. The three open subclasses fix the name to one of the
 * AndroidManifest constants and take their value and output as injected constructor arguments. The
 * action parses each file into a DOM, finds or creates the entry, sets android:value and writes
 * the whole document back over the same file.
 */
package dev.specto.android.gradle

import com.android.build.gradle.api.BaseVariantOutput
import dev.specto.android.gradle.InternalSpectoPluginExtension.Environment
import dev.specto.android.gradle.ext.manifestFiles
import dev.specto.android.gradle.ext.parseAsXML
import javax.inject.Inject
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import org.w3c.dom.Element

/** Sets a `<meta-data>` entry under `<application>` in each merged manifest of the output. */
abstract class InjectManifestTask(
    private val output: BaseVariantOutput,
    private val metaDataName: String,
    private val metaDataValue: String,
) : DefaultTask() {
    @TaskAction fun inject() {
        output.manifestFiles().forEach { file ->
            val document = file.parseAsXML()
            // Only the first `<application>` is used; a manifest without one gives a null item,
            // and the cast then throws.
            val application = document.getElementsByTagName("application").item(0) as Element
            // getElementsByTagName matches all descendants, not just children, which is why the
            // search below also requires the parent to be the application element.
            val metaData = application.getElementsByTagName("meta-data")
            // An entry of that name gets the new value; without one, an entry is added.
            val entry = (0 until metaData.length)
                .map { metaData.item(it) as Element }
                .find { it.parentNode == application && it.getAttribute("android:name") == metaDataName }
                ?: document.createElement("meta-data").also {
                    it.setAttribute("android:name", metaDataName)
                    application.appendChild(it)
                }
            entry.setAttribute("android:value", metaDataValue)
            // The transformer writes the edited DOM over the file it was parsed from.
            TransformerFactory.newInstance().newTransformer().transform(DOMSource(document), StreamResult(file))
        }
    }
}

open class InjectSpectoApiKeyTask @Inject constructor(apiKey: String, output: BaseVariantOutput) :
    InjectManifestTask(output, AndroidManifest.API_KEY, apiKey)

open class InjectSpectoEnvironmentTask @Inject constructor(environment: Environment, output: BaseVariantOutput) :
    InjectManifestTask(output, AndroidManifest.ENVIRONMENT, environment.name)

open class InjectSpectoBuildIdTask @Inject constructor(minifiedBuildId: String, output: BaseVariantOutput) :
    InjectManifestTask(output, AndroidManifest.BUILD_ID, minifiedBuildId)
