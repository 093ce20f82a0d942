package app.fit.export

import app.fitting.TypeRecord

/**
 * A parsed container: its header, optional hull and tactical mode, and the items and
 * rack assignments collected for it.
 */
class Section(
    val header: Header,
    val hull: TypeRecord?,
    val mode: TypeRecord?,
    val cargoOnly: Boolean,
) {
    val items: MutableList<FittedItem> = mutableListOf()
    /**
     * Keyed by rack group. Each rack maps to its list of slot ranges.
     */
    internal val assignmentsByRack: MutableMap<ItemGroup, List<SlotRange>> = mutableMapOf()
    val name: String? get() = header.label

    // This section's item references paired with the sections they open.
    val linkedSections: List<Pair<ItemRef, Section>>
        get() = items.mapNotNull { item ->
            val ref = item as? ItemRef ?: return@mapNotNull null
            // References that open no section are left out. Other item kinds are dropped by the
            // cast above.
            val target = ref.section ?: return@mapNotNull null
            ref to target
        }
}
