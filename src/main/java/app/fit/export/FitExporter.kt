package app.fit.export

import app.fitting.ActivityState
import app.fitting.AttributeLookup
import app.fitting.AttributeRecord
import app.fitting.FitStructureException
import app.fitting.SlotKind
import app.fitting.TypeRecord

/** The largest count a merged line may carry (2^32 - 1). */
private const val MAX_MERGED_QUANTITY = 4294967295L

/** Wraps [value] in double quotes, doubling the quotes inside it. */
fun quoted(value: String): String = "\"" + value.replace("\"", "\"\"") + "\""

/** Whether [value] has to be quoted to read back as one name. */
fun needsQuoting(value: String): Boolean {
    val words = value.split(' ')
    val first = words[0].firstOrNull()
    if (first == null || first == '-' || first == '%' || words[0].isCount() || value.matchesSuffixedId()) {
        return true
    }
    return words.any { it.isEmpty() || it[0] in ":+{!@/\"" }
}

/** [value], quoted only when [needsQuoting] says so. */
fun quoteIfNeeded(value: String): String = if (needsQuoting(value)) quoted(value) else value

/** The name of [type], with its id appended when the name alone resolves to another type. */
fun itemKey(lookup: AttributeLookup, type: TypeRecord): String {
    val name = quoteIfNeeded(type.name)
    // The id is also appended when the folded name finds no type at all.
    return if (lookup.findAttribute(type.name.foldCase())?.typeId == type.typeId) name else name + "#" + type.typeId
}

/**
 * Renders one section. [lookup] supplies the attributes of fitted items and of stamped
 * mutaplasmids for every type a block names.
 */
@Suppress("ComplexMethod")
fun buildBlock(section: Section, lookup: AttributeLookup): FittingText {
    val byGroup = LinkedHashMap<ItemGroup, MutableList<ItemRef>>()
    for (item in section.items) {
        // Modules are skipped here. slotRows reads them from assignmentsByRack.
        if (item is ItemRef && !item.group.isModule) {
            val group = when (item.group) {
                // A bay item is grouped by its type: fighters go with the tubes, the rest
                // with the drones.
                ItemGroup.BAY ->
                    if (item.type.kind == SlotKind.FIGHTER) ItemGroup.TUBE else ItemGroup.DRONES
                else -> item.group
            }
            byGroup.getOrPut(group) { mutableListOf() }.add(item)
        }
    }
    // Blocks follow the declaration order of ItemGroup, and empty groups are dropped.
    val items = ItemGroup.entries.map { group ->
        val refs = byGroup[group].orEmpty()
        when {
            // The seated tubes come first, then the fighters that sit in no tube.
            group == ItemGroup.TUBE -> slotRows(section, group, lookup) + sortedRows(refs, section, lookup)
            group.isModule -> slotRows(section, group, lookup)
            group == ItemGroup.DRONES -> splitRows(refs, section, lookup)
            else -> sortedRows(refs, section, lookup)
        }
    }.filter { it.isNotEmpty() }
    // A name suffix is derived only when both hull and mode are set.
    val prefix = if (section.hull == null || section.mode == null) {
        null
    } else {
        val suffix = FitParser.suffixAfter(section.hull, section.mode)
        val suffixes = lookup.getAttributesFor(section.hull.typeId)
            .map { FitParser.suffixAfter(section.hull, it) }
        // Only this section's own suffix is removed from the candidates, so the prefix is not
        // compared against itself.
        suffix.shortestDistinctPrefix(suffixes.withoutString(suffix))
    }
    return FittingText(
        typeRecord = section.hull,
        title = section.hull?.let { itemKey(lookup, it) } ?: "-",
        label = section.name,
        mode = section.mode,
        modeText = prefix,
        groups = items,
    )
}

/** The blocks of a multi-block fit, joined by a newline. */
fun joinBlocks(blocks: List<FittingText>): String = buildString {
    blocks.forEachIndexed { i, b ->
        if (i > 0) append('\n')
        b.writeTo(this)
    }
}

