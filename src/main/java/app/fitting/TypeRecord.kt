/*
 * Holds one type's id, name, SlotKind and numbers; squadronSize may be null.
 */
package app.fitting

data class TypeRecord(
    val typeId: Int,
    val name: String,
    val kind: SlotKind,
    val active: Boolean,
    val capacity: Double,
    val volume: Double,
    val squadronSize: Int?,
)
