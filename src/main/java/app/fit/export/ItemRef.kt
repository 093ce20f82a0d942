package app.fit.export

import app.fitting.AttributeRecord
import app.fitting.MutaplasmidRecord
import app.fitting.TypeRecord

/**
 * A parsed item reference: the stored item, its slot, an optional target slot, attached
 * stamp, materials, and the section it opens. [group] can be reassigned.
 */
class ItemRef(
    override val category: StoredItem,
    val slot: TypeRecord,
    override var group: ItemGroup,
) : FittedItem {
    var targetSlot: TypeRecord? = null
    var stamp: MutaplasmidRecord? = null
    val materials: MutableList<Pair<AttributeRecord, Double>> = mutableListOf()
    /**
     * Stays null unless a nested section is assigned, and Section.linkedSections skips it then.
     */
    var section: Section? = null
}
