package live.videosdk.rtc.android.lib.tracing

import android.os.Build
import android.util.Log
import java.util.concurrent.Executors
import kotlin.jvm.JvmOverloads
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * TraceOutput implementation that sends logs directly to backend via HTTP POST.
 *
 * Routes logs to external backend endpoint with JWT authentication.
 * Sends logs to specified endpoint with room context and device attributes.
 */
class BackendLogOutput @JvmOverloads constructor(
    private val endpoint: String,
    private val jwtKey: String,
    private val roomId: String,
    private val peerId: String,
    private val sessionId: String,
    private val debugMode: Boolean = false,
    override val subscribedCategories: Set<EventCategory> = DEFAULT_CATEGORIES,
    override val canAccessSensitiveData: Boolean = false,
    override val respectsLogLevel: Boolean = false
) : TraceOutput {

    companion object {
        private const val TAG = "BackendLogOutput"

        /** Default categories for backend output */
        val DEFAULT_CATEGORIES = setOf(EventCategory.BACKEND_ERROR, EventCategory.WARN)
    }

    override val outputBit: Int = OutputTarget.TO_BACKEND.bit

    private val client = OkHttpClient()
    private val executor = Executors.newSingleThreadExecutor()

    // ── Log level ───────────────

    /** Level used for filtering when [respectsLogLevel] is set */
    private var configuredLevel: LogLevel = LogLevel.INFO

    override fun setLogLevel(level: LogLevel) {
        configuredLevel = level
    }

    /**
     * Spans are NOT sent to backend on start.
     */
    override fun onSpanStarted(
        id: String,
        name: String,
        parentId: String?,
        attributes: Map<String, String>,
        category: EventCategory,
        dashboardLog: Boolean?
    ) {
        // Do nothing - backend only receives span end events
    }

    /**
     * Backend logs span end events, with the log type derived from the category.
     */
    override fun onSpanEnded(
        id: String,
        name: String,
        durationMs: Long,
        success: Boolean,
        message: String,
        attributes: Map<String, String>,
        category: EventCategory,
        dashboardLog: Boolean?
    ) {
        if (endpoint.isEmpty()) return

        // Filter by log level if endpoint is configured to respect it
        if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) return

        val logLevel = when (category) {
            EventCategory.BACKEND_ERROR, EventCategory.ERROR -> "ERROR"
            EventCategory.WARN -> "WARN"
            else -> "INFO"
        }

        // Add span metadata to attributes
        val spanAttrs = attributes.toMutableMap()
        spanAttrs["durationMs"] = durationMs.toString()
        spanAttrs["success"] = success.toString()
        spanAttrs["spanName"] = name

        // Use span name if no meaningful message
        val logText = if (!success && message != "SUCCESS" && message.isNotEmpty()) {
            message
        } else {
            name
        }

        // Add message to attributes if meaningful
        if (message != "SUCCESS" && message.isNotEmpty()) {
            spanAttrs["message"] = message
        }

        val bodyJson = buildLogJson(logText, logLevel, spanAttrs, category, dashboardLog)
        postLog(bodyJson)
    }

    /**
     * Backend logs instant events, with the log type derived from the category.
     */
    override fun onEvent(
        name: String,
        attributes: Map<String, String>,
        parentId: String?,
        category: EventCategory,
        success: Boolean?,
        dashboardLog: Boolean?
    ) {
        if (endpoint.isEmpty()) return

        // Filter by log level if endpoint is configured to respect it
        if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) return

        val logLevel = when (category) {
            EventCategory.BACKEND_ERROR, EventCategory.ERROR -> "ERROR"
            EventCategory.WARN -> "WARN"
            else -> "INFO"
        }

        val bodyJson = buildLogJson(name, logLevel, attributes, category, dashboardLog)
        postLog(bodyJson)
    }

    /**
     * Send a test log message to the backend.
     *
     * @param message The log message
     * @param logLevel Log level string
     * @param attributes Custom attributes to include
     */
    fun sendTestLog(
        message: String,
        logLevel: String = "INFO",
        attributes: Map<String, String>? = null
    ) {
        if (endpoint.isEmpty()) {
            Log.w(TAG, "Endpoint is empty, skipping log")
            return
        }

        val bodyJson = buildLogJson(message, logLevel, attributes, EventCategory.ERROR, null)
        postLog(bodyJson)
    }

    /**
     * Build the JSON payload for the backend log endpoint.
     */
    private fun buildLogJson(
        message: String,
        logLevel: String,
        customAttributes: Map<String, String>?,
        category: EventCategory,
        dashboardLog: Boolean?
    ): JSONObject {
        val attribute = JSONObject()
        attribute.put("SDK", "android-sdk")
        attribute.put("roomId", roomId)
        attribute.put("peerId", peerId)
        attribute.put("sessionId", sessionId)
        attribute.put("modelName", Build.MODEL)
        attribute.put("brand", Build.BRAND)
        attribute.put("osVersion", Build.VERSION.RELEASE)

        // Add category tag
        attribute.put("category", category.name)

        customAttributes?.forEach { (key, value) ->
            attribute.put(key, value)
        }

        // Default: ERROR/BACKEND_ERROR are marked as dashboard logs.
        // Caller can always override via the dashboardLog parameter.
        val effectiveDashboardLog = dashboardLog
            ?: (category == EventCategory.BACKEND_ERROR || category == EventCategory.ERROR)

        val result = JSONObject()
        result.put("logText", message)
        result.put("logType", logLevel)
        result.put("attributes", attribute)
        result.put("debugMode", debugMode)
        result.put("dashboardLog", effectiveDashboardLog)

        return result
    }

    /**
     * Send the log to the backend endpoint asynchronously.
     */
    private fun postLog(bodyJson: JSONObject) {
        executor.execute {
            try {
                val body = bodyJson.toString()
                    .toRequestBody("application/json".toMediaType())

                val request = Request.Builder()
                    .url(endpoint)
                    .post(body)
                    .addHeader("Authorization", jwtKey)
                    .build()

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Log.d(TAG, "Log sent successfully: ${bodyJson.optString("logText")}")
                    } else {
                        Log.w(TAG, "Log send failed: ${response.code} ${response.message}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error sending log: ${e.message}")
            }
        }
    }

    /**
     * Clean up resources.
     */
    fun shutdown() {
        executor.shutdown()
        client.dispatcher.executorService.shutdown()
        // Evict pooled connections on a separate thread
        Thread {
            client.connectionPool.evictAll()
        }.start()
    }
}
