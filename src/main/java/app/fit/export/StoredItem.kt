package app.fit.export

import app.fitting.ActivityState

/** A stored item: its address plus optional metadata. */
class StoredItem(
    override val number: Int,
    val address: LabeledId,
    override val lowerBound: Long?,
) : Item {
    /**
     * Mutable, unlike lowerBound, which is fixed at construction.
     */
    override var upperBound: Long? = null
    var comment: String? = null
    var target: LabeledId? = null
    var size: Long? = null
    var tag: String? = null
    /**
     * Name and value text pairs, kept as read. The default is empty.
     */
    var attributes: List<Pair<String, String>> = emptyList()
    var state: ActivityState? = null
    // The item's rack location, if any.
    var rack: ItemGroup? = null
}
