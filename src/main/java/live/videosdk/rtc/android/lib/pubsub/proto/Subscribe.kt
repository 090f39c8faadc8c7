/*
 * Holds one subscribe request as an immutable proto3 message with seven scalar fields, and
 * provides the adapter that sizes, writes and reads it. To send a request, a caller builds or
 * copies an instance and passes it to ADAPTER, which skips each field still at its default of ""
 * or 0. A received request goes back through ADAPTER.decode, which keeps any tags it does not
 * recognize in unknownFields so that re-encoding preserves them. equals, hashCode and redact all
 * take unknownFields into account, so two requests with the same visible fields but different
 * extra bytes are not equal.
 */
package live.videosdk.rtc.android.lib.pubsub.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.`internal`.sanitize
import kotlin.DeprecationLevel
import kotlin.jvm.JvmField
import okio.ByteString

/**
 * Request to subscribe to a realtime topic.
 */
class Subscribe(
    /**
     * Realtime topic to subscribe to.
     */
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    val topic: String = "",
    /**
     * Peer id associated with the subscribe request.
     */
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "peerId",
        schemaIndex = 1,
    )
    val peer_id: String = "",
    /**
     * Maximum number of old messages to deliver on subscribe.
     */
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "oldMessageLimit",
        schemaIndex = 2,
    )
    val old_message_limit: Int = 0,
    /**
     * Optional realtime overflow behavior.
     */
    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "realtimeOverflow",
        schemaIndex = 3,
    )
    val realtime_overflow: String = "",
    /**
     * Optional queue size override.
     */
    @field:WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "queueSize",
        schemaIndex = 4,
    )
    val queue_size: Int = 0,
    /**
     * Optional request id to correlate the subscribe request.
     */
    @field:WireField(
        tag = 6,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "requestId",
        schemaIndex = 5,
    )
    val request_id: String = "",
    /**
     * Optional limit on new messages.
     */
    @field:WireField(
        tag = 7,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "newMessageLimit",
        schemaIndex = 6,
    )
    val new_message_limit: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<Subscribe, Nothing>(ADAPTER, unknownFields) {
    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN,
    )
    // This is hidden from Kotlin callers and always throws AssertionError, so changed instances
    // must be made with copy.
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    // Every field is compared, as well as the preserved unknown bytes, so a decoded message with
    // extra tags differs from one built locally with the same values.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Subscribe) return false
        if (unknownFields != other.unknownFields) return false
        if (topic != other.topic) return false
        if (peer_id != other.peer_id) return false
        if (old_message_limit != other.old_message_limit) return false
        if (realtime_overflow != other.realtime_overflow) return false
        if (queue_size != other.queue_size) return false
        if (request_id != other.request_id) return false
        if (new_message_limit != other.new_message_limit) return false
        return true
    }

    override fun hashCode(): Int {
        // The result is cached in the hashCode field inherited from Message; because 0 means "not
        // yet computed", a message whose hash works out to 0 is recomputed on every call and still
        // returns the same value.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // This uses the multiply-by-37 fold in declaration order, so swapping two field values
            // generally changes the hash.
            result = result * 37 + topic.hashCode()
            result = result * 37 + peer_id.hashCode()
            result = result * 37 + old_message_limit.hashCode()
            result = result * 37 + realtime_overflow.hashCode()
            result = result * 37 + queue_size.hashCode()
            result = result * 37 + request_id.hashCode()
            result = result * 37 + new_message_limit.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        // Every field is printed, including defaults, so Subscribe(topic = "t") also lists the
        // other six fields with empty strings or 0; the string fields pass through sanitize and
        // the ints are printed as they are.
        val result = mutableListOf<String>()
        result += """topic=${sanitize(topic)}"""
        result += """peer_id=${sanitize(peer_id)}"""
        result += """old_message_limit=$old_message_limit"""
        result += """realtime_overflow=${sanitize(realtime_overflow)}"""
        result += """queue_size=$queue_size"""
        result += """request_id=${sanitize(request_id)}"""
        result += """new_message_limit=$new_message_limit"""
        return result.joinToString(prefix = "Subscribe{", separator = ", ", postfix = "}")
    }

    // Each argument defaults to the current value, and unknownFields is carried over unless it is
    // replaced, as redact does.
    fun copy(
        topic: String = this.topic,
        peer_id: String = this.peer_id,
        old_message_limit: Int = this.old_message_limit,
        realtime_overflow: String = this.realtime_overflow,
        queue_size: Int = this.queue_size,
        request_id: String = this.request_id,
        new_message_limit: Int = this.new_message_limit,
        unknownFields: ByteString = this.unknownFields,
    ): Subscribe =
        Subscribe(
            topic,
            peer_id,
            old_message_limit,
            realtime_overflow,
            queue_size,
            request_id,
            new_message_limit,
            unknownFields,
        )

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<Subscribe> =
            object : ProtoAdapter<Subscribe>(
                FieldEncoding.LENGTH_DELIMITED,
                Subscribe::class,
                "type.googleapis.com/pubsub.Subscribe",
                Syntax.PROTO_3,
                null,
                "fastws.proto",
            ) {
                // The sum must match exactly what encode writes. For example, topic = "ab" alone
                // gives one key byte, one length byte and two data bytes, for 4 in total, while
                // old_message_limit = -1 costs 11 bytes because negative INT32 values are written
                // as 10-byte varints.
                override fun encodedSize(value: Subscribe): Int {
                    var size = value.unknownFields.size
                    // Under OMIT_IDENTITY an empty string or a 0 adds nothing, so a message that
                    // is all defaults measures only its unknown bytes.
                    if (value.topic != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.topic)
                    if (value.peer_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.peer_id)
                    if (value.old_message_limit != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.old_message_limit)
                    if (value.realtime_overflow != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.realtime_overflow)
                    if (value.queue_size != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(5, value.queue_size)
                    if (value.request_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(6, value.request_id)
                    if (value.new_message_limit != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(7, value.new_message_limit)
                    return size
                }

                // Known fields go out in ascending tag order, followed by the preserved unknown
                // bytes. Because defaults are skipped, a receiver cannot tell an explicit "" or 0
                // from an absent field.
                override fun encode(writer: ProtoWriter, value: Subscribe) {
                    if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
                    if (value.peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.peer_id)
                    if (value.old_message_limit != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.old_message_limit)
                    if (value.realtime_overflow != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.realtime_overflow)
                    if (value.queue_size != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.queue_size)
                    if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.request_id)
                    if (value.new_message_limit != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.new_message_limit)
                    writer.writeBytes(value.unknownFields)
                }

                // ReverseProtoWriter prepends, so everything is written back to front: unknown
                // bytes first, then tags 7 down to 1. The final byte order is therefore the same
                // as the forward encode.
                override fun encode(
                    writer: ReverseProtoWriter,
                    value: Subscribe,
                ) {
                    writer.writeBytes(value.unknownFields)
                    if (value.new_message_limit != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.new_message_limit)
                    if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.request_id)
                    if (value.queue_size != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.queue_size)
                    if (value.realtime_overflow != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.realtime_overflow)
                    if (value.old_message_limit != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.old_message_limit)
                    if (value.peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.peer_id)
                    if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
                }

                // Each local variable starts at the value an absent field would take, so tags
                // missing from the input decode as "" or 0.
                override fun decode(reader: ProtoReader): Subscribe {
                    var topic = ""
                    var peer_id = ""
                    var old_message_limit = 0
                    var realtime_overflow = ""
                    var queue_size = 0
                    var request_id = ""
                    var new_message_limit = 0
                    // forEachTag calls the lambda once per field in the input and returns the
                    // bytes collected by readUnknownField. If a tag appears twice, the later value
                    // overwrites the earlier one.
                    val unknownFields =
                        reader.forEachTag { tag ->
                            when (tag) {
                                1 -> topic = ProtoAdapter.STRING.decode(reader)
                                2 -> peer_id = ProtoAdapter.STRING.decode(reader)
                                3 -> old_message_limit = ProtoAdapter.INT32.decode(reader)
                                4 -> realtime_overflow = ProtoAdapter.STRING.decode(reader)
                                5 -> queue_size = ProtoAdapter.INT32.decode(reader)
                                6 -> request_id = ProtoAdapter.STRING.decode(reader)
                                7 -> new_message_limit = ProtoAdapter.INT32.decode(reader)
                                else -> reader.readUnknownField(tag)
                            }
                        }
                    return Subscribe(
                        topic = topic,
                        peer_id = peer_id,
                        old_message_limit = old_message_limit,
                        realtime_overflow = realtime_overflow,
                        queue_size = queue_size,
                        request_id = request_id,
                        new_message_limit = new_message_limit,
                        unknownFields = unknownFields,
                    )
                }

                // No field is marked for redaction, so all seven values stay visible; only the
                // preserved unknown bytes are cleared, which means the result can compare unequal
                // to the input.
                override fun redact(value: Subscribe): Subscribe = value.copy(unknownFields = ByteString.EMPTY)
            }

        // This fixes the Java serialization version of this class at 0.
        private const val serialVersionUID: Long = 0L
    }
}
