/*
 * Defines an immutable protobuf message holding a topic and a request id, and its ADAPTER reads
 * and writes the proto3 binary form. A field equal to the empty string is left out on write and
 * comes back as "" on read, so an empty value and an absent field look the same. Tags the decoder
 * does not recognize are kept as raw bytes in unknownFields and written back after the known
 * fields, so they survive a decode and re-encode. equals, hashCode and copy all include
 * unknownFields, while redact drops them.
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
import com.squareup.wire.internal.sanitize
import kotlin.DeprecationLevel
import kotlin.jvm.JvmField
import okio.ByteString

public class Unsubscribe(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  public val topic: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "requestId",
    schemaIndex = 1,
  )
  public val request_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Unsubscribe, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws AssertionError, so callers must use the constructor or copy to build or change
   * instances.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Unsubscribe) return false
    // unknownFields is compared too, so two messages with the same topic and request_id are
    // unequal if only one kept unrecognized bytes.
    if (unknownFields != other.unknownFields) return false
    if (topic != other.topic) return false
    if (request_id != other.request_id) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited hashCode field, where 0 means not yet computed; if the
    // combined value is itself 0 it is simply recomputed on each call with the same result.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies by 37 before adding the next field's hash, so field order matters:
      // with unknown hash u, topic hash t and request_id hash r the result is (u*37 + t)*37 + r.
      result = result * 37 + topic.hashCode()
      result = result * 37 + request_id.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // String fields go through sanitize before printing; unknownFields are never printed.
    result += """topic=${sanitize(topic)}"""
    result += """request_id=${sanitize(request_id)}"""
    return result.joinToString(prefix = "Unsubscribe{", separator = ", ", postfix = "}")
  }

  public fun copy(
    topic: String = this.topic,
    request_id: String = this.request_id,
    unknownFields: ByteString = this.unknownFields,
  ): Unsubscribe = Unsubscribe(topic, request_id, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<Unsubscribe> = object : ProtoAdapter<Unsubscribe>(
      FieldEncoding.LENGTH_DELIMITED, 
      Unsubscribe::class, 
      "type.googleapis.com/pubsub.Unsubscribe", 
      Syntax.PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      // Must match what encode writes: unknown bytes plus tag, length and UTF-8 bytes for each
      // non-empty field, e.g. topic "abc" adds 1 tag byte + 1 length byte + 3 data bytes = 5.
      override fun encodedSize(`value`: Unsubscribe): Int {
        var size = value.unknownFields.size
        if (value.topic != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.topic)
        if (value.request_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.request_id)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: Unsubscribe) {
        // The forward writer emits field 1, then field 2, then the preserved unknown bytes.
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.request_id)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: Unsubscribe) {
        // The reverse writer fills its buffer from the end, so writing unknown bytes first and
        // topic last gives the same byte layout as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.request_id)
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
      }

      override fun decode(reader: ProtoReader): Unsubscribe {
        var topic: String = ""
        var request_id: String = ""
        // forEachTag visits each tag until the message ends and returns the skipped unknown bytes;
        // if a tag appears twice, the later value overwrites the earlier one.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> topic = ProtoAdapter.STRING.decode(reader)
            2 -> request_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Unsubscribe(
          topic = topic,
          request_id = request_id,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields is cleared; topic and request_id are kept as they are.
      override fun redact(`value`: Unsubscribe): Unsubscribe = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
