/*
 * Parses a file into a DOM Document and evaluates XPath expressions against it, returning each
 * result as a string.
 */
package dev.specto.android.gradle.ext

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathExpressionException
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Document

/**
 * A new factory and builder are made on each call, and parse or I/O errors from parse reach the
 * caller.
 */
fun File.parseAsXML(): Document =
    DocumentBuilderFactory.newInstance()
        .apply {
            // Do not resolve external entities or DTDs.
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        }
        .newDocumentBuilder().parse(this)

/**
 * Gives the expression's string value, which is empty when nothing matches; only an invalid
 * expression yields null.
 */
fun Document.evaluate(xPathExpression: String): String? =
    XPathFactory
        .newInstance()
        .newXPath()
        .let {
            try {
                it.evaluate(xPathExpression, this)
            } catch (e: XPathExpressionException) {
                null
            }
        }
