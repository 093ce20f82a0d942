package app.fit.export

import app.fitting.AttributeRecord
import app.fitting.MutaplasmidRecord
import app.fitting.TypeRecord

/**
 * A parsed item reference: the stored item, its type, an optional charge, attached
 * mutaplasmid, overrides, and the section it opens. [group] can be reassigned.
 */
class ItemRef(
    override val category: StoredItem,
    val type: TypeRecord,
    override var group: ItemGroup,
) : FittedItem {
    var charge: TypeRecord? = null
    var mutaplasmid: MutaplasmidRecord? = null
    val overrides: MutableList<Pair<AttributeRecord, Double>> = mutableListOf()
    /**
     * Stays null unless a nested section is assigned, and Section.linkedSections skips it then.
     */
    var section: Section? = null
}