/**
 * Removes only the first equal element. Duplicates of the value stay in the list.
 */
private fun List<String>.withoutString(value: String): List<String> =
    toMutableList().also { it.remove(value) }

/** A row for one item record, fully described. */
private fun buildRow(item: ItemRef, section: Section, lookup: AttributeLookup): FittingItem {
    val stored = item.category
    // The group is declared only when it differs from the one the type implies.
    val loadedGroup = when {
        item.group.isModule -> null
        // No group is declared when it matches the one the type's kind implies.
        item.group == ItemGroup.fromKindOrCargo(item.type.kind, section.cargoOnly) -> null
        else -> item.group
    }
    val row = FittingItem(item.type, itemKey(lookup, item.type), location = loadedGroup)
    row.fitName = item.section?.name
    val charge = item.charge
    if (charge != null) {
        row.charge = charge
        row.chargeText = itemKey(lookup, charge)
        // quantityRatio is null for an unsized type or charge. Any non-null stored size is then
        // written as a charge count.
        if (stored.size != null && stored.size != quantityRatio(item.type, charge)) {
            row.chargeCount = stored.size
        }
    }
    // Overrides first; a mutaplasmid's rolls fill in only the attributes not already present.
    val attributes = linkedMapOf<Int, Pair<AttributeRecord, Double>>()
    for ((attribute, value) in item.overrides) {
        // Negative zero is stored as plain zero.
        attributes[attribute.attributeId] = attribute to (if (value == 0.0) 0.0 else value)
    }
    item.mutaplasmid?.let { mutaplasmid ->
        row.mutaplasmid = mutaplasmid
        val prefix = mutaplasmid.type.name
        val suffixes = lookup.getMutaplasmidsFor(item.type.typeId)
            .map { it.type.name }
            .withoutString(prefix)
        row.mutaplasmidText = prefix.shortestDistinctPrefix(suffixes)
        for ((attributeId, value) in mutaplasmid.rolls) {
            // getOrPut leaves an override value in place. A roll is added only for attributes the
            // overrides lack. A roll whose attribute the catalog cannot find fails the whole
            // export.
            attributes.getOrPut(attributeId) {
                lookup.findAttributeRecord(attributeId)?.let { it to value }
                    ?: error("the catalog has no attribute $attributeId")
            }
        }
    }
    // Attributes sort by their folded name, then by their name as written.
    val attrs = attributes.values
        .map { Triple(it.first.name.foldCase(), it.first.name, it) }
        .sortedWith { a1, a2 ->
            val byName = a1.first.compareNames(a2.first)
            // The written name breaks ties between names that fold alike, so the order stays
            // stable.
            if (byName != 0) byName else a1.second.compareNames(a2.second)
        }
        .map { it.third }
    row.attributes = attrs
    if (stored.state != null && stored.state != placementStatus(item)) row.state = stored.state
    return row
}

/** The state a placement implies when the row names none. */
private fun placementStatus(item: ItemRef): ActivityState? =
    item.takeIf { it.group.isImplantOrBooster || !it.type.active }?.let { ActivityState.ON }

/**
 * The rows of a section's slots of one group, in slot order. Trailing empty slots are
 * dropped; an empty slot in between renders as "-".
 */
private fun slotRows(
    section: Section,
    group: ItemGroup,
    lookup: AttributeLookup,
): List<FittingItem> {
    val slots = section.assignmentsByRack[group] ?: emptyList()
    // indexOfLast gives -1 when no slot holds an item, so the list becomes subList(0, 0) and no
    // rows come out.
    val slotted = slots.subList(0, slots.indexOfLast { it.item != null } + 1)
    val rows = slotted.map { assignment ->
        val item = assignment.item
        when {
            // A seated tube shows its count only when it differs from the squadron size.
            item != null && group == ItemGroup.TUBE -> {
                val row = buildRow(item, section, lookup)
                val quantity = item.category.lowerBound
                // When the type has no squadron size, every non-null count is written.
                row.quantity = quantity.takeIf { it != item.type.squadronSize?.toLong() }
                RowEntry(row, packsAsValues = false)
            }
            else -> {
                val row = item?.let { buildRow(it, section, lookup) }
                    ?: FittingItem(null, "-", location = group)
                row.quantity = assignment.count
                RowEntry(row, packsAsValues = true)
            }
        }
    }
    return mergeRuns(rows)
}

