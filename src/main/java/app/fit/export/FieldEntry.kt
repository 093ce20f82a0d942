package app.fit.export

/**
 * The entry number may be null; the fit number is stored exactly as given.
 */
class FieldEntry(val fitNumber: Int, val entryNumber: Int?)
