/*
 * Defines the Ack protobuf message, made of a request id, a success flag and error text, along
 * with the ProtoAdapter that sizes, writes, reads and redacts it. Under proto3 a field left at its
 * default (empty string or false) is skipped on encode and restored on decode, so an absent field
 * and a default one look the same. Tags other than 1 to 3 are kept as raw bytes in unknownFields
 * and written back out, so they survive a decode and encode round trip. Instances are immutable,
 * and copy makes changed ones.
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
 * Server → client answer to a request that carried a `request_id`.
 */
public class Ack(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  public val request_id: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  public val ok: Boolean = false,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  public val error: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Ack, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Builders are off for Kotlin callers and this always throws, so build an Ack with the
   * constructor or with copy.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * Two Acks are equal only when all three fields and the kept unknown bytes match, so a message
   * carrying an unrecognized field differs from one without it.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Ack) return false
    if (unknownFields != other.unknownFields) return false
    if (request_id != other.request_id) return false
    if (ok != other.ok) return false
    if (error != other.error) return false
    return true
  }

  /**
   * The hash is cached in the inherited hashCode field, and 0 means not yet computed, so a message
   * whose real hash is 0 is recomputed on every call.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + request_id.hashCode()
      result = result * 37 + ok.hashCode()
      result = result * 37 + error.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """request_id=${sanitize(request_id)}"""
    result += """ok=$ok"""
    result += """error=${sanitize(error)}"""
    return result.joinToString(prefix = "Ack{", separator = ", ", postfix = "}")
  }

  public fun copy(
    request_id: String = this.request_id,
    ok: Boolean = this.ok,
    error: String = this.error,
    unknownFields: ByteString = this.unknownFields,
  ): Ack = Ack(request_id, ok, error, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<Ack> = object : ProtoAdapter<Ack>(
      FieldEncoding.LENGTH_DELIMITED, 
      Ack::class, 
      "type.googleapis.com/pubsub.Ack", 
      PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      // Must agree with encode by counting only non-default fields plus unknown bytes; e.g.
      // request_id "r1" with ok false and an empty error gives 1 tag byte + 1 length byte + 2
      // chars = 4 bytes.
      public override fun encodedSize(`value`: Ack): Int {
        var size = value.unknownFields.size
        if (value.request_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.request_id)
        if (value.ok != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.ok)
        if (value.error != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.error)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: Ack) {
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.request_id)
        if (value.ok != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.ok)
        if (value.error != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.error)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer back to front, so it writes unknownFields first and
      // fields in descending tag order, which gives the same byte order as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: Ack) {
        writer.writeBytes(value.unknownFields)
        if (value.error != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.error)
        if (value.ok != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.ok)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.request_id)
      }

      // Locals start at the proto3 defaults so missing tags keep them, and a repeated tag
      // overwrites, so the last value read wins.
      public override fun decode(reader: ProtoReader): Ack {
        var request_id: String = ""
        var ok: Boolean = false
        var error: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> request_id = ProtoAdapter.STRING.decode(reader)
            2 -> ok = ProtoAdapter.BOOL.decode(reader)
            3 -> error = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Ack(
          request_id = request_id,
          ok = ok,
          error = error,
          unknownFields = unknownFields
        )
      }

      // Redaction only drops unknownFields, while request_id and error are kept as they are.
      public override fun redact(`value`: Ack): Ack = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
