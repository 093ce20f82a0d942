/*
 * Holds one item line of a fitting and renders it two ways. describe and toText rebuild its text
 * form, and toEntry turns it into an Entry for encoding. The constructor fixes the type, label and
 * location, and the mutable properties are set afterwards. Text fields such as chargeText and
 * mutaplasmidText feed only the text, and record fields such as charge and mutaplasmid feed only
 * the entry, so both must be set for the two forms to agree.
 */
package app.fit.export

import app.fitting.ActivityState
import app.fitting.AttributeRecord
import app.fitting.Entry
import app.fitting.MutaplasmidRecord
import app.fitting.TypeRecord

class FittingItem(
    private val typeRecord: TypeRecord?,
    private val label: String,
    var quantity: Long? = null,
    private val location: ItemGroup? = null,
) {
    var fitName: String? = null

    var charge: TypeRecord? = null

    var chargeText: String? = null
    var chargeCount: Long? = null

    var mutaplasmid: MutaplasmidRecord? = null

    var mutaplasmidText: String? = null

    var attributes: List<Pair<AttributeRecord, Double>> = emptyList()

    var state: ActivityState? = null

    /**
     * The label comes first, then each non-null part as a suffix; for example, state ON adds "
     * !on".
     */
    fun describe(): String = buildString {
        append(label)
        fitName?.let { append(' ').append(quoted(it)) }
        chargeText?.let {
            append(" :")
            // The charge count prints only with the charge text, e.g. 3 and "X" give " :3x X".
            chargeCount?.let { append(it).append("x ") }
            append(it)
        }
        mutaplasmidText?.let { append(" +").append(quoteIfNeeded(it)) }
        if (attributes.isNotEmpty()) {
            // Two attributes render as " {a x, b y}", where x and y are the values as format
            // prints them.
            append(attributes.joinToString(", ", " {", "}") { (meta, value) ->
                "${meta.name} ${format(value)}"
            })
        }
        // Suffixes follow a fixed order: fit name, charge, mutaplasmid, attributes, state, location.
        state?.let { append(" !").append(it.name.lowercase()) }
        location?.let { append(" @").append(it.lowerName) }
    }

    /**
     * A quantity of 5 gives "5x " before the description; a null quantity gives the description
     * alone.
     */
    fun toText(): String =
        quantity?.let { "${it}x ${describe()}" } ?: describe()

    fun toEntry(): Entry = Entry(
        type = typeRecord?.typeId,
        count = quantity,
        fitName = fitName,
        charge = charge?.typeId,
        chargeCount = chargeCount,
        mutaplasmid = mutaplasmid?.type?.typeId,
        overrides = attributes.associate { it.first.attributeId to it.second },
        state = state,
        location = location?.slotType,
    )
}
