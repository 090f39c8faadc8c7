/*
 * Models one server-to-client frame as an immutable proto3 message that carries at most one of
 * four payloads, and its ADAPTER turns it into wire bytes and back. Decoding reads each known tag
 * into a local variable and keeps any tag it does not recognise as unknownFields. It then builds
 * the envelope through the constructor, so the one-payload rule is checked on every decoded,
 * copied or directly built instance. Equality, hashing, sizing and redaction all walk the same
 * four payloads plus the retained unknown bytes.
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
import com.squareup.wire.internal.countNonNull
import kotlin.DeprecationLevel
import kotlin.jvm.JvmField
import okio.ByteString

/**
 * Server → client. At most one of `batch`, `ack`, `welcome` or `ping`
 * is set on each frame.
 */
class ServerEnvelope(
    @field:WireField(
        tag = 1,
        adapter = "live.videosdk.rtc.android.lib.pubsub.proto.ServerBatch#ADAPTER",
        oneofName = "kind",
        schemaIndex = 0,
    )
    val batch: ServerBatch? = null,
    @field:WireField(
        tag = 2,
        adapter = "live.videosdk.rtc.android.lib.pubsub.proto.Ack#ADAPTER",
        oneofName = "kind",
        schemaIndex = 1,
    )
    val ack: Ack? = null,
    @field:WireField(
        tag = 3,
        adapter = "live.videosdk.rtc.android.lib.pubsub.proto.Welcome#ADAPTER",
        oneofName = "kind",
        schemaIndex = 2,
    )
    val welcome: Welcome? = null,
    @field:WireField(
        tag = 4,
        adapter = "live.videosdk.rtc.android.lib.pubsub.proto.Ping#ADAPTER",
        oneofName = "kind",
        schemaIndex = 3,
    )
    val ping: Ping? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<ServerEnvelope, Nothing>(ADAPTER, unknownFields) {
    /**
     * The check runs on every construction path, including decode and copy. A frame that carries
     * two payload tags, such as tag 1 and tag 2, makes decode throw IllegalArgumentException
     * instead of returning an envelope.
     */
    init {
        require(countNonNull(batch, ack, welcome, ping) <= 1) {
            "At most one of batch, ack, welcome, ping may be non-null"
        }
    }

    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * Always throws, and the HIDDEN deprecation keeps it out of reach of Kotlin callers; use copy
     * to derive a changed envelope instead.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ServerEnvelope) return false
        // Unknown bytes take part in equality, so two envelopes with the same payload but
        // different unrecognised fields are not equal.
        if (unknownFields != other.unknownFields) return false
        if (batch != other.batch) return false
        if (ack != other.ack) return false
        if (welcome != other.welcome) return false
        if (ping != other.ping) return false
        return true
    }

    override fun hashCode(): Int {
        // A zero in the cached field means not yet computed, so a result that is itself zero is
        // recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // With only batch set, batch hash b and unknown hash u, the result is
            // (u*37+b)*37*37*37, because each later null slot multiplies by 37 and adds 0.
            result = result * 37 + (batch?.hashCode() ?: 0)
            result = result * 37 + (ack?.hashCode() ?: 0)
            result = result * 37 + (welcome?.hashCode() ?: 0)
            result = result * 37 + (ping?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        if (batch != null) result += """batch=$batch"""
        if (ack != null) result += """ack=$ack"""
        if (welcome != null) result += """welcome=$welcome"""
        if (ping != null) result += """ping=$ping"""
        // With no payload this yields ServerEnvelope{}; unknownFields never appear in the text.
        return result.joinToString(
            prefix = "ServerEnvelope{",
            separator = ", ",
            postfix = "}",
        )
    }

    /**
     * Goes through the constructor, so copy(ack = a) on an envelope that already holds batch
     * throws unless batch = null is passed in the same call.
     */
    fun copy(
        batch: ServerBatch? = this.batch,
        ack: Ack? = this.ack,
        welcome: Welcome? = this.welcome,
        ping: Ping? = this.ping,
        unknownFields: ByteString = this.unknownFields,
    ): ServerEnvelope =
        ServerEnvelope(batch, ack, welcome, ping, unknownFields)

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<ServerEnvelope> = object : ProtoAdapter<ServerEnvelope>(
            FieldEncoding.LENGTH_DELIMITED,
            ServerEnvelope::class,
            "type.googleapis.com/pubsub.ServerEnvelope",
            Syntax.PROTO_3,
            null,
            "fastws.proto"
        ) {
            override fun encodedSize(`value`: ServerEnvelope): Int {
                var size = value.unknownFields.size
                // Null slots add nothing, so the size is the unknown bytes plus the tag, length
                // and body of the one payload present.
                size += ServerBatch.ADAPTER.encodedSizeWithTag(1, value.batch)
                size += Ack.ADAPTER.encodedSizeWithTag(2, value.ack)
                size += Welcome.ADAPTER.encodedSizeWithTag(3, value.welcome)
                size += Ping.ADAPTER.encodedSizeWithTag(4, value.ping)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: ServerEnvelope) {
                ServerBatch.ADAPTER.encodeWithTag(writer, 1, value.batch)
                Ack.ADAPTER.encodeWithTag(writer, 2, value.ack)
                Welcome.ADAPTER.encodeWithTag(writer, 3, value.welcome)
                Ping.ADAPTER.encodeWithTag(writer, 4, value.ping)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its output from back to front. Writing the fields in
            // reverse therefore yields tags 1 to 4 followed by the unknown bytes, the same order
            // as the forward encoder.
            override fun encode(writer: ReverseProtoWriter, `value`: ServerEnvelope) {
                writer.writeBytes(value.unknownFields)
                Ping.ADAPTER.encodeWithTag(writer, 4, value.ping)
                Welcome.ADAPTER.encodeWithTag(writer, 3, value.welcome)
                Ack.ADAPTER.encodeWithTag(writer, 2, value.ack)
                ServerBatch.ADAPTER.encodeWithTag(writer, 1, value.batch)
            }

            override fun decode(reader: ProtoReader): ServerEnvelope {
                var batch: ServerBatch? = null
                var ack: Ack? = null
                var welcome: Welcome? = null
                var ping: Ping? = null
                // If a tag repeats, the later value replaces the earlier one rather than merging
                // with it.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> batch = ServerBatch.ADAPTER.decode(reader)
                        2 -> ack = Ack.ADAPTER.decode(reader)
                        3 -> welcome = Welcome.ADAPTER.decode(reader)
                        4 -> ping = Ping.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ServerEnvelope(
                    batch = batch,
                    ack = ack,
                    welcome = welcome,
                    ping = ping,
                    unknownFields = unknownFields
                )
            }

            // Redacts the payload that is present through its own adapter and clears the unknown
            // bytes. The result still goes through copy and the constructor check.
            override fun redact(`value`: ServerEnvelope): ServerEnvelope = value.copy(
                batch = value.batch?.let(ServerBatch.ADAPTER::redact),
                ack = value.ack?.let(Ack.ADAPTER::redact),
                welcome = value.welcome?.let(Welcome.ADAPTER::redact),
                ping = value.ping?.let(Ping.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
