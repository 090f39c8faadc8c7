/*
 * Defines an immutable proto3 record for pub/sub server messages and the Wire ProtoAdapter that
 * turns it into protobuf bytes and back. The record holds message text, a binary payload, a
 * timestamp, sender details, two identifiers, a send_only list of strings and a sequence number.
 * Bytes become an object only through ADAPTER.decode, which starts every field at its default,
 * overwrites fields as their tags arrive and keeps unrecognised tags as unknownFields. Encoding
 * skips each scalar field that holds its default. equals, hashCode, toString and copy all cover
 * the same nine fields plus unknownFields.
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
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.sanitize
import kotlin.DeprecationLevel
import kotlin.jvm.JvmField
import okio.ByteString

/**
 * Each field is labelled OMIT_IDENTITY, so a field holding its default ("" for strings, an empty
 * ByteString, 0 for seq_num) is never written and reads back the same as an absent one. send_only
 * is a plain constructor parameter, not a property, so the body can store a processed list under
 * the same name. unknownFields is handed to Message.
 */
public class ServerMessage(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  public val message: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  public val payload: ByteString = ByteString.EMPTY,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  public val timestamp: String = "",
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "senderId",
    schemaIndex = 3,
  )
  public val sender_id: String = "",
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "senderName",
    schemaIndex = 4,
  )
  public val sender_name: String = "",
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "persistMsgId",
    schemaIndex = 5,
  )
  public val persist_msg_id: String = "",
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "messageId",
    schemaIndex = 6,
  )
  public val message_id: String = "",
  send_only: List<String> = listOf(),
  @field:WireField(
    tag = 9,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "seqNum",
    schemaIndex = 8,
  )
  public val seq_num: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ServerMessage, Nothing>(ADAPTER, unknownFields) {
  // Tag 8 is the only repeated field. It is declared in the body so the stored list is the result
  // of immutableCopyOf on the argument, not the argument itself.
  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.REPEATED,
    jsonName = "sendOnly",
    schemaIndex = 7,
  )
  public val send_only: List<String> = immutableCopyOf("send_only", send_only)

  /**
   * Builders are deprecated and only available in a javaInterop build; see
   * <a href="https://square.github.io/wire/wire_compiler/#kotlin">KDoc</a>
   */
  @Deprecated(message = "Shouldn't be used in Kotlin", level = DeprecationLevel.HIDDEN)
  public override fun newBuilder(): Nothing = throw
      // Any call fails with an AssertionError, and the hidden deprecation keeps Kotlin code from
      // calling it; copy is the way to derive a changed message.
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  // unknownFields is compared first, so two messages that differ only in unrecognised tags are
  // unequal. ByteString fields compare by content, and send_only comparison is order-sensitive.
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ServerMessage) return false
    if (unknownFields != other.unknownFields) return false
    if (message != other.message) return false
    if (payload != other.payload) return false
    if (timestamp != other.timestamp) return false
    if (sender_id != other.sender_id) return false
    if (sender_name != other.sender_name) return false
    if (persist_msg_id != other.persist_msg_id) return false
    if (message_id != other.message_id) return false
    if (send_only != other.send_only) return false
    if (seq_num != other.seq_num) return false
    return true
  }

  public override fun hashCode(): Int {
    // The cached value lives in the hashCode property inherited from Message, and 0 means "not
    // computed yet". A message whose combined hash really is 0 is therefore recomputed on every
    // call.
    var result = hashCode
    if (result == 0) {
      // Each step is result * 37 + next field hash, and Int overflow wraps silently. For example,
      // if unknownFields hashed to 1 and message to 2, the result after two steps is 1 * 37 + 2 =
      // 39.
      result = unknownFields.hashCode()
      result = result * 37 + message.hashCode()
      result = result * 37 + payload.hashCode()
      result = result * 37 + timestamp.hashCode()
      result = result * 37 + sender_id.hashCode()
      result = result * 37 + sender_name.hashCode()
      result = result * 37 + persist_msg_id.hashCode()
      result = result * 37 + message_id.hashCode()
      result = result * 37 + send_only.hashCode()
      result = result * 37 + seq_num.hashCode()
      hashCode = result
    }
    return result
  }

  // String fields pass through sanitize, while payload and seq_num are printed as they are. Empty
  // strings are still listed, but send_only appears only when it has elements.
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """message=${sanitize(message)}"""
    result += """payload=$payload"""
    result += """timestamp=${sanitize(timestamp)}"""
    result += """sender_id=${sanitize(sender_id)}"""
    result += """sender_name=${sanitize(sender_name)}"""
    result += """persist_msg_id=${sanitize(persist_msg_id)}"""
    result += """message_id=${sanitize(message_id)}"""
    if (send_only.isNotEmpty()) result += """send_only=${sanitize(send_only)}"""
    result += """seq_num=$seq_num"""
    return result.joinToString(prefix = "ServerMessage{", separator = ", ", postfix = "}")
  }

  // Every argument defaults to the current value, so copy(seq_num = 5L) changes only seq_num. The
  // result goes through the constructor again, so send_only is processed by immutableCopyOf once
  // more.
  public fun copy(
    message: String = this.message,
    payload: ByteString = this.payload,
    timestamp: String = this.timestamp,
    sender_id: String = this.sender_id,
    sender_name: String = this.sender_name,
    persist_msg_id: String = this.persist_msg_id,
    message_id: String = this.message_id,
    send_only: List<String> = this.send_only,
    seq_num: Long = this.seq_num,
    unknownFields: ByteString = this.unknownFields,
  ): ServerMessage = ServerMessage(message, payload, timestamp, sender_id, sender_name,
      persist_msg_id, message_id, send_only, seq_num, unknownFields)

  public companion object {
    // LENGTH_DELIMITED matches how a message is embedded in another: as a length-prefixed blob.
    // The type URL, PROTO_3 syntax and source file name describe the schema this adapter follows.
    @JvmField
    public val ADAPTER: ProtoAdapter<ServerMessage> = object : ProtoAdapter<ServerMessage>(
      FieldEncoding.LENGTH_DELIMITED, 
      ServerMessage::class, 
      "type.googleapis.com/pubsub.ServerMessage", 
      Syntax.PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      // This must agree byte for byte with encode, so each field is skipped under exactly the same
      // condition as there. For example, message = "hi" costs 1 key byte, 1 length byte and 2 data
      // bytes, which is 4. seq_num = 300 costs 1 key byte and a 2-byte varint, which is 3, so the
      // total is 7.
      public override fun encodedSize(`value`: ServerMessage): Int {
        var size = value.unknownFields.size
        if (value.message != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.message)
        if (value.payload != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(2,
            value.payload)
        if (value.timestamp != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.timestamp)
        if (value.sender_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.sender_id)
        if (value.sender_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5,
            value.sender_name)
        if (value.persist_msg_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(6,
            value.persist_msg_id)
        if (value.message_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(7,
            value.message_id)
        // This line has no emptiness check. An empty list adds 0 bytes, and each element carries
        // its own tag-8 key.
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(8, value.send_only)
        if (value.seq_num != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(9, value.seq_num)
        return size
      }

      // Fields are written in ascending tag order, and the preserved unknown bytes are appended at
      // the end.
      public override fun encode(writer: ProtoWriter, `value`: ServerMessage) {
        if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.message)
        if (value.payload != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2,
            value.payload)
        if (value.timestamp != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.timestamp)
        if (value.sender_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.sender_id)
        if (value.sender_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.sender_name)
        if (value.persist_msg_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 6,
            value.persist_msg_id)
        if (value.message_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.message_id)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 8, value.send_only)
        if (value.seq_num != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 9, value.seq_num)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter builds output from back to front, so the statements run in the opposite
      // order. unknownFields written first here ends up last, giving the same layout as the
      // forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: ServerMessage) {
        writer.writeBytes(value.unknownFields)
        if (value.seq_num != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 9, value.seq_num)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 8, value.send_only)
        if (value.message_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.message_id)
        if (value.persist_msg_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 6,
            value.persist_msg_id)
        if (value.sender_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.sender_name)
        if (value.sender_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.sender_id)
        if (value.timestamp != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.timestamp)
        if (value.payload != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2,
            value.payload)
        if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.message)
      }

      // Locals start at the proto3 defaults, so any field missing from the input keeps its
      // default. If a scalar tag occurs twice, the later value wins, while tag 8 appends each
      // occurrence in order.
      public override fun decode(reader: ProtoReader): ServerMessage {
        var message: String = ""
        var payload: ByteString = ByteString.EMPTY
        var timestamp: String = ""
        var sender_id: String = ""
        var sender_name: String = ""
        var persist_msg_id: String = ""
        var message_id: String = ""
        val send_only = mutableListOf<String>()
        var seq_num: Long = 0L
        // forEachTag loops over every field in the message and returns the bytes gathered by
        // readUnknownField, so unrecognised tags survive into the new object.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> message = ProtoAdapter.STRING.decode(reader)
            2 -> payload = ProtoAdapter.BYTES.decode(reader)
            3 -> timestamp = ProtoAdapter.STRING.decode(reader)
            4 -> sender_id = ProtoAdapter.STRING.decode(reader)
            5 -> sender_name = ProtoAdapter.STRING.decode(reader)
            6 -> persist_msg_id = ProtoAdapter.STRING.decode(reader)
            7 -> message_id = ProtoAdapter.STRING.decode(reader)
            8 -> send_only.add(ProtoAdapter.STRING.decode(reader))
            // uint64 is held in a signed Long, so values above Long.MAX_VALUE read back as
            // negative numbers.
            9 -> seq_num = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ServerMessage(
          message = message,
          payload = payload,
          timestamp = timestamp,
          sender_id = sender_id,
          sender_name = sender_name,
          persist_msg_id = persist_msg_id,
          message_id = message_id,
          send_only = send_only,
          seq_num = seq_num,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields is dropped. All nine declared fields are kept as they are.
      public override fun redact(`value`: ServerMessage): ServerMessage = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    // This is the serialVersionUID constant for Java serialization.
    private const val serialVersionUID: Long = 0L
  }
}
