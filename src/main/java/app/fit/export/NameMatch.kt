package app.fit.export

fun String.foldCase(): String {
    // All-ASCII text has no special cases, so plain lowercase() is enough and skips the
    // per-code-point pass.
    if (all { it.code < 0x80 }) return lowercase()
    val out = StringBuilder(length)
    // Goes by code point so a surrogate pair folds as one character.
    codePoints().forEach { out.appendCodePoint(foldCodePoint(it)) }
    return out.toString()
}

// Case folding by code point: upper-case, then lower-case, with a few exceptions.
private fun foldCodePoint(cp: Int): Int = when (cp) {
    0x0130, 0x0131 -> cp  // İ (dotted capital I) and ı (dotless small i) are left as they are
    0x1FD3 -> 0x0390  // ΐ folds together with U+0390
    0x1FE3 -> 0x03B0  // ΰ folds together with U+03B0
    0xFB05 -> 0xFB06  // ﬅ (long s-t ligature) folds together with ﬆ (U+FB06)
    // Cherokee: capital letters stay, small letters are upper-cased
    in 0x13A0..0x13F5 -> cp
    in 0x13F8..0x13FD, in 0xAB70..0xABBF -> Character.toUpperCase(cp)
    else -> {
        // simple uppercase, then default lowercase
        Character.toLowerCase(Character.toUpperCase(cp))
    }
}

// True when [text] starts with [prefix], ignoring case, and the prefix ends at the end of [text] or before a space.
fun startsWithWord(prefix: String, text: String): Boolean {
    val t = text.foldCase(); val p = prefix.foldCase()
    // Word boundary check: "heavy" matches "Heavy Drone" and "heavy", but not "Heavyweight".
    return t.startsWith(p) && (t.length == p.length || t[p.length] == ' ')
}

// Shortest run of leading words that no name in [others] starts with; the whole string when there is none.
fun String.shortestDistinctPrefix(others: List<String>): String {
    val words = split(' ')
    for (count in 1..words.size) {
        val candidate = words.subList(0, count).joinToString(" ")
        // Grows one word at a time: against ["Heavy Assault"], "Heavy Missile Launcher" gives
        // "Heavy Missile".
        if (others.none { startsWithWord(candidate, it) }) return candidate
    }
    return this
}

// Compares in code point order rather than UTF-16 unit order: surrogates sort above U+E000..U+FFFF.
fun String.compareNames(other: String): Int {
    val minLen = minOf(this.length, other.length)
    for (i in 0 until minLen) {
        val c1 = this[i]; val c2 = other[i]
        if (c1 != c2) {
            return when {
                // If only one char is at or above U+D800, raw order is already code point order.
                // Example: U+E000 maps to 0xD800 and U+D800 to 0xF800, so the surrogate sorts
                // higher.
                c1 >= '\uD800' && c2 >= '\uD800' -> foldChar(c1) - foldChar(c2)  // both surrogates or above
                else -> c1.code - c2.code
            }
        }
    }
    // Equal up to the shorter length: the shorter string sorts first.
    return this.length - other.length
}

private fun foldChar(c: Char): Int = when {
    c >= '\uE000' -> c.code - 0x800   // [0xE000..0xFFFF] → [0xD800..0xF7FF]
    else -> c.code + 0x2000   // surrogates [0xD800..0xDFFF] → [0xF800..0xFFFF]
}
