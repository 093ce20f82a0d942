package app.fit.export

import app.fitting.AttributeLookup
import app.fitting.Entry
import app.fitting.EsfFit
import app.fitting.FitParseException
import app.fitting.FitReferenceException
import app.fitting.FitStructureException
import app.fitting.FitValueException
import app.fitting.TypeRecord
import kotlin.math.abs

/** Encodes resolved fits as ESF text, one fit line per entry. */
object FitEncoder {

    /**
     * Renders fits as one document with a `%esf/1` header per fit,
     * paired with one [FieldEntry] per hull string and per item line.
     */
    fun encodeDocument(
        fits: List<EsfFit>,
        lookup: AttributeLookup,
    ): Pair<String, List<FieldEntry>> {
        // An empty list is rejected here rather than producing a document with no header.
        if (fits.isEmpty()) throw FitValueException("a document holds at least one fit")
        val text = StringBuilder()
        val fields = mutableListOf<FieldEntry>()
        for ((index, fit) in fits.withIndex()) {
            val fitNumber = index + 1
            val hullLine = try {
                encodeHull(fit, lookup)
            } catch (error: FitParseException) {
                // Errors carry the 1-based fit number. Item errors also carry the entry number
                // used in fields.
                throw error.withFitNumber(fitNumber)
            }
            text.append("%esf/1\n").append(hullLine).append('\n')
            // The hull line takes two entries.
            fields += FieldEntry(fitNumber, null)
            // One entry is for the header line and one for the hull line, so fields keeps exactly
            // one entry per output line.
            fields += FieldEntry(fitNumber, null)
            for ((itemIndex, item) in fit.entries.withIndex()) {
                val entry = itemIndex + 1
                val line = try {
                    encodeItem(item, lookup)
                } catch (error: FitParseException) {
                    throw error.withFitNumber(fitNumber, entry)
                }
                text.append(line).append('\n')
                fields += FieldEntry(fitNumber, entry)
            }
        }
        // Fields line up with text lines. A first fit with two items gives four lines and four
        // entries, so the second fit's header is the fifth.
        return text.toString() to fields
    }

    /**
     * Checks that every type ID agrees with what its name resolves
     * to, and that the override attribute IDs of each item match
     * its resolved attribute names.
     */
    fun validateReferences(sections: List<Section>, fits: List<EsfFit>) {
        for ((index, section) in sections.withIndex()) {
            // Each section is paired with the fit at the same index, so sections must not
            // outnumber fits.
            val fit = fits[index]
            val fitNumber = index + 1
            try {
                checkId(section.hull?.typeId, fit.hull, "hull")
                checkId(section.mode?.typeId, fit.mode, "tactical mode")
            } catch (error: FitParseException) {
                throw error.withFitNumber(fitNumber)
            }
            for ((itemIndex, item) in section.items.withIndex()) {
                if (item !is ItemRef) continue
                // itemIndex counts every section item, skipped ones included, so fit.entries must
                // sit at the same positions as section.items.
                val entry = fit.entries[itemIndex]
                val entryNumber = itemIndex + 1
                try {
                    checkId(item.type.typeId, entry.type, "type")
                    checkId(item.charge?.typeId, entry.charge, "charge")
                    checkId(item.mutaplasmid?.type?.typeId, entry.mutaplasmid, "mutaplasmid")
                    // The resolved attribute IDs must match the override keys in order.
                    val resolvedIds = item.overrides.map { it.first.attributeId }
                    val givenIds = entry.overrides.keys.toList()
                    // List equality also fails on a different length or order.
                    if (resolvedIds != givenIds) {
                        throw FitStructureException(
                            "attribute IDs ${givenIds.joinToString(", ", "[", "]")} resolve " +
                                "to ${resolvedIds.joinToString(", ", "[", "]")}"
                        )
                    }
                } catch (error: FitParseException) {
                    throw error.withFitNumber(fitNumber, entryNumber)
                }
            }
        }
    }

    private fun checkId(resolved: Int?, given: Int?, role: String) {
        // Two nulls agree, while an ID present on only one side fails.
        if (resolved != given) {
            throw FitStructureException("$role ID $given is not what its name resolves to ($resolved)")
        }
    }

