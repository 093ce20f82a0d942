package app.fit.export

/**
 * The value may be null; the tag is stored exactly as given.
 */
class FieldEntry(val tag: Int, val value: Int?)
