package app.fit.export

import app.fitting.ActivityState
import app.fitting.FitValueException

// Reads one line of fit text; [position] is the cursor into the line.
class Parser(val lineNumber: Int, private val line: String) {
    /**
     * Zero-based index into the line. It may equal the line length, which marks the end.
     */
    var position = 0

    /**
     * Returns Nothing, so callers can use it after an elvis operator or as the last branch of a
     * when.
     */
    fun fail(message: String): Nothing = throw FitValueException(message, lineNumber)

    /**
     * Null past the end of the line, and isTerminator treats null as a terminator.
     */
    fun peek(): Char? = line.getOrNull(position)

    fun readToken(): String {
        // Does not advance. The token runs to the next space or the line end, and is empty when
        // the cursor sits on a space or at the end.
        val end = line.indexOf(' ', position).let { if (it < 0) line.length else it }
        return line.substring(position, end)
    }

    // Skips spaces; reports whether at least one was skipped.
    fun skipSpaces(): Boolean {
        val start = position
        while (position < line.length && line[position] == ' ') position++
        return position > start
    }

    // Consumes separator whitespace. Returns false at the end of the line or when the rest
    // of the line is a trailing `//` comment (which it then skips wholly), fails when no
    // space precedes the next token.
    fun requireSpace(): Boolean {
        val spaced = skipSpaces()
        if (position >= line.length) return false
        // Checked only after skipping spaces, so "x //note" is accepted but "x//note" fails.
        if (line.startsWith("//", position)) {
            if (!spaced) fail("a comment needs a space before it")
            position = line.length
            return false
        }
        if (!spaced) fail("expected a space before '${readToken()}'")
        return true
    }

    // Consumes separator whitespace and requires the line to end there (or in a comment).
    fun requireEnd() {
        if (requireSpace()) fail("unexpected '${readToken()}'")
    }

    // A bare decimal number of at least 1 that fits in an unsigned 32-bit value.
    fun parseNumber(text: String, what: String): Long {
        // Leading zeros are stripped first, so "007" gives 7 and "000" fails as below 1. The
        // ten-digit cap keeps toLong from overflowing before the range test. For example,
        // "4294967296" passes the length check but fails the range check.
        val trimmed = text.trimStart('0')
        if (trimmed.isEmpty()) fail("$what must be at least 1")
        if (trimmed.length > 10 || trimmed.toLong() > 0xFFFF_FFFFL) fail("$what is too large")
        return trimmed.toLong()
    }

    // A type id: like a number, but zero is allowed.
    private fun parseId(text: String): Long {
        val trimmed = text.trimStart('0')
        // All zeros means id 0, which parseNumber would reject.
        val value = if (trimmed.isEmpty()) "0" else trimmed
        if (value.length > 10 || value.toLong() > 0xFFFF_FFFFL) fail("a type ID is too large")
        return value.toLong()
    }

    // Consumes a count prefix (`4x`) plus the mandatory separator; returns null without
    // consuming anything when the next token is not a count.
    fun readCount(): Long? {
        val token = readToken()
        if (!token.isCount()) return null
        // Advances only after isCount matches. "4x" then parses "4", and "0x" fails as below 1.
        position += token.length
        if (!requireSpace()) fail("a count must be followed by a type name")
        return parseNumber(token.dropLast(1), "a count")
    }

    // "" inside a quoted string is a literal quote.
    fun readQuoted(): String {
        val builder = StringBuilder()
        // The cursor is on the opening quote, so scanning starts one past it.
        var start = position + 1
        while (true) {
            val quote = line.indexOf('"', start)
            if (quote < 0) fail("unterminated quoted string")
            builder.append(line, start, quote)
            // A doubled quote stays inside the string. For example, the text a""b" yields a"b and
            // continues.
            if (line.startsWith("\"\"", quote)) {
                builder.append('"')
                start = quote + 2
            } else {
                position = quote + 1
                break
            }
        }
        if (builder.isEmpty()) fail("a quoted string cannot be empty")
        return builder.toString()
    }

    fun readWord(): String =
        readToken().also { position += it.length }

    // A name is a quoted string or a run of words separated by spaces; a terminator
    // character ends it.
    fun readName(): String {
        val first = peek()
        if (first == '"') return readQuoted()
        if (first.isTerminator()) fail("expected a type name")
        // Bare names may not start with - or %.
        if (first == '-' || first == '%')
            fail("a name starting with '$first' must be quoted")
        val words = mutableListOf(readWord())
        while (true) {
            // This is the cursor before the spaces are skipped. Restoring it leaves the separator
            // for the caller's requireSpace.
            val afterSpace = position
            if (!skipSpaces() || peek().isTerminator()) {
                position = afterSpace // leave separators for the caller
                break
            }
            words.add(readWord())
        }
        return words.joinToString(" ")
    }