    /** Encodes a name after checking it for embedded CR/LF, then for broken UTF-8. */
    private fun encodeName(name: String): String {
        // CR and LF are rejected first so that a name cannot split its line. A lone surrogate has
        // no UTF-8 encoding.
        if ('\r' in name || '\n' in name) throw FitValueException("a fit name contains CR or LF")
        if (FitDecoder.hasInvalidUtf8(name)) throw FitValueException("a fit name is not valid UTF-8")
        return quoted(name)
    }

    private fun lookupType(lookup: AttributeLookup, id: Int, role: String): TypeRecord =
        lookup.findAttribute(id) ?: throw FitReferenceException("unknown $role type ID $id")

    private fun typeName(lookup: AttributeLookup, id: Int, role: String): String =
        quoteIfNeeded(lookupType(lookup, id, role).name)

    private fun describeType(lookup: AttributeLookup, id: Int, role: String): String =
        itemKey(lookup, lookupType(lookup, id, role))

    private fun formatValue(value: Double): String {
        // NaN and the infinities are exactly the values that are not finite.
        if (!(abs(value) <= Double.MAX_VALUE)) throw FitStructureException("an override value is not finite")
        return format(value)
    }

    private fun encodeItem(item: Entry, lookup: AttributeLookup): String {
        val quantity = item.count
        val size = item.chargeCount
        val index = item.slot
        val rack = item.location
        // A null count is simply omitted, and zero or a negative count is rejected rather than
        // written as "0x".
        if ((quantity != null && quantity < 1) || (size != null && size < 1)) throw FitStructureException("a count must be at least 1")
        if (index != null && index < 1) throw FitStructureException("a slot must be at least 1")
        // A pinned slot must sit in a module rack.
        if (index != null && (rack == null || !ItemGroup.fromSlotType(rack).isModule)) throw FitStructureException("a slot needs the rack it is in")
        // `@rack` is the empty-slot form; on an item it would
        // name the rack, but pin nothing, which the format forbids.
        if (item.type != null && index == null && rack != null && ItemGroup.fromSlotType(rack).isModule) throw FitStructureException("an item names a rack only to pin a slot")
        if (size != null && item.charge == null) throw FitStructureException("a charge count is set without a charge")
        val fields = mutableListOf<String>()
        if (quantity != null) fields += "${quantity}x"
        fields += item.type?.let { describeType(lookup, it, "item") } ?: "-"
        // An empty fit name is dropped just like a missing one.
        item.fitName?.takeIf { it.isNotEmpty() }?.let { fields += encodeName(it) }
        // A charge count of 10 writes ":10x " before the charge. Without a count, only ":"
        // precedes it.
        item.charge?.let { charge -> fields += ":" + (if (size != null) "${size}x " else "") + describeType(lookup, charge, "charge") }
        item.mutaplasmid?.let { fields += "+" + typeName(lookup, it, "mutaplasmid") }
        if (item.overrides.isNotEmpty()) {
            val entries = mutableListOf<String>()
            // Overrides are written in the map's iteration order, which is the order
            // validateReferences compares against the resolved names.
            for ((id, value) in item.overrides) {
                val attribute = lookup.findAttributeRecord(id) ?: throw FitReferenceException("unknown attribute ID $id")
                entries += "${attribute.name} ${formatValue(value)}"
            }
            fields += entries.joinToString(", ", "{", "}")
        }
        item.state?.let { fields += "!${it.name.lowercase()}" }
        // The rack name is lowercased and the slot index is appended when pinned, so slot 3 ends
        // in "3".
        rack?.let { fields += "@${it.name.lowercase()}${index ?: ""}" }
        // Fields come out in the order the decoder reads them: count, type, name, charge,
        // mutaplasmid, overrides, state, location.
        return fields.joinToString(" ")
    }

    private fun encodeHull(fit: EsfFit, lookup: AttributeLookup): String {
        // A missing hull is written as "-", the form parseHull accepts.
        val hullLabel = fit.hull?.let { describeType(lookup, it, "hull") } ?: "-"
        val fields = mutableListOf(hullLabel)
        fit.name?.takeIf { it.isNotEmpty() }?.let { fields += encodeName(it) }
        fit.mode?.let { fields += "/" + typeName(lookup, it, "tactical mode") }
        return fields.joinToString(" ")
    }
}
