/*
 * Turns a list of fittings into bytes through ProtoWriter. encode writes each fitting as a field-1
 * message, writeFitting writes its header fields and one field-5 message per entry, and writeItem
 * writes the entry's fields 1 to 10. A null or empty value writes no field at all rather than a
 * zero.
 */
package app.fit.export

import app.fitting.EsfFit
import app.fitting.Entry

// Each fitting is written as a nested message in field 1.
fun encode(fittings: List<EsfFit>): ByteArray {
    val writer = ProtoWriter()
    for (fitting in fittings) {
        writer.writeMessageField(1) { writeFitting(it, fitting) }
    }
    return writer.toByteArray()
}

private fun writeFitting(writer: ProtoWriter, fitting: EsfFit) {
    // Field 1 of every fitting is always the constant 1, written before its other fields.
    writer.writeVarintField(1, 1)
    fitting.hull?.let { writer.writeVarintField(2, it.toLong()) }
    if (!fitting.name.isNullOrEmpty()) writer.writeStringField(3, fitting.name)
    fitting.mode?.let { writer.writeVarintField(4, it.toLong()) }
    for (entry in fitting.entries) {
        writer.writeMessageField(5) { writeItem(it, entry) }
    }
}

private fun writeItem(writer: ProtoWriter, entry: Entry) {
    entry.type?.let { writer.writeVarintField(1, it.toLong()) }
    entry.count?.let { writer.writeVarintField(2, it) }
    if (!entry.fitName.isNullOrEmpty()) writer.writeStringField(3, entry.fitName)
    entry.charge?.let { writer.writeVarintField(4, it.toLong()) }
    entry.chargeCount?.let { writer.writeVarintField(5, it) }
    entry.mutaplasmid?.let { writer.writeVarintField(6, it.toLong()) }
    // An empty override map writes neither list.
    if (entry.overrides.isNotEmpty()) {
        // Keys and values go into two parallel packed lists, so the value at index i of field 8
        // belongs to the id at index i of field 7.
        writer.writePackedInts(7, entry.overrides.keys)
        writer.writePackedDoubles(8, entry.overrides.values)
    }
    // Enum values are stored one-based so that zero means unset.
    entry.state?.let { writer.writeVarintField(9, it.ordinal + 1L) }
    // Location uses the same one-based rule, so its first constant is written as 1.
    entry.location?.let { writer.writeVarintField(10, it.ordinal + 1L) }
}
