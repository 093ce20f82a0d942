/*
 * Pairs a mutaplasmid's type record with its rolls keyed by Int.
 */
package app.fitting

data class MutaplasmidRecord(
    val type: TypeRecord,
    val rolls: Map<Int, Double>,
)
