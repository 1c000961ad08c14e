/*
 * Registers an Android app version with a remote service and, when a non-empty mapping file is
 * given, uploads that file to a signed URL the service returns. uploadVersion drives the flow: it
 * POSTs the version details as query parameters, reads the dashboard URL and an optional signed
 * URL from the JSON reply, then PUTs the mapping there. Network exceptions and non-2xx statuses
 * are returned as an UploadVersionResponse rather than thrown. One OkHttpClient with fixed
 * timeouts serves both requests.
 */
package dev.specto.android.gradle

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger

class SpectoService(endpoint: String, private val logger: Logger) {
    /**
     * A success carries dashboardUrl with errorMessage and canRetry null; a failure carries
     * errorMessage and canRetry with dashboardUrl null.
     */
    data class UploadVersionResponse(
        val success: Boolean,
        val dashboardUrl: String?,
        val errorMessage: String?,
        val canRetry: Boolean?
    )

    private val endpoint: String = endpoint.trimEnd('/')
    private val client: OkHttpClient = OkHttpClient().newBuilder()
        .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    fun uploadVersion(
        apiKey: String,
        appId: String,
        versionCode: Int,
        versionName: String,
        mapping: File?,
        minifiedBuildId: String?,
    ): UploadVersionResponse {
        logger.debug(
            """
            |Uploading version to Specto:
            |bundle_id=$appId
            |version_code=$versionCode
            |versionName=$versionName
            |buildId=$minifiedBuildId
        """.trimMargin()
        )
        /**
         * The build id is sent only when a non-empty mapping file is given, so the server is never
         * told about a build id with no mapping behind it.
         */
        val nonEmptyMapping = mapping?.takeIf { it.length() > 0L }
        val requestMinifiedBuildId = if (nonEmptyMapping != null) minifiedBuildId else null


        fun errorResponse(cause: String, canRetry: Boolean): UploadVersionResponse {
            val errorMessage = "Uploading the application version to Specto failed: $cause"
            return UploadVersionResponse(false, null, errorMessage, canRetry)
        }

        // Register the version with the Specto API, authenticated by the API key
        val response = try {
            postApplicationVersion(apiKey, appId, versionCode, versionName, requestMinifiedBuildId)
        } catch (exception: IOException) {
            // Network exceptions such as timeouts are reported with canRetry false; a null
            // exception message falls back to the default text.
            return errorResponse(exception.message ?: NETWORK_ERROR_DEFAULT_MESSAGE, false)
        }

        var dashboardUrl: String? = null
        var signedUrl: String? = null
        response.use {
            // The body can be read only once, so it is read here before branching; use closes the
            // response when the block exits, including on the early return below.
            val body = it.body!!.string()

            // If the application version did not update correctly, stop immediately!
            if (!it.isSuccessful) {
                // Try to parse the error
                val error = try {
                    JSONObject(body).getString("error")
                } catch (e: JSONException) {
                    "Server returned HTTP response code ${it.code} for application request"
                }
                // For example, a 503 gives canRetry true, while a 400 or 500 gives false.
                val canRetry = it.code in CAN_RETRY_RESPONSE_CODES
                return errorResponse(error, canRetry)
            }

            // A successful reply is expected to be a JSON object holding dashboard_url; getString
            // throws JSONException if that key is absent.
            val jsonResponse = JSONObject(body)
            dashboardUrl = jsonResponse.getString("dashboard_url")
            // optString yields "" when the key is absent; treat that as missing
            signedUrl = jsonResponse.optString("signed_url").takeIf { url -> url.isNotEmpty() }
        }

        if (nonEmptyMapping == null) {
            // No mapping file, we are done.
            return UploadVersionResponse(true, dashboardUrl, null, null)
        }

        // Upload the mapping file to the signed URL
        val uploadUrl = signedUrl ?: return errorResponse("missing signed URL for mapping", false)

        /**
         * This is reached only with a non-empty mapping and a non-empty signed URL.
         */
        val mappingResponse = try {
            putMapping(uploadUrl, nonEmptyMapping)
        } catch (exception: IOException) {
            return errorResponse(exception.message ?: NETWORK_ERROR_DEFAULT_MESSAGE, false)
        }
        /**
         * use closes the mapping response; its body is never read, and only the status code
         * decides the result.
         */
        return mappingResponse.use {
            if (it.isSuccessful) {
                UploadVersionResponse(true, dashboardUrl, null, null)
            } else {
                val canRetry = it.code in CAN_RETRY_RESPONSE_CODES
                errorResponse("Server returned HTTP response code ${it.code} for mapping request", canRetry)
            }
        }
    }

    private fun postApplicationVersion(
        apiKey: String,
        appId: String,
        versionCode: Int,
        versionName: String,
        minifiedBuildId: String?,
    ): Response {
        // Each value is form-encoded, so a space in versionName becomes "+"; build_id is appended
        // only when the caller passed one.
        val url = "$endpoint/applications/signedurl/android?" +
                "key=${urlEncode(apiKey)}&" +
                "bundle_id=${urlEncode(appId)}&" +
                "version_code=${urlEncode(versionCode.toString())}&" +
                "version_name=${urlEncode(versionName)}" +
                (if (minifiedBuildId != null) "&build_id=${urlEncode(minifiedBuildId)}" else "")

        // POST with an empty text body
        val request: Request = Request.Builder()
            .url(url)
            .post("".toRequestBody("text/plain; charset=UTF-8".toMediaType()))
            .build()

        // execute blocks the calling thread until the response headers arrive; the caller owns the
        // returned Response and must close it, which uploadVersion does with use.
        return client.newCall(request).execute()
    }

    /**
     * The file is sent as raw bytes to the signed URL exactly as the server returned it, with no
     * API key added.
     */
    private fun putMapping(signedUrl: String, mapping: File): Response {
        val request: Request = Request.Builder()
            .url(signedUrl)
            .put(mapping.asRequestBody("application/octet-stream".toMediaType()))
            .build()

        return client.newCall(request).execute()
    }

    private fun urlEncode(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }

    companion object {
        // 30 seconds
        private const val CONNECT_TIMEOUT_MS = 30000L
        /**
         * This bounds each wait for response data, not the total time of the call.
         */
        private const val READ_TIMEOUT_MS = 30000L
        /**
         * These statuses are treated as transient; any other non-2xx status reports canRetry
         * false.
         */
        private val CAN_RETRY_RESPONSE_CODES = setOf(
            408, // Request Timeout
            429, // Too Many Requests
            502, // Bad Gateway
            503, // Service Unavailable
            504  // Gateway Timeout
        )

        /**
         * This is used when an IOException carries no message of its own.
         */
        private const val NETWORK_ERROR_DEFAULT_MESSAGE = "network error"
    }
}
