package app.fit.export

/** A name and an optional ID. */
class LabeledId(
    val name: String,
    val id: Long? = null,
)
