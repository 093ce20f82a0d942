package app.fit.export

import app.fitting.EsfFit
import app.fitting.TypeRecord

class FittingText(
    private val typeRecord: TypeRecord?,
    private val title: String,
    private val label: String?,
    private val mode: TypeRecord?,
    private val modeText: String?,
    private val groups: List<List<FittingItem>>,
) {
    fun writeTo(builder: StringBuilder) {
        // The label is always quoted, but the mode text only when quoteIfNeeded decides to.
        builder.append("%esf/1\n").append(title)
        label?.let { builder.append(' ').append(quoted(it)) }
        modeText?.let { builder.append(" /").append(quoteIfNeeded(it)) }
        builder.append('\n')
        // Groups are separated by a blank line.
        for (group in groups) {
            // A blank line comes before every group, including the first, so the header is always
            // followed by one.
            builder.append('\n')
            for (item in group) {
                builder.append(item.toText()).append('\n')
            }
        }
    }

    /**
     * Grouping, title and path are dropped; entries keep their group order.
     */
    fun toFitting(): EsfFit = EsfFit(
        hull = typeRecord?.typeId,
        name = label,
        mode = mode?.typeId,
        entries = groups.flatten().map { it.toEntry() },
    )
}
