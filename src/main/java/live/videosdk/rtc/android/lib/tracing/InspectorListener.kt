/*
 * Callback contract through which each new InspectorEvent reaches an implementer.
 */
package live.videosdk.rtc.android.lib.tracing

interface InspectorListener {
    fun onNewEvent(event: InspectorEvent)
}