    // A reference: a name plus an optional `#id`, written right after the closing quote of
    // a quoted name or at the end of a bare name.
    fun readReference(): LabeledId =
        if (peek() == '"') {
            val name = readQuoted()
            // matchAt matches only when `#` sits exactly at the cursor, so "Foo" #1 with a space
            // keeps no id.
            val suffix = idPattern.matchAt(line, position)
            if (suffix != null) {
                position = suffix.range.last + 1
                LabeledId(name, parseId(suffix.groupValues[1]))
            } else {
                LabeledId(name)
            }
        } else {
            val name = readName()
            // "Foo#12" splits into Foo and 12. "Foo #12" stays whole because the name must end in
            // a non-space before `#`.
            val suffixed = suffixedIdPattern.matchEntire(name)
            if (suffixed != null)
                LabeledId(suffixed.groupValues[1], parseId(suffixed.groupValues[2]))
            else
                LabeledId(name)
        }

    // A location after a one-character prefix: lowercase letters naming a group, optionally
    // followed by a slot number (racks only).
    fun readLocation(): Pair<ItemGroup, Long?> {
        // The cursor is on the one-character prefix, so the letters start one past it.
        var end = position + 1
        while (end < line.length && line[end] in 'a'..'z') end++
        if (end == position + 1) fail("unknown location '${readToken()}'")
        val name = line.substring(position + 1, end)
        val digitStart = end
        while (end < line.length && line[end] in '0'..'9') end++
        position = end
        val group = ItemGroup.fittingByLowerName[name]
        when {
            // Digits after the letters make a slot. Only module groups accept one, and the slot
            // must be at least 1.
            digitStart < end -> {
                if (group == null || !group.isModule) fail("unknown rack '$name'")
                return group to parseNumber(line.substring(digitStart, end), "a slot number")
            }
            group != null -> return group to null
            else -> fail("unknown location '$name'")
        }
    }

    // A `/state` suffix: the lowercase activity-state name after the slash.
    fun readState(): ActivityState {
        // The first entry in declaration order whose lowercase name prefixes the text wins.
        // Nothing checks that the word ends there.
        val item = ActivityState.entries.firstOrNull {
            line.startsWith(it.name.lowercase(), position + 1)
        } ?: fail("unknown state '${readToken()}'")
        position += 1 + item.name.length
        return item
    }

    // Property overrides: after `{`, pairs `<attribute> <value>` separated by commas; ends
    // after the closing brace.
    fun readOverrides(): List<Pair<String, String>> {
        // The caller must leave the cursor on '{'. An empty "{}" reaches the failure at the end.
        position++ // consume '{'
        skipSpaces()
        val overrides = mutableListOf<Pair<String, String>>()
        while (true) {
            val attribute = readAttribute() ?: break
            // An attribute not followed by a space falls through to the failure below.
            if (!skipSpaces()) break
            val value = readValue() ?: fail("malformed override; expected 'attribute value'")
            overrides.add(attribute to value)
            skipSpaces()
            when (peek()) {
                ',' -> { position++; skipSpaces() }
                '}' -> { position++; return overrides }
                else -> fail("malformed overrides; expected ',' or '}'")
            }
        }
        fail("malformed override; expected 'attribute value'")
    }

    // An attribute name: a letter followed by letters and digits.
    private fun readAttribute(): String? {
        val start = position
        if (peek()?.isNameChar() != true) return null
        // Digits are allowed only after the first letter, so "hp2" is valid and "2hp" is not.
        while (peek()?.isNameChar() == true || peek() in '0'..'9') position++
        return line.substring(start, position)
    }

    private fun readValue(): String? {
        val start = position
        // A value is an optional minus, then digits, then an optional fraction. For example,
        // "-2.5". The text "1." stops before the dot, and the caller then fails on it.
        if (peek() == '-') position++
        if (skipDigits() == 0) return null
        if (peek() == '.' && line.getOrNull(position + 1) in '0'..'9') {
            position++
            skipDigits()
        }
        return line.substring(start, position)
    }

    private fun skipDigits(): Int {
        val start = position
        while (peek() in '0'..'9') position++
        return position - start
    }

    /**
     * Null counts as a terminator, so bare names stop at the end of the line.
     */
    private fun Char?.isTerminator(): Boolean =
        this == null || this == ' ' || this in ":+{!@/\""

    private fun Char.isNameChar(): Boolean = this in 'a'..'z' || this in 'A'..'Z'
}
