/*
 * Defines the protobuf message a client sends to the pubsub server, where at most one of five
 * payload kinds is set: subscribe, unsubscribe, publish, get history or pong. Callers build it
 * with the constructor or with copy, and the init check rejects more than one set kind. The
 * companion ADAPTER turns instances into protobuf bytes and back through the nested kind adapters.
 * Bytes with tags this class does not know are kept in unknownFields. They are written out again
 * on encode, and redaction drops them.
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
import okio.ByteString

/**
 * Message sent from the client to the pubsub server. At most one of its
 * fields (the "kind" oneof) may be set.
 */
class ClientMessage(
    @field:WireField(
        tag = 1,
        oneofName = "kind",
        adapter = "live.videosdk.rtc.android.lib.pubsub.proto.Subscribe#ADAPTER",
        schemaIndex = 0,
    )
    val subscribe: Subscribe? = null,
    @field:WireField(
        tag = 2,
        oneofName = "kind",
        adapter = "live.videosdk.rtc.android.lib.pubsub.proto.Unsubscribe#ADAPTER",
        schemaIndex = 1,
    )
    val unsubscribe: Unsubscribe? = null,
    @field:WireField(
        tag = 3,
        oneofName = "kind",
        adapter = "live.videosdk.rtc.android.lib.pubsub.proto.Publish#ADAPTER",
        schemaIndex = 2,
    )
    val publish: Publish? = null,
    @field:WireField(
        tag = 4,
        oneofName = "kind",
        adapter = "live.videosdk.rtc.android.lib.pubsub.proto.GetHistory#ADAPTER",
        jsonName = "getHistory",
        schemaIndex = 3,
    )
    val get_history: GetHistory? = null,
    @field:WireField(
        tag = 5,
        oneofName = "kind",
        adapter = "live.videosdk.rtc.android.lib.pubsub.proto.Pong#ADAPTER",
        schemaIndex = 4,
    )
    val pong: Pong? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<ClientMessage, Nothing>(ADAPTER, unknownFields) {
    /**
     * Counts the non-null kind fields and requires at most one, so a message with every field null
     * is allowed. For example, passing both subscribe and pong makes require throw
     * IllegalArgumentException.
     */
    init {
        require(countNonNull(subscribe, unsubscribe, publish, get_history, pong) <= 1) {
            "At most one of subscribe, unsubscribe, publish, get_history, pong may be non-null"
        }
    }

    /**
     * Each parameter defaults to the current value, so moving to another kind means clearing the
     * old one too. On a message with subscribe set, copy(pong = p) leaves two fields set and fails
     * the init check, while copy(subscribe = null, pong = p) works.
     */
    fun copy(
        subscribe: Subscribe? = this.subscribe,
        unsubscribe: Unsubscribe? = this.unsubscribe,
        publish: Publish? = this.publish,
        get_history: GetHistory? = this.get_history,
        pong: Pong? = this.pong,
        unknownFields: ByteString = this.unknownFields,
    ): ClientMessage =
        ClientMessage(
            subscribe = subscribe,
            unsubscribe = unsubscribe,
            publish = publish,
            get_history = get_history,
            pong = pong,
            unknownFields = unknownFields,
        )

    /**
     * Hidden from Kotlin and always throws AssertionError, so Kotlin code changes a message
     * through the constructor or copy.
     */
    @Deprecated("Shouldn't be used in Kotlin", level = DeprecationLevel.HIDDEN)
    override fun newBuilder(): Nothing = throw AssertionError(
        "Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin"
    )

    /**
     * Takes unknownFields into account, so two messages with the same kind payload but different
     * retained unknown bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ClientMessage) return false
        if (unknownFields != other.unknownFields) return false
        if (subscribe != other.subscribe) return false
        if (unsubscribe != other.unsubscribe) return false
        if (publish != other.publish) return false
        if (get_history != other.get_history) return false
        if (pong != other.pong) return false
        return true
    }

    /**
     * Caches the result in the inherited hashCode slot, where 0 means not yet computed, so a hash
     * that really works out to 0 is recomputed on each call. A null field adds 0 to the sum. With
     * only pong set, the result is unknownFields.hashCode() multiplied by 37 five times, plus
     * pong.hashCode().
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + subscribe.hashCode()
            result = result * 37 + unsubscribe.hashCode()
            result = result * 37 + publish.hashCode()
            result = result * 37 + get_history.hashCode()
            result = result * 37 + pong.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * Lists only the non-null kinds and never unknownFields, so a message with nothing set prints
     * as ClientMessage{}.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (subscribe != null) result += """subscribe=$subscribe"""
        if (unsubscribe != null) result += """unsubscribe=$unsubscribe"""
        if (publish != null) result += """publish=$publish"""
        if (get_history != null) result += """get_history=$get_history"""
        if (pong != null) result += """pong=$pong"""
        return result.joinToString(prefix = "ClientMessage{", separator = ", ", postfix = "}")
    }

    companion object {
        /**
         * Exposed as a static field to Java callers. It encodes this type length-delimited under
         * the proto3 type URL for pubsub.ClientMessage.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<ClientMessage> = object : ProtoAdapter<ClientMessage>(
            FieldEncoding.LENGTH_DELIMITED,
            ClientMessage::class,
            "type.googleapis.com/pubsub.ClientMessage",
            Syntax.PROTO_3,
            null,
            "fastws.proto"
        ) {
            // The nested adapters return 0 for a null field, so the size is the retained unknown
            // bytes plus the tagged size of the single set kind, if there is one.
            override fun encodedSize(value: ClientMessage): Int {
                var size = value.unknownFields.size
                size += Subscribe.ADAPTER.encodedSizeWithTag(1, value.subscribe)
                size += Unsubscribe.ADAPTER.encodedSizeWithTag(2, value.unsubscribe)
                size += Publish.ADAPTER.encodedSizeWithTag(3, value.publish)
                size += GetHistory.ADAPTER.encodedSizeWithTag(4, value.get_history)
                size += Pong.ADAPTER.encodedSizeWithTag(5, value.pong)
                return size
            }

            // Writes the fields in ascending tag order, skipping nulls, and then appends the
            // unknown bytes after all known fields.
            override fun encode(writer: ProtoWriter, value: ClientMessage) {
                Subscribe.ADAPTER.encodeWithTag(writer, 1, value.subscribe)
                Unsubscribe.ADAPTER.encodeWithTag(writer, 2, value.unsubscribe)
                Publish.ADAPTER.encodeWithTag(writer, 3, value.publish)
                GetHistory.ADAPTER.encodeWithTag(writer, 4, value.get_history)
                Pong.ADAPTER.encodeWithTag(writer, 5, value.pong)
                writer.writeBytes(value.unknownFields)
            }

            // A reverse writer fills its buffer from the end, so the steps run in the opposite
            // order to the forward encode. This yields the same byte layout: known fields by tag,
            // then the unknown bytes.
            override fun encode(writer: ReverseProtoWriter, value: ClientMessage) {
                writer.writeBytes(value.unknownFields)
                Pong.ADAPTER.encodeWithTag(writer, 5, value.pong)
                GetHistory.ADAPTER.encodeWithTag(writer, 4, value.get_history)
                Publish.ADAPTER.encodeWithTag(writer, 3, value.publish)
                Unsubscribe.ADAPTER.encodeWithTag(writer, 2, value.unsubscribe)
                Subscribe.ADAPTER.encodeWithTag(writer, 1, value.subscribe)
            }

            // Each known tag overwrites its local variable, so a repeated tag keeps its last
            // value. Other tags are read as unknown, and forEachTag returns them as the
            // unknownFields bytes passed to the constructor.
            override fun decode(reader: ProtoReader): ClientMessage {
                var subscribe: Subscribe? = null
                var unsubscribe: Unsubscribe? = null
                var publish: Publish? = null
                var get_history: GetHistory? = null
                var pong: Pong? = null
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> subscribe = Subscribe.ADAPTER.decode(reader)
                        2 -> unsubscribe = Unsubscribe.ADAPTER.decode(reader)
                        3 -> publish = Publish.ADAPTER.decode(reader)
                        4 -> get_history = GetHistory.ADAPTER.decode(reader)
                        5 -> pong = Pong.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ClientMessage(
                    subscribe = subscribe,
                    unsubscribe = unsubscribe,
                    publish = publish,
                    get_history = get_history,
                    pong = pong,
                    unknownFields = unknownFields
                )
            }

            // Redacts the one set kind through its own adapter and drops unknownFields, so no
            // unrecognised bytes survive redaction.
            override fun redact(value: ClientMessage): ClientMessage = value.copy(
                subscribe = value.subscribe?.let(Subscribe.ADAPTER::redact),
                unsubscribe = value.unsubscribe?.let(Unsubscribe.ADAPTER::redact),
                publish = value.publish?.let(Publish.ADAPTER::redact),
                get_history = value.get_history?.let(GetHistory.ADAPTER::redact),
                pong = value.pong?.let(Pong.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Fixed serialization version identifier for the class.
         */
        private const val serialVersionUID: Long = 0L
    }
}
