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
    private val ammo: ItemGroup? = null,
) {
    var tag: String? = null

    var target: TypeRecord? = null

    var detail: String? = null
    var multiplier: Long? = null

    var mutaplasmid: MutaplasmidRecord? = null

    var extra: String? = null

    var attributes: List<Pair<AttributeRecord, Double>> = emptyList()

    var state: ActivityState? = null

    fun describe(): String = buildString {
        append(label)
        tag?.let { append(' ').append(quoted(it)) }
        detail?.let {
            append(" :")
            // The multiplier prints only with a detail, e.g. 3 and "X" give " :3x X".
            multiplier?.let { append(it).append("x ") }
            append(it)
        }
        extra?.let { append(" +").append(quoteIfNeeded(it)) }
        if (attributes.isNotEmpty()) {
            append(attributes.joinToString(", ", " {", "}") { (meta, value) ->
                "${meta.name} ${format(value)}"
            })
        }
        // Suffixes follow a fixed order: tag, detail, extra, attributes, state, ammo.
        state?.let { append(" !").append(it.name.lowercase()) }
        ammo?.let { append(" @").append(it.lowerName) }
    }

    fun toText(): String =
        quantity?.let { "${it}x ${describe()}" } ?: describe()

    fun toEntry(): Entry = Entry(
        type = typeRecord?.typeId,
        count = quantity,
        fitName = tag,
        charge = target?.typeId,
        chargeCount = multiplier,
        mutaplasmid = mutaplasmid?.type?.typeId,
        overrides = attributes.associate { it.first.attributeId to it.second },
        state = state,
        location = ammo?.meta,
    )
}
