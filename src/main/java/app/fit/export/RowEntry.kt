package app.fit.export

/** A row and whether it is counted as a packed value. */
internal class RowEntry(val row: FittingItem, val packsAsValues: Boolean)
