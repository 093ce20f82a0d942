package app.fit.export

import app.fitting.ActivityState
import app.fitting.AttributeLookup
import app.fitting.FitReferenceException
import app.fitting.FitStructureException
import app.fitting.SlotKind
import app.fitting.TypeRecord

/** Turns the parsed text into objects, checking and linking everything. */
internal object FitParser {

    fun resolveLines(lines: List<Header>, lookup: AttributeLookup): List<Section> {
        // Every hull line is resolved before any item, so an item can name a fit that appears
        // later in the file.
        val sections = lines.map { resolveLine(it, lookup) }

        // Index fits that have both a hull and a name by (hull type ID, folded
        // name), so that items can refer to them by fit name.
        val sectionsByHull: Map<Pair<Int, String>, List<Section>> =
            sections.mapNotNull { section ->
                val hull = section.hull ?: return@mapNotNull null
                // Fits sharing a hull and folded name all stay in the list, so buildSlot can
                // report the ambiguity instead of choosing one.
                val name = section.name ?: return@mapNotNull null
                (hull.typeId to name.foldCase()) to section
            }.groupBy { it.first }.mapValues { entry -> entry.value.map { it.second } }

        for (section in sections) {
            section.items += section.header.items.map { buildSlot(it, section, sectionsByHull, lookup) }
            // A plugged-in implant or booster type may appear only once per fit.
            val seen = mutableSetOf<Int>()
            for (it in section.items) {
                if (it is ItemRef && it.group.isImplantOrBooster && !seen.add(it.type.typeId)) {
                    throw FitStructureException(
                        "'${it.type.name}' is plugged in twice",
                        it.category.number,
                    )
                }
            }
        }

        // Runs after every fit-name link is set and before layout, which walks items that could
        // lead back into a cycle.
        checkNoCycles(sections)

        // Lay out the modules of each rack by slot.
        for (section in sections) {
            val modulesByRack = section.items.filter { it.group.isModule }.groupBy { it.group }
            for ((group, modules) in modulesByRack) {
                section.assignmentsByRack[group] = layoutSlots(modules)
            }
        }

        return sections
    }

    /** [second]'s name without as many leading characters as [first]'s name has, and without leading spaces. */
    fun suffixAfter(first: TypeRecord, second: TypeRecord): String =
        // A mode whose name doesn't begin with its hull's name can still be
        // matched by its full name.
        second.name.drop(first.name.length).trimStart(' ')

    // ---- resolving names against the data ----------------------------------

    /** Finds the type for [id]: by its ID if one was written, checked against the label, else by the label. */
    private fun resolveType(lookup: AttributeLookup, id: LabeledId, line: Int): TypeRecord {
        id.itemId?.let { itemId ->
            // Only IDs that fit in an int can be looked up.
            val indexId = itemId.takeIf { it <= Int.MAX_VALUE }?.toInt()
            val record = indexId?.let { lookup.findAttribute(it) }
                ?: throw FitReferenceException("unknown type ID #$itemId", line)
            // A written ID must name the same type as the written label.
            if (record.name.foldCase() != id.label.foldCase()) {
                throw FitStructureException(
                    "type ID #$itemId is '${record.name}', not '${id.label}'",
                    line,
                )
            }
            return record
        }
        return lookup.findAttribute(id.label.foldCase())
            ?: throw FitReferenceException("unknown type '${id.label}'", line)
    }

    /** Takes the single match, or explains why there isn't one. */
    private fun <T> List<T>.singleMatch(name: (T) -> String, text: String, what: String, line: Int): T = when {
        isEmpty() -> throw FitReferenceException("no $what matches '$text'", line)
        size > 1 -> throw FitReferenceException(
            "'$text' matches more than one $what: " + joinToString(", ") { "'${name(it)}'" },
            line,
        )
        else -> single()
    }

