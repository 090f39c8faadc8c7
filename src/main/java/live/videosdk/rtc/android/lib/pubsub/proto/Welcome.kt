/*
 * Defines an immutable protobuf message carrying a single unsigned 32-bit ping interval, with an
 * ADAPTER for the proto3 binary form. A zero interval is not written, and decoding leaves it at 0
 * when the field is absent, so "not sent" and "zero" cannot be told apart. The value is held in a
 * Kotlin Int, so a wire value above Int.MAX_VALUE shows up as a negative number. Unrecognized tags
 * are kept in unknownFields, take part in equals and hashCode, and are written back after field 1.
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
import kotlin.DeprecationLevel
import kotlin.jvm.JvmField
import okio.ByteString

public class Welcome(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "pingIntervalMs",
    schemaIndex = 0,
  )
  public val ping_interval_ms: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Welcome, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws AssertionError; build instances with the constructor or copy.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Welcome) return false
    // Messages with the same interval but different retained unknown bytes compare unequal.
    if (unknownFields != other.unknownFields) return false
    if (ping_interval_ms != other.ping_interval_ms) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited field, with 0 meaning not yet computed.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // With unknown-bytes hash u and interval 5, the result is u*37 + 5, since an Int's hash is
      // its own value.
      result = result * 37 + ping_interval_ms.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The raw Int is printed, so a value above Int.MAX_VALUE appears negative here.
    result += """ping_interval_ms=$ping_interval_ms"""
    return result.joinToString(prefix = "Welcome{", separator = ", ", postfix = "}")
  }

  public fun copy(ping_interval_ms: Int = this.ping_interval_ms, unknownFields: ByteString =
      this.unknownFields): Welcome = Welcome(ping_interval_ms, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<Welcome> = object : ProtoAdapter<Welcome>(
      FieldEncoding.LENGTH_DELIMITED, 
      Welcome::class, 
      "type.googleapis.com/pubsub.Welcome", 
      Syntax.PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      override fun encodedSize(`value`: Welcome): Int {
        var size = value.unknownFields.size
        // Must match encode: for an interval of 1000, 1 tag byte + 2 varint bytes = 3 bytes; a
        // negative Int counts as its unsigned value and takes 5 varint bytes.
        if (value.ping_interval_ms != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1,
            value.ping_interval_ms)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: Welcome) {
        if (value.ping_interval_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.ping_interval_ms)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: Welcome) {
        // Reverse writing puts unknown bytes down first so that field 1 comes before them in the
        // final bytes, as in the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.ping_interval_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.ping_interval_ms)
      }

      override fun decode(reader: ProtoReader): Welcome {
        var ping_interval_ms: Int = 0
        // If tag 1 appears more than once, the last value read wins; any other tag is kept as
        // unknown bytes.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> ping_interval_ms = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Welcome(
          ping_interval_ms = ping_interval_ms,
          unknownFields = unknownFields
        )
      }

      // Keeps ping_interval_ms and clears only the unknown bytes.
      override fun redact(`value`: Welcome): Welcome = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
