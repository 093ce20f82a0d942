/*
 * FitParseException subtype for reference errors; every position argument defaults to null.
 */
package app.fitting

class FitReferenceException(
    reason: String,
    lineNumber: Int? = null,
    fitNumber: Int? = null,
    entryNumber: Int? = null,
) : FitParseException(reason, lineNumber, fitNumber, entryNumber)