    /** The hull line, naming what it points at. */
    private fun resolveLine(line: Header, lookup: AttributeLookup): Section {
        // A header with no address is a fit without a ship, and its items go in cargo only.
        val address = line.address ?: return Section(line, null, null, cargoOnly = true)

        val hull = resolveType(lookup, address, line.hullLine)
        if (!hull.kind.isHullOrContainer) {
            throw FitStructureException("'${hull.name}' is not a ship, structure or container", line.hullLine)
        }

        val mode = line.note?.let { note ->
            val modes = lookup.getAttributesFor(hull.typeId)
            if (modes.isEmpty()) {
                throw FitStructureException("'${hull.name}' has no tactical modes", line.hullLine)
            }
            // Example: for hull "Alpha" and mode "Alpha Defense", the note may start with "Alpha
            // Defense" or just "Defense".
            modes.filter { startsWithWord(note, it.name) || startsWithWord(note, suffixAfter(hull, it)) }
                .singleMatch(TypeRecord::name, note, "tactical mode of '${hull.name}'", line.hullLine)
        }

        // A container is treated like a fit without a ship: only cargo and no slots.
        return Section(line, hull, mode, cargoOnly = hull.kind == SlotKind.CONTAINER)
    }

    /** One item: name the type, settle what it holds, and hang the rest on it. */
    private fun buildSlot(
        item: Item,
        section: Section,
        sectionsByHull: Map<Pair<Int, String>, List<Section>>,
        lookup: AttributeLookup,
    ): FittedItem {
        val line = item.number

        // A line that keeps a slot empty; a fit without a ship has no slots.
        if (item is FixedItem) {
            if (section.cargoOnly) {
                throw FitStructureException("a fit without a ship has no slots to keep empty", line)
            }
            return FixedItemRef(item)
        }
        // Every item that is not FixedItem is a StoredItem from here on.
        item as StoredItem

        val type = resolveType(lookup, item.address, line)

        if (type.kind == SlotKind.MODE) {
            throw FitStructureException("a tactical mode is only written on the hull line", line)
        }

        val result = ItemRef(item, type, ItemGroup.fromKindOrCargo(type.kind, section.cargoOnly))

        item.comment?.let { fitName ->
            if (!type.kind.isHullOrContainer) {
                throw FitStructureException("'${type.name}' cannot take a fit name", line)
            }
            // The key is folded the same way as in resolveLines, so fit names match regardless of
            // case.
            val matches = sectionsByHull[type.typeId to fitName.foldCase()].orEmpty()
            if (matches.size != 1) {
                val how = if (matches.isEmpty()) "no fit" else "more than one fit"
                throw FitStructureException("$how matches ${type.name} '$fitName'", line)
            }
            result.section = matches.single()
        }

        item.rack?.let { rack ->
            // A fit without a ship has only the cargo rack.
            if (section.cargoOnly && rack != ItemGroup.CARGO) {
                throw FitStructureException("a fit without a ship stores everything in cargo", line)
            }
            // An item pinned to a slot position must be in its own rack.
            if (item.upperBound != null && ItemGroup.fromKind(type.kind) != rack) {
                throw FitStructureException("'${type.name}' does not go in the ${rack.lowerName} rack", line)
            }
            if (rack == ItemGroup.BAY && type.kind != SlotKind.DRONE && type.kind != SlotKind.FIGHTER) {
                throw FitStructureException("@bay is only for drones and fighters", line)
            }
            result.group = rack
        }

        // A plugged-in implant or booster takes no count and only the off state.
        val plugged = result.group.isImplantOrBooster
        if (plugged && item.lowerBound != null) {
            throw FitStructureException("a plugged-in implant or booster takes no count", line)
        }

        item.state?.let { state ->
            if (result.group.isHold) {
                throw FitStructureException("a stored item has no state", line)
            }
            if (plugged && state != ActivityState.OFF) {
                throw FitStructureException("an implant or booster takes !off only", line)
            }
        }

        item.target?.let { targetId ->
            val charge = resolveType(lookup, targetId, line)
            if (charge.kind != SlotKind.CHARGE) {
                throw FitStructureException("'${charge.name}' is not a charge", line)
            }
            result.charge = charge
        }

        item.tag?.let { tag ->
            val wanted = lookup.getMutaplasmidsFor(type.typeId).filter { startsWithWord(tag, it.type.name) }
            // Several mutaplasmids can share a leading word, so the tag must pick out exactly one.
            result.mutaplasmid = wanted.singleMatch({ it.type.name }, tag, "mutaplasmid for '${type.name}'", line)
        }

        // Each attribute may be overridden only once.
        val seen = mutableSetOf<Int>()
        for ((attributeId, value) in item.attributes) {
            val definition = lookup.findAttributeRecord(attributeId.foldCase())
                ?: throw FitReferenceException("unknown attribute '$attributeId'", line)
            // Duplicates are detected by attribute ID, so two spellings that resolve to the same
            // attribute still clash.
            if (!seen.add(definition.attributeId)) {
                throw FitStructureException(
                    "attribute '${definition.name}' is overridden twice",
                    line,
                )
            }
            val number = value.toDouble()
            // Values that overflow to infinity or are not a number are rejected.
            if (!number.isFinite()) {
                throw FitStructureException("value '$value' is out of range", line)
            }
            result.overrides.add(definition to number)
        }

        return result
    }

