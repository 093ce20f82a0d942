/*
 * Builds the location prefix placed before fit parse error messages.
 */
package app.fitting

private fun buildPrefix(lineNumber: Int?, fitNumber: Int?, entryNumber: Int?): String {
    return when {
        fitNumber != null && entryNumber != null -> "fit $fitNumber, entry $entryNumber: "
        fitNumber != null -> "fit $fitNumber: "
        lineNumber != null -> "line $lineNumber: "
        else -> ""
    }
}

fun formatPosition(lineNumber: Int?, fitNumber: Int?, entryNumber: Int?): String =
    buildPrefix(lineNumber, fitNumber, entryNumber)
