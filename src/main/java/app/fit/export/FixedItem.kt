package app.fit.export

/**
 * A fixed item in a rack location.
 */
class FixedItem(
    override val number: Int,
    val location: ItemGroup,
    override val lowerBound: Long?,
    override val upperBound: Long?,
) : Item
