/*
 * Pairs an attribute's numeric id with its name for lookups.
 */
package app.fitting

data class AttributeRecord(
    val attributeId: Int,
    val name: String,
)
