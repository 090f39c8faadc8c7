/*
 * Keeps one attribute map per thread, which init must create before setAttribute stores anything.
 */
package live.videosdk.rtc.android.lib.tracing

object SpanContext {
    private val threadAttributes = ThreadLocal<MutableMap<String, Any>>()

    fun init() {
        threadAttributes.set(mutableMapOf())
    }

    fun setAttribute(key: String, value: Any) {
        // With no map on this thread, the value is silently dropped.
        threadAttributes.get()?.put(key, value)
    }

    fun getAttributes(): MutableMap<String, Any>? = threadAttributes.get()

    fun clear() {
        threadAttributes.remove()
    }
}
