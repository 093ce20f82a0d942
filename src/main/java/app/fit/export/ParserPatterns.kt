package app.fit.export

// A name directly followed by `#id`; the name must end in a non-space.
val suffixedIdPattern = Regex("(.*[^ ])#([0-9]+)", RegexOption.DOT_MATCHES_ALL)
/**
 * Unanchored, and used with matchAt at the cursor right after a closing quote.
 */
val idPattern = Regex("""#([0-9]+)""")

// A count prefix: decimal digits followed by `x`.
fun String.isCount(): Boolean =
    length > 1 && last() == 'x' && dropLast(1).all { it in '0'..'9' }

// Whether this text is a name followed by `#id`.
fun String.matchesSuffixedId(): Boolean = suffixedIdPattern.matches(this)
