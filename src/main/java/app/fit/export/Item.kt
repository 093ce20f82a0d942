package app.fit.export

/** A fit item: a fixed rack item or a stored item. */
sealed interface Item {
    val number: Int
    /**
     * Both bounds are nullable. Implementers choose whether each is mutable.
     */
    val lowerBound: Long?
    val upperBound: Long?
}
