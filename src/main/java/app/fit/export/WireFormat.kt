/*
 * Builds a tag with the wire type in its low three bits: field 1 with type 2 gives 10.
 */
package app.fit.export

object WireFormat {
    fun makeTag(fieldNumber: Int, wireType: Int): Long =
        ((fieldNumber.toLong() shl 3) or wireType.toLong())
}
