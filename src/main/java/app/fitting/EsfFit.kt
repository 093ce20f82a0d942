/*
 * One fit: optional hull, name and mode, plus its entries.
 */
package app.fitting

data class EsfFit(
    val hull: Int? = null,
    val name: String? = null,
    val mode: Int? = null,
    val entries: List<Entry> = emptyList(),
)
