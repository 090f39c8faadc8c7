/*
 * Defines the Pong message, which carries one unsigned 64-bit sequence number, and the
 * ProtoAdapter that sizes, encodes, decodes and redacts it. A seq of 0 is never written, so an
 * empty payload decodes to a Pong with seq 0. Tags other than 1 are kept as raw unknownFields and
 * written out again on encode.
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

import kotlin.DeprecationLevel
import kotlin.jvm.JvmField

import okio.ByteString

public class Pong(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  public val seq: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Pong, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws, so build a Pong with the constructor or with copy instead.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Pong) return false
    if (unknownFields != other.unknownFields) return false
    if (seq != other.seq) return false
    return true
  }

  /**
   * The hash is cached in the inherited field, with 0 meaning not yet computed.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + seq.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """seq=$seq"""
    return result.joinToString(prefix = "Pong{", separator = ", ", postfix = "}")
  }

  public fun copy(seq: Long = this.seq, unknownFields: ByteString = this.unknownFields): Pong =
      Pong(seq, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<Pong> = object : ProtoAdapter<Pong>(
      FieldEncoding.LENGTH_DELIMITED, 
      Pong::class, 
      "type.googleapis.com/pubsub.Pong", 
      PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      public override fun encodedSize(`value`: Pong): Int {
        var size = value.unknownFields.size
        // seq is UINT64, so a wire value above Long.MAX_VALUE shows up as a negative Long, and any
        // negative takes the full 10-byte varint; e.g. seq 300 costs 1 tag byte + 2 varint bytes =
        // 3.
        if (value.seq != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.seq)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: Pong) {
        if (value.seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.seq)
        writer.writeBytes(value.unknownFields)
      }

      // Reverse writing puts unknownFields in first so that they end up after seq, which matches
      // the forward encoder's order.
      public override fun encode(writer: ReverseProtoWriter, `value`: Pong) {
        writer.writeBytes(value.unknownFields)
        if (value.seq != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.seq)
      }

      // A repeated tag 1 overwrites, so the last value read wins.
      public override fun decode(reader: ProtoReader): Pong {
        var seq: Long = 0L
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> seq = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Pong(
          seq = seq,
          unknownFields = unknownFields
        )
      }

      // Redaction drops unknown fields only and keeps seq.
      public override fun redact(`value`: Pong): Pong = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