    // ---- whole-file checks --------------------------------------------------

    /** Checks that no fit contains itself, directly or through other fits. */
    private fun checkNoCycles(sections: List<Section>) {
        // Sections in done were fully searched from an earlier root and can hold no cycle, so they
        // are skipped.
        val done = mutableSetOf<Section>()
        for (root in sections) {
            if (root in done) continue
            // open holds only the sections on the current path, so reaching one again means a loop
            // rather than a shared fit.
            val open = mutableSetOf(root)
            // Depth-first search with an explicit stack.
            class Frame(val section: Section) {
                val links: List<Pair<ItemRef, Section>> = section.linkedSections
                var index = 0
            }
            val stack = ArrayDeque(listOf(Frame(root)))
            while (stack.isNotEmpty()) {
                val frame = stack.last()
                if (frame.index == frame.links.size) {
                    stack.removeLast()
                    open.remove(frame.section)
                    done.add(frame.section)
                    continue
                }
                val (item, child) = frame.links[frame.index++]
                if (child in open) {
                    // The child is still on the current path, so this link closes a cycle.
                    throw FitStructureException("a fit cannot contain itself", item.category.number)
                }
                if (child !in done) {
                    open.add(child)
                    stack.addLast(Frame(child))
                }
            }
        }
    }

    // ---- rack layout ---------------------------------------------------------

    /** Assigns slots to a ship's modules, spilling each stack over every free slot it can take. */
    private fun layoutSlots(modules: List<FittedItem>): List<SlotRange> {
        // Modules pinned by their upper bound are placed first and keyed by slot, so unpinned
        // modules can flow around them in ascending order.
        val pinned = sortedMapOf<Long, FittedItem>()
        for (module in modules) {
            val upper = module.category.upperBound ?: continue
            // put returns the module already at that slot, so a second pin on one slot is caught
            // here.
            if (pinned.put(upper, module) != null) {
                throw FitStructureException("slot $upper is pinned twice", module.category.number)
            }
        }

        val assignments = pinned.map { (slot, module) ->
            SlotRange(slot, 1, module as? ItemRef)
        }.toMutableList()
        val pinnedSorted = pinned.keys.toList()

        var next = 1L
        var pinnedIndex = 0

        for (module in modules) {
            if (module.category.upperBound != null) continue
            // A tube module takes a single slot whatever its count.
            var remaining =
                if (module is ItemRef && module.group == ItemGroup.TUBE) 1L
                else module.category.lowerBound ?: 1L
            // A count of zero or less gets no range. Example: with slot 3 pinned, a count of 4
            // from slot 1 takes slots 1–2, skips 3, then takes 4–5.
            while (remaining > 0) {
                while (next in pinned) next++
                while (pinnedIndex < pinnedSorted.size && pinnedSorted[pinnedIndex] < next) pinnedIndex++
                val room =
                    if (pinnedIndex < pinnedSorted.size) pinnedSorted[pinnedIndex] - next else remaining
                val take = minOf(room, remaining)
                assignments.add(SlotRange(next, take, module as? ItemRef))
                next += take
                remaining -= take
            }
        }

        // Pinned and spilled ranges were added separately and interleave, so the gap pass needs
        // them ordered by start.
        assignments.sortBy { it.start }

        // Gaps between assignments become empty ranges; the table stops at the
        // highest slot in use.
        val result = ArrayList<SlotRange>()
        var gapPoint = 1L
        for (it in assignments) {
            if (it.start > gapPoint) {
                // Example: with only slot 5 in use, slots 1–4 become one empty range before it.
                result.add(SlotRange(gapPoint, it.start - gapPoint, null))
            }
            result.add(it)
            gapPoint = it.start + it.count
        }
        return result
    }
}
