/*
 * Defines the pubsub publish message as an immutable Kotlin value type on the Wire runtime,
 * together with its binary codec. The companion ADAPTER turns an instance into bytes and back. The
 * size and encode methods skip any field still at its default. decode rebuilds an instance from
 * tags and keeps unrecognized tags as unknownFields. A new field must be added to the constructor,
 * equals, hashCode, toString, copy and every adapter method, or these will disagree.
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
import okio.ByteString
import kotlin.DeprecationLevel

/**
 * Each scalar defaults to its proto3 zero value: an empty string, empty bytes or false.
 * OMIT_IDENTITY keeps such values off the wire, so after decoding, an explicitly empty value
 * cannot be told apart from an absent one.
 */
class Publish(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  val topic: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  val payload: ByteString = ByteString.EMPTY,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  val message: String = "",
  send_only: List<String> = emptyList(),
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
  )
  val timestamp: String = "",
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "senderId",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5,
  )
  val sender_id: String = "",
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "senderName",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 6,
  )
  val sender_name: String = "",
  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 7,
  )
  val persist: Boolean = false,
  @field:WireField(
    tag = 9,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "messageId",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 8,
  )
  val message_id: String = "",
  @field:WireField(
    tag = 10,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "requestId",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 9,
  )
  val request_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Publish, Nothing>(ADAPTER, unknownFields) {
  // send_only is declared in the body so that the constructor argument can pass through
  // immutableCopyOf. Its tag 4 is REPEATED: each element becomes its own tag-4 entry, and an empty
  // list writes nothing.
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "sendOnly",
    label = WireField.Label.REPEATED,
    schemaIndex = 3,
  )
  val send_only: List<String> = immutableCopyOf("send_only", send_only)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  // This always throws AssertionError, and the HIDDEN level keeps Kotlin source from calling it;
  // Kotlin callers use copy instead.
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; " +
      "see https://square.github.io/wire/wire_compiler/#kotlin")

  // unknownFields take part in the comparison, so two messages decoded from bytes that differ only
  // in unrecognized tags are not equal.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Publish) return false
    if (unknownFields != other.unknownFields) return false
    if (topic != other.topic) return false
    if (payload != other.payload) return false
    if (message != other.message) return false
    if (send_only != other.send_only) return false
    if (timestamp != other.timestamp) return false
    if (sender_id != other.sender_id) return false
    if (sender_name != other.sender_name) return false
    if (persist != other.persist) return false
    if (message_id != other.message_id) return false
    if (request_id != other.request_id) return false
    return true
  }

  // The result is cached in the base class's hashCode slot, where 0 means not yet computed. Fields
  // fold in tag order as result * 37 + field hash.
  override fun hashCode(): Int {
    var result = super.hashCode
    // A message whose true hash is 0 is recomputed on every call, but it still gets the same value
    // each time.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + topic.hashCode()
      result = result * 37 + payload.hashCode()
      result = result * 37 + message.hashCode()
      result = result * 37 + send_only.hashCode()
      result = result * 37 + timestamp.hashCode()
      result = result * 37 + sender_id.hashCode()
      result = result * 37 + sender_name.hashCode()
      result = result * 37 + persist.hashCode()
      result = result * 37 + message_id.hashCode()
      result = result * 37 + request_id.hashCode()
      super.hashCode = result
    }
    return result
  }

  // Strings pass through sanitize before they are shown. Empty strings still print, as in topic=,
  // while send_only is left out entirely when it is empty.
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """topic=${sanitize(topic)}"""
    result += """payload=$payload"""
    result += """message=${sanitize(message)}"""
    if (send_only.isNotEmpty()) result += """send_only=${sanitize(send_only)}"""
    result += """timestamp=${sanitize(timestamp)}"""
    result += """sender_id=${sanitize(sender_id)}"""
    result += """sender_name=${sanitize(sender_name)}"""
    result += """persist=$persist"""
    result += """message_id=${sanitize(message_id)}"""
    result += """request_id=${sanitize(request_id)}"""
    return result.joinToString(prefix = "Publish{", separator = ", ", postfix = "}")
  }

  // Any argument left out keeps this message's value. redact relies on passing only unknownFields.
  fun copy(
    topic: String = this.topic,
    payload: ByteString = this.payload,
    message: String = this.message,
    send_only: List<String> = this.send_only,
    timestamp: String = this.timestamp,
    sender_id: String = this.sender_id,
    sender_name: String = this.sender_name,
    persist: Boolean = this.persist,
    message_id: String = this.message_id,
    request_id: String = this.request_id,
    unknownFields: ByteString = this.unknownFields,
  ): Publish = Publish(topic, payload, message, send_only, timestamp, sender_id, sender_name,
      persist, message_id, request_id, unknownFields)

  companion object {
    // The Message base class receives this adapter through its constructor. LENGTH_DELIMITED means
    // that when a Publish is nested inside another message, it is written with a length prefix.
    @JvmField
    val ADAPTER: ProtoAdapter<Publish> = object : ProtoAdapter<Publish>(
      FieldEncoding.LENGTH_DELIMITED, 
      Publish::class, 
      "type.googleapis.com/pubsub.Publish", 
      Syntax.PROTO_3, 
      null, 
      "fastws.proto"
    ) {
      // This must agree byte for byte with both encode overloads, because writers size length
      // prefixes from it. Each field is counted under the same non-default test that encode uses,
      // and unknownFields are counted whole. For example, topic = "ab" alone gives 1 key byte + 1
      // length byte + 2 = 4.
      override fun encodedSize(value: Publish): Int {
        var size = value.unknownFields.size
        if (value.topic != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.topic)
        if (value.payload != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(2, value.payload)
        if (value.message != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.message)
        // There is no guard here, because an empty list adds 0.
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(4, value.send_only)
        if (value.timestamp != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5, value.timestamp)
        if (value.sender_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(6, value.sender_id)
        if (value.sender_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(7, value.sender_name)
        // persist = true adds 2 bytes, one key byte and one varint byte.
        if (value.persist != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(8, value.persist)
        if (value.message_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(9, value.message_id)
        if (value.request_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(10, value.request_id)
        return size
      }

      // Fields are written in ascending tag order, and unknownFields are appended last.
      // Unrecognized data survives a decode/encode round trip, but it moves after the known
      // fields.
      override fun encode(writer: ProtoWriter, value: Publish) {
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
        if (value.payload != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.payload)
        if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.message)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 4, value.send_only)
        if (value.timestamp != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.timestamp)
        if (value.sender_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.sender_id)
        if (value.sender_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.sender_name)
        if (value.persist != false) ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.persist)
        if (value.message_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.message_id)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 10, value.request_id)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its output from the end backwards, so the calls run in the
      // reverse of the forward encode. The finished bytes match it: known fields by ascending tag,
      // then unknownFields.
      override fun encode(writer: ReverseProtoWriter, value: Publish) {
        writer.writeBytes(value.unknownFields)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 10, value.request_id)
        if (value.message_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.message_id)
        if (value.persist != false) ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.persist)
        if (value.sender_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.sender_name)
        if (value.sender_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.sender_id)
        if (value.timestamp != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.timestamp)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 4, value.send_only)
        if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.message)
        if (value.payload != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.payload)
        if (value.topic != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.topic)
      }

      // Locals start at the defaults, so a missing tag leaves its default in place. A repeated
      // scalar tag keeps its last value, while each tag-4 entry appends to send_only. beginMessage
      // must run before the loop, and its token must go to endMessageAndGetUnknownFields.
      override fun decode(reader: ProtoReader): Publish {
        var topic = ""
        var payload = ByteString.EMPTY
        var message = ""
        val send_only = mutableListOf<String>()
        var timestamp = ""
        var sender_id = ""
        var sender_name = ""
        var persist = false
        var message_id = ""
        var request_id = ""
        val token = reader.beginMessage()
        while (true) {
          // nextTag returns -1 once this message's bytes are used up, and that ends the loop. Any
          // tag outside 1 to 10 goes to readUnknownField.
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> topic = ProtoAdapter.STRING.decode(reader)
            2 -> payload = ProtoAdapter.BYTES.decode(reader)
            3 -> message = ProtoAdapter.STRING.decode(reader)
            4 -> send_only.add(ProtoAdapter.STRING.decode(reader))
            5 -> timestamp = ProtoAdapter.STRING.decode(reader)
            6 -> sender_id = ProtoAdapter.STRING.decode(reader)
            7 -> sender_name = ProtoAdapter.STRING.decode(reader)
            8 -> persist = ProtoAdapter.BOOL.decode(reader)
            9 -> message_id = ProtoAdapter.STRING.decode(reader)
            10 -> request_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Publish(
          topic = topic,
          payload = payload,
          message = message,
          send_only = send_only,
          timestamp = timestamp,
          sender_id = sender_id,
          sender_name = sender_name,
          persist = persist,
          message_id = message_id,
          request_id = request_id,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Only unknownFields is cleared here; all ten known fields, payload and sender details
      // included, stay as they are.
      override fun redact(value: Publish): Publish = value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