/** Flat items, sorted by their type name and line, identical consecutive lines merged. */
private fun sortedRows(
    items: List<ItemRef>,
    section: Section,
    lookup: AttributeLookup,
): List<FittingItem> {
    val keyed = items.map { item ->
        val packs = !item.group.isHold
        val row = buildRow(item, section, lookup)
        // A missing lower bound counts as one.
        val label = (item.category.lowerBound ?: 1L).let { q ->
            if (packs) {
                row.quantity = q
                row.describe()
            } else {
                // Unpacked rows hide a count of one and sort by their whole rendered line.
                row.quantity = q.takeIf { it != 1L }
                row.toText()
            }
        }
        if (packs) {
            SortKey(
                name = item.type.name.foldCase(),
                label = label,
                entry = RowEntry(row, packsAsValues = true),
            )
        } else {
            SortKey(
                name = item.type.name.foldCase(),
                label = label,
                entry = RowEntry(row, packsAsValues = false),
            )
        }
    }.sortedWith(::compareSortKeys)
    return mergeRuns(keyed.map { it.entry })
}

/** Drones first, then the rest, each sorted on its own. */
private fun splitRows(
    items: List<ItemRef>,
    section: Section,
    lookup: AttributeLookup,
): List<FittingItem> =
    sortedRows(items.filter { it.group == ItemGroup.DRONES }, section, lookup) +
        sortedRows(items.filter { it.group != ItemGroup.DRONES }, section, lookup)

/** How many units of [charge] fit into [type]; null when either is unsized. */
private fun quantityRatio(type: TypeRecord, charge: TypeRecord): Long? =
    if (type.capacity <= 0.0 || charge.volume <= 0.0) null else divideToLong(type.capacity, charge.volume)

/**
 * Merges consecutive packed rows with the same label into one row carrying the summed
 * count; a missing count counts as one. A sum above [MAX_MERGED_QUANTITY] is rejected.
 * Packed rows left with a count of one drop the count.
 */
private fun mergeRuns(rows: List<RowEntry>): List<FittingItem> {
    val collapsed = ArrayList<RowEntry>(rows.size)
    var anchor: FittingItem? = null
    var anchorKey: String? = null
    for (entry in rows) {
        val row = entry.row
        // Only packed rows merge, and only with the last row kept.
        val key = if (entry.packsAsValues) row.describe() else null
        // Unpacked rows have a null key, so they never merge. They still become the anchor, which
        // breaks any run of packed rows around them.
        if (anchor != null && key != null && key == anchorKey) {
            // Each missing count counts as one, so merging two rows with no count gives 2. A sum
            // over MAX_MERGED_QUANTITY (4294967295 + 1 = 4294967296) throws instead of being
            // written.
            val sum = (anchor.quantity ?: 1L) + (row.quantity ?: 1L)
            if (sum <= MAX_MERGED_QUANTITY) {
                anchor.quantity = sum
            } else {
                throw FitStructureException("lines collapse into a count of $sum, which is too large")
            }
        } else {
            anchor = row
            anchorKey = key
            collapsed += entry
        }
    }
    // A packed count of one is left implicit.
    for (entry in collapsed) {
        if (entry.packsAsValues && entry.row.quantity == 1L) entry.row.quantity = null
    }
    return collapsed.map { it.row }
}

private class SortKey(val name: String, val label: String, val entry: RowEntry)

/** By the folded type name, then by the label. */
private fun compareSortKeys(a1: SortKey, a2: SortKey): Int {
    val byName = a1.name.compareNames(a2.name)
    return if (byName != 0) byName else a1.label.compareNames(a2.label)
}
