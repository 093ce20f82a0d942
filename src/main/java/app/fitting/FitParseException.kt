package app.fitting

/**
 * The message is the position prefix followed by reason, and it is fixed when the exception is
 * built.
 */
sealed class FitParseException(
    private val reason: String,
    val lineNumber: Int?,
    private val fitNumber: Int?,
    private val entryNumber: Int?,
) : Exception(formatPosition(lineNumber, fitNumber, entryNumber) + reason) {

    /**
     * Re-creates this exception with the same concrete class, located by fit and entry
     * instead of by line.
     */
    fun withFitNumber(fitNumber: Int, entryNumber: Int? = null): FitParseException {
        // Drops the line number so the message shows fit and entry. Because the class is sealed, a
        // new subclass must be added to this when.
        return when (this) {
            is FitValueException -> FitValueException(reason, null, fitNumber, entryNumber)
            is FitReferenceException -> FitReferenceException(reason, null, fitNumber, entryNumber)
            is FitStructureException -> FitStructureException(reason, null, fitNumber, entryNumber)
        }
    }
}
