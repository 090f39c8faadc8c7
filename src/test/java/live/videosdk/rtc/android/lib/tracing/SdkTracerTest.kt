/*
 * Checks how the global SdkTracer fans spans and events out to registered outputs. Delivery
 * depends on the category each output subscribes to, the target bits of routed calls and the
 * current log level. Outputs that may not see sensitive data get redacted attributes. Because
 * SdkTracer is shared static state, every output added through register is removed and the saved
 * log level restored after each test.
 */
package live.videosdk.rtc.android.lib.tracing

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkTracerTest {
    /** Records "kind name" of every span and event SdkTracer hands it, with the attributes. */
    private class Recorder(
        override val outputBit: Int,
        override val subscribedCategories: Set<EventCategory>,
        override val canAccessSensitiveData: Boolean = true,
    ) : TraceOutput {
        val seen = ArrayList<String>()
        val attrs = ArrayList<Map<String, String>>()
        /**
         * Hold the values of the latest event only; null until an event arrives.
         */
        var dashboardLog: Boolean? = null
        var success: Boolean? = null

        override fun onSpanStarted(id: String, name: String, parentId: String?, attributes: Map<String, String>, category: EventCategory, dashboardLog: Boolean?) {
            seen += "start $name"
        }

        override fun onSpanEnded(id: String, name: String, durationMs: Long, success: Boolean, message: String, attributes: Map<String, String>, category: EventCategory, dashboardLog: Boolean?) {
            seen += "end $name"
        }

        override fun onEvent(name: String, attributes: Map<String, String>, parentId: String?, category: EventCategory, success: Boolean?, dashboardLog: Boolean?) {
            seen += "event $name"
            attrs += attributes
            this.dashboardLog = dashboardLog
            this.success = success
        }
    }

    /**
     * Read when the test instance is built, before any test changes the level, so reset can put it
     * back.
     */
    private val savedLevel = SdkTracer.getLogLevel()
    private val registered = ArrayList<TraceOutput>()

    /**
     * Registering through here is what lets reset unregister the output after the test.
     */
    private fun <T : TraceOutput> register(output: T): T = output.also {
        SdkTracer.registerOutput(it)
        registered += it
    }

    @After
    fun reset() {
        registered.forEach(SdkTracer::unregisterOutput)
        SdkTracer.setLogLevel(savedLevel)
    }

    @Test
    fun spansAndEventsGoToOutputsSubscribedToTheirCategory() {
        // Both recorders share the logcat bit, so only their categories separate what each
        // receives.
        val errors = register(Recorder(OutputTarget.TO_LOGCAT.bit, setOf(EventCategory.ERROR)))
        val debug = register(Recorder(OutputTarget.TO_LOGCAT.bit, setOf(EventCategory.DEBUG)))

        SdkTracer.error("e")
        SdkTracer.debug("d")
        SdkTracer.endSpan(SdkTracer.startSpan("s", null, null, EventCategory.ERROR))

        assertEquals(listOf("event e", "start s", "end s"), errors.seen)
        assertEquals(listOf("event d"), debug.seen)
    }

    @Test
    fun routedTracesReachOnlyTheTargetedOutputs() {
        // The backend recorder subscribes to no category. The test expects routed traces to reach
        // it anyway, while the logcat one, subscribed to everything but not targeted, gets
        // nothing.
        val backend = register(Recorder(OutputTarget.TO_BACKEND.bit, emptySet()))
        val logcat = register(Recorder(OutputTarget.TO_LOGCAT.bit, EventCategory.values().toSet()))

        val routed = SdkTracer.to(OutputTarget.TO_BACKEND, OutputTarget.TO_INSPECTOR)
        routed.warn("w")
        SdkTracer.endSpan(routed.startSpan("s"))

        assertEquals(listOf("event w", "start s", "end s"), backend.seen)
        assertEquals(emptyList<String>(), logcat.seen)
    }

    @Test
    fun outputsShowOnlyTheCategoriesOfTheLogLevel() {
        // Set before the inspector output is registered; the change at WARN below is expected to
        // apply to the already registered output.
        SdkTracer.setLogLevel(LogLevel.ERROR)
        val inspector = register(InspectorOutput())

        SdkTracer.warn("hidden")
        SdkTracer.error("shown")
        SdkTracer.setLogLevel(LogLevel.WARN)
        SdkTracer.warn("now shown")

        assertEquals(listOf("shown", "now shown"), inspector.getEvents().map { it.name })
    }

    @Test
    fun outputsWithoutSensitiveAccessGetRedactedAttributes() {
        val open = register(Recorder(OutputTarget.TO_INSPECTOR.bit, setOf(EventCategory.TELEMETRY)))
        // The false argument denies sensitive access, so only this recorder is expected to see
        // redacted values.
        val closed = register(Recorder(OutputTarget.TO_BACKEND.bit, setOf(EventCategory.TELEMETRY), false))
        val attributes = mapOf(
            "token" to "abcdefghijkl",
            "password" to "hunter2",
            "producerId" to "p1",
            "peer" to """{"token":"abcdefghijkl"}""",
            "name" to "Ann",
        )

        SdkTracer.info("join", attributes)

        assertEquals(attributes + ("component" to "INTERNAL"), open.attrs.single())
        // Expected redaction for the closed output: the 12-character token keeps its first and
        // last three characters around "***", also inside the JSON text; the password becomes
        // "[REDACTED]"; producerId is dropped; name is kept. Both outputs get component INTERNAL
        // added. Map equality ignores order.
        assertEquals(
            mapOf(
                "token" to "abc***jkl",
                "password" to "[REDACTED]",
                "peer" to """{"token":"abc***jkl"}""",
                "name" to "Ann",
                "component" to "INTERNAL",
            ),
            closed.attrs.single(),
        )
    }

    @Test
    fun telemetryErrorIsKeptOffTheDashboard() {
        val errors = register(Recorder(OutputTarget.TO_BACKEND.bit, setOf(EventCategory.ERROR)))

        // With the second argument true, the event is expected with dashboardLog false rather than
        // null, and with no success value.
        SdkTracer.error("e", true)

        assertEquals(false, errors.dashboardLog)
        assertEquals(null, errors.success)
    }
}
