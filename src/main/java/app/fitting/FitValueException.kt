/*
 * FitParseException subtype for value errors; every position argument defaults to null.
 */
package app.fitting

class FitValueException(
    reason: String,
    lineNumber: Int? = null,
    fitNumber: Int? = null,
    entryNumber: Int? = null,
) : FitParseException(reason, lineNumber, fitNumber, entryNumber)
