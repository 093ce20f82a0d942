/*
 * One item within an EsfFit: its type, counts, loaded charge, mutaplasmid, overrides map, activity
 * state and placement.
 */
package app.fitting

data class Entry(
    val type: Int?,
    val count: Long? = null,
    val fitName: String? = null,
    val charge: Int? = null,
    val chargeCount: Long? = null,
    val mutaplasmid: Int? = null,
    val overrides: Map<Int, Double> = emptyMap(),
    val state: ActivityState? = null,
    val location: SlotType? = null,
    val slot: Long? = null,
)
