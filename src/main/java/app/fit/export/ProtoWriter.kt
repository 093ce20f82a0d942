/*
 * Encodes fields in the protocol-buffer wire format into an in-memory byte stream, which
 * toByteArray reads out. Nested messages and packed ints are written into a fresh writer, and its
 * bytes then become one length-prefixed field here.
 */
package app.fit.export

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ProtoWriter {
    private val buffer = ByteArrayOutputStream()

    fun toByteArray(): ByteArray = buffer.toByteArray()

    // Base-128 varint; a negative value keeps its high bits set, so it takes all ten bytes
    private fun writeVarint(value: Long) {
        var v = value
        // Loops while bits above the low seven remain, so 300 writes 0xAC and then 0x02.
        while (v and 0x7FL.inv() != 0L) {
            buffer.write(((v and 0x7F) or 0x80).toInt())
            // ushr shifts in zeros, so a negative value still reaches the end of the loop.
            v = v ushr 7
        }
        buffer.write(v.toInt())
    }

    fun writeVarintField(fieldNumber: Int, value: Long) {
        writeVarint(WireFormat.makeTag(fieldNumber, 0))
        writeVarint(value)
    }

    fun writeBytesField(fieldNumber: Int, bytes: ByteArray) {
        // Wire type 2 is followed by the byte count as a varint, then the raw bytes.
        writeVarint(WireFormat.makeTag(fieldNumber, 2))
        writeVarint(bytes.size.toLong())
        buffer.write(bytes)
    }

    fun writeStringField(fieldNumber: Int, value: String) {
        // The length counts UTF-8 bytes, not characters.
        writeBytesField(fieldNumber, value.encodeToByteArray())
    }

    fun writeMessageField(fieldNumber: Int, fn: (ProtoWriter) -> Unit) {
        val nested = ProtoWriter()
        fn(nested)
        writeBytesField(fieldNumber, nested.toByteArray())
    }

    fun writePackedInts(fieldNumber: Int, values: Collection<Int>) {
        writeMessageField(fieldNumber) { w ->
            writePackedIntsInto(values, w)
        }
    }

    fun writePackedDoubles(fieldNumber: Int, values: Collection<Double>) {
        // Each double takes eight little-endian bytes, so the length prefix is size times eight.
        val buf = ByteBuffer.allocate(values.size * 8).order(ByteOrder.LITTLE_ENDIAN)
        for (v in values) {
            buf.putDouble(v)
        }
        writeBytesField(fieldNumber, buf.array())
    }

    private fun writePackedIntsInto(values: Collection<Int>, w: ProtoWriter) {
        for (v in values) {
            // The widening to Long keeps the sign, so a negative Int takes ten bytes.
            w.writeVarint(v.toLong())
        }
    }
}
