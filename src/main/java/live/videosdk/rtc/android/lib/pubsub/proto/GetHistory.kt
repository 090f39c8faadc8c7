/*
 * Defines the immutable protobuf message that asks for a topic's stored history, together with its
 * ADAPTER, which turns it into bytes and back. The four fields follow proto3 rules: an empty
 * string or a zero is the default and is never written. Encoding writes only non-default fields,
 * then any unknown bytes kept from decoding. Decoding starts from the defaults and fills in each
 * tag it reads. Equality, hashing and copy all treat those kept unknown bytes as part of the
 * value.
 */
package live.videosdk.rtc.android.lib.pubsub.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireField
import com.squareup.wire.`internal`.sanitize

import kotlin.DeprecationLevel
import kotlin.jvm.JvmField

import okio.ByteString

/**
 * On decode, a field that was never sent and a field sent as "" or 0 both come back as the
 * default, so callers cannot tell them apart.
 */
public class GetHistory(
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
    jsonName = "persistMsgId",
    schemaIndex = 1,
  )
  public val persist_msg_id: String = "",
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "batchSize",
    schemaIndex = 2,
  )
  public val batch_size: Int = 0,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "requestId",
    schemaIndex = 3,
  )
  public val request_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetHistory, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * This always throws, so new values must come from the constructor or from copy; the HIDDEN
   * level keeps it out of Kotlin callers.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * Unknown bytes count, so two messages with equal fields but different retained unknown fields
   * are not equal.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetHistory) return false
    if (unknownFields != other.unknownFields) return false
    if (topic != other.topic) return false
    if (persist_msg_id != other.persist_msg_id) return false
    if (batch_size != other.batch_size) return false
    if (request_id != other.request_id) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, and 0 marks it as not yet computed, so a
   * hash that really comes to 0 is worked out again on every call; all fields are vals, so a
   * cached value stays valid.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + topic.hashCode()
      result = result * 37 + persist_msg_id.hashCode()
      result = result * 37 + batch_size.hashCode()
      result = result * 37 + request_id.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Unknown fields are left out; string values go through sanitize before they are joined.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """topic=${sanitize(topic)}"""
    result += """persist_msg_id=${sanitize(persist_msg_id)}"""
    result += """batch_size=$batch_size"""
    result += """request_id=${sanitize(request_id)}"""
    return result.joinToString(prefix = "GetHistory{", separator = ", ", postfix = "}")
  }

  /**
   * Unknown fields carry over unless replaced, so a copied message still re-emits bytes this code
   * cannot read.
   */
  public fun copy(
    topic: String = this.topic,
    persist_msg_id: String = this.persist_msg_id,
    batch_size: Int = this.batch_size,
    request_id: String = this.request_id,
    unknownFields: ByteString = this.unknownFields,
  ): GetHistory = GetHistory(topic, persist_msg_id, batch_size, request_id, unknownFields)

  public companion object {
    // The Message superclass receives this adapter, and it serves every encode, decode and size
    // call for this type.
    @JvmField
    public val ADAPTER: ProtoAdapter<GetHistory> = object : ProtoAdapter<GetHistory>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetHistory::class, 
      "type.googleapis.com/pubsub.GetHistory", 
      PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      // Counts only fields that will be written; for example topic "abc" alone costs 1 key byte, 1
      // length byte and 3 data bytes, 5 in all, and batch_size 10 adds 2.
      public override fun encodedSize(`value`: GetHistory): Int {
        var size = value.unknownFields.size
        if (value.topic != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.topic)
        if (value.persist_msg_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.persist_msg_id)
        if (value.batch_size != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3,
            value.batch_size)
        if (value.request_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4,
            value.request_id)
        return size
      }

      // Fields go out in ascending tag order, followed by the retained unknown bytes.
      public override fun encode(writer: ProtoWriter, `value`: GetHistory) {
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
        if (value.persist_msg_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.persist_msg_id)
        if (value.batch_size != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.batch_size)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.request_id)
        writer.writeBytes(value.unknownFields)
      }

      // This writer fills its buffer from the end backwards, so the steps run in reverse order
      // here to give the same byte layout as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: GetHistory) {
        writer.writeBytes(value.unknownFields)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.request_id)
        if (value.batch_size != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.batch_size)
        if (value.persist_msg_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.persist_msg_id)
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
      }

      // If a tag appears more than once, the later value overwrites the earlier one; tags outside
      // 1..4 are kept as unknown fields rather than dropped.
      public override fun decode(reader: ProtoReader): GetHistory {
        var topic: String = ""
        var persist_msg_id: String = ""
        var batch_size: Int = 0
        var request_id: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> topic = ProtoAdapter.STRING.decode(reader)
            2 -> persist_msg_id = ProtoAdapter.STRING.decode(reader)
            // A uint32 is held in a signed Int, so a wire value above 2147483647 decodes as a
            // negative number.
            3 -> batch_size = ProtoAdapter.UINT32.decode(reader)
            4 -> request_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetHistory(
          topic = topic,
          persist_msg_id = persist_msg_id,
          batch_size = batch_size,
          request_id = request_id,
          unknownFields = unknownFields
        )
      }

      // No field here is marked redacted, so redaction only strips the unknown bytes.
      public override fun redact(`value`: GetHistory): GetHistory = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
