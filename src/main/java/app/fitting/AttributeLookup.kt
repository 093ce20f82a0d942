/*
 * Lookup service that resolves types and attributes by name or id, returning null when absent;
 * per-type attribute and mutaplasmid lists default to empty.
 */
package app.fitting

interface AttributeLookup {
    fun findAttribute(typeName: String): TypeRecord?
    fun findAttribute(typeId: Int): TypeRecord?
    fun findAttributeRecord(attributeName: String): AttributeRecord?
    fun findAttributeRecord(attributeId: Int): AttributeRecord?
    fun getAttributesFor(typeId: Int): List<TypeRecord> = emptyList()
    /** Mutaplasmids for the given type id. */
    fun getMutaplasmidsFor(typeId: Int): List<MutaplasmidRecord> = emptyList()
}
