package app.fit.export

/** A name and an optional ID. */
class LabeledId(
    val label: String,
    val itemId: Long? = null,
)
