package app.fit.export

/** A reference resolving to a fixed item. */
class FixedItemRef(override val category: FixedItem) : FittedItem {
    /**
     * Always the fixed item's location. It cannot be reassigned.
     */
    override val group: ItemGroup get() = category.location
}
