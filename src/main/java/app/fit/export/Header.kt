package app.fit.export

/**
 * A parsed header: an optional address, label and note, followed by its block's items.
 */
class Header(private val number: Int, val hullLine: Int) {
    var address: LabeledId? = null
    var label: String? = null
    var note: String? = null
    /**
     * Items are appended in the order their lines are read.
     */
    val items: MutableList<Item> = mutableListOf()
}
