/*
 * Holds one immutable proto3 pubsub message: a topic, a list of opaque byte payloads, and batch
 * metadata made of a type string, a start and end sequence, a last-batch flag, a batch sequence
 * and a request id. The companion ADAPTER converts instances to and from protobuf wire bytes. Its
 * size, forward-encode and reverse-encode methods all skip any scalar left at its default value,
 * and decode rebuilds an instance tag by tag. Tags it does not recognise travel in unknownFields
 * and are written back out, so they survive a decode and re-encode round trip.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Every scalar defaults to its proto3 zero value ("", 0L or false), which is also the value decode
 * yields when the tag is absent, so an empty string and a missing field cannot be told apart.
 */
public class ServerBatch(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  public val topic: String = "",
  payloads: List<ByteString> = emptyList(),
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "batchType",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  public val batch_type: String = "",
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    jsonName = "startSeq",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3
  )
  public val start_seq: Long = 0L,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    jsonName = "endSeq",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4
  )
  public val end_seq: Long = 0L,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "isLast",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5
  )
  public val is_last: Boolean = false,
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    jsonName = "batchSeq",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 6
  )
  public val batch_seq: Long = 0L,
  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "requestId",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 7
  )
  public val request_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ServerBatch, Nothing>(ADAPTER, unknownFields) {
  // Unlike the other fields, payloads is declared in the body rather than the constructor, because
  // the constructor argument is first passed through immutableCopyOf, labelled "payloads", before
  // it is exposed.
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    label = WireField.Label.REPEATED,
    schemaIndex = 1
  )
  public val payloads: List<ByteString> = immutableCopyOf("payloads", payloads)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  // Always throws AssertionError and is hidden from Kotlin callers, so in Kotlin copy is the only
  // way to derive a changed message.
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  // unknownFields is compared too, so two messages with the same known fields but different
  // unrecognised bytes are not equal.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ServerBatch) return false
    if (unknownFields != other.unknownFields) return false
    if (topic != other.topic) return false
    if (payloads != other.payloads) return false
    if (batch_type != other.batch_type) return false
    if (start_seq != other.start_seq) return false
    if (end_seq != other.end_seq) return false
    if (is_last != other.is_last) return false
    if (batch_seq != other.batch_seq) return false
    if (request_id != other.request_id) return false
    return true
  }

  // The result is cached in the inherited hashCode field, with 0 meaning "not yet computed". A
  // message whose real hash is 0 therefore recomputes it on every call. Each field is folded in as
  // result * 37 + field hash, in declaration order.
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + topic.hashCode()
      result = result * 37 + payloads.hashCode()
      result = result * 37 + batch_type.hashCode()
      result = result * 37 + start_seq.hashCode()
      result = result * 37 + end_seq.hashCode()
      result = result * 37 + is_last.hashCode()
      result = result * 37 + batch_seq.hashCode()
      result = result * 37 + request_id.hashCode()
      hashCode = result
    }
    return result
  }

  // Strings pass through sanitize, and payloads is left out entirely when the list is empty. Every
  // other field is printed even at its default, for example ServerBatch{topic=, batch_type=,
  // start_seq=0, end_seq=0, is_last=false, batch_seq=0, request_id=}.
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """topic=${sanitize(topic)}"""
    if (payloads.isNotEmpty()) result += """payloads=$payloads"""
    result += """batch_type=${sanitize(batch_type)}"""
    result += """start_seq=$start_seq"""
    result += """end_seq=$end_seq"""
    result += """is_last=$is_last"""
    result += """batch_seq=$batch_seq"""
    result += """request_id=${sanitize(request_id)}"""
    return result.joinToString(prefix = "ServerBatch{", separator = ", ", postfix = "}")
  }

  // Goes through the primary constructor, so a replaced payloads list is also passed through
  // immutableCopyOf.
  public fun copy(
    topic: String = this.topic,
    payloads: List<ByteString> = this.payloads,
    batch_type: String = this.batch_type,
    start_seq: Long = this.start_seq,
    end_seq: Long = this.end_seq,
    is_last: Boolean = this.is_last,
    batch_seq: Long = this.batch_seq,
    request_id: String = this.request_id,
    unknownFields: ByteString = this.unknownFields,
  ): ServerBatch = ServerBatch(topic, payloads, batch_type, start_seq, end_seq, is_last, batch_seq,
      request_id, unknownFields)

  public companion object {
    // @JvmField exposes ADAPTER to Java as a plain static field. It is the same adapter handed to
    // the Message superclass.
    @JvmField
    public val ADAPTER: ProtoAdapter<ServerBatch> = object : ProtoAdapter<ServerBatch>(
      FieldEncoding.LENGTH_DELIMITED, 
      ServerBatch::class, 
      "type.googleapis.com/pubsub.ServerBatch", 
      Syntax.PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      // This has to agree byte for byte with both encode methods. Fields at their default add
      // nothing, and an empty payloads list adds 0. For example, topic "ab" alone costs 1 tag byte
      // + 1 length byte + 2 data bytes = 4.
      public override fun encodedSize(`value`: ServerBatch): Int {
        var size = value.unknownFields.size
        if (value.topic != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.topic)
        // Each payload adds its own tag and length prefix, since BYTES cannot be packed.
        size += ProtoAdapter.BYTES.asRepeated().encodedSizeWithTag(2, value.payloads)
        if (value.batch_type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.batch_type)
        if (value.start_seq != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(4, value.start_seq)
        if (value.end_seq != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(5, value.end_seq)
        if (value.is_last != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(6, value.is_last)
        if (value.batch_seq != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(7, value.batch_seq)
        if (value.request_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(8, value.request_id)
        return size
      }

      // Writes fields in ascending tag order and appends the unknown bytes last.
      public override fun encode(writer: ProtoWriter, `value`: ServerBatch) {
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
        ProtoAdapter.BYTES.asRepeated().encodeWithTag(writer, 2, value.payloads)
        if (value.batch_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.batch_type)
        if (value.start_seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 4, value.start_seq)
        if (value.end_seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.end_seq)
        // is_last is only written when true.
        if (value.is_last != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.is_last)
        if (value.batch_seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 7, value.batch_seq)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 8, value.request_id)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so the steps run backwards:
      // unknownFields first, then tags 8 down to 1. The final bytes match the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: ServerBatch) {
        writer.writeBytes(value.unknownFields)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 8, value.request_id)
        if (value.batch_seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 7, value.batch_seq)
        if (value.is_last != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.is_last)
        if (value.end_seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.end_seq)
        if (value.start_seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 4, value.start_seq)
        if (value.batch_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.batch_type)
        ProtoAdapter.BYTES.asRepeated().encodeWithTag(writer, 2, value.payloads)
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
      }

      // Starts every field at its proto3 default. When a scalar tag repeats, the last value read
      // wins, while each tag 2 appends one more payload. UINT64 values are held in a signed Long,
      // so anything above Long.MAX_VALUE reads as negative.
      public override fun decode(reader: ProtoReader): ServerBatch {
        var topic: String = ""
        val payloads = mutableListOf<ByteString>()
        var batch_type: String = ""
        var start_seq: Long = 0L
        var end_seq: Long = 0L
        var is_last: Boolean = false
        var batch_seq: Long = 0L
        var request_id: String = ""
        // forEachTag runs the block once per field and returns the bytes of every field sent to
        // readUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> topic = ProtoAdapter.STRING.decode(reader)
            2 -> payloads.add(ProtoAdapter.BYTES.decode(reader))
            3 -> batch_type = ProtoAdapter.STRING.decode(reader)
            4 -> start_seq = ProtoAdapter.UINT64.decode(reader)
            5 -> end_seq = ProtoAdapter.UINT64.decode(reader)
            6 -> is_last = ProtoAdapter.BOOL.decode(reader)
            7 -> batch_seq = ProtoAdapter.UINT64.decode(reader)
            8 -> request_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ServerBatch(
          topic = topic,
          payloads = payloads,
          batch_type = batch_type,
          start_seq = start_seq,
          end_seq = end_seq,
          is_last = is_last,
          batch_seq = batch_seq,
          request_id = request_id,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields is cleared. No field here is marked redacted, so topic, payloads and
      // all metadata pass through unchanged.
      public override fun redact(`value`: ServerBatch): ServerBatch = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
