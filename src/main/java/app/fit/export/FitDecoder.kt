/*
 * Turns a text document into a list of fit headers, each holding its item lines, and throws
 * FitValueException with the line number on malformed input. parseDocument reads the lines once
 * and tracks three things: whether any header has been seen, the line of an esf header still
 * waiting for its hull line, and the fit that later lines join. The first content line after an
 * esf header goes to parseHull, and later lines go to parseItem. hasInvalidUtf8 is a separate
 * check for unpaired surrogates.
 */
package app.fit.export

import app.fitting.FitValueException

object FitDecoder {

    /** True if the string holds a surrogate without its pair. */
    fun hasInvalidUtf8(s: String): Boolean =
        s.indices.any { i -> isLoneSurrogateAt(s, i) }

    private fun isLoneSurrogateAt(s: String, i: Int): Boolean = when {
        s[i].isHighSurrogate() -> i + 1 >= s.length || !s[i + 1].isLowSurrogate()
        // A low surrogate is lone when it is the first char or the char before it is not a high
        // surrogate, so neither half of a valid pair is flagged.
        s[i].isLowSurrogate() -> i - 1 < 0 || !s[i - 1].isHighSurrogate()
        else -> false
    }

    /**
     * Spaces are allowed around the header, and the version is captured as a string, so "%esf/01"
     * fails the comparison with "1" below.
     */
    private val headerPattern = Regex(""" *%([a-z][a-z0-9-]*)/([0-9]+) *""")

    /** Parses a document into its fits. Each `%esf/1` header opens
     *  a fit whose next content line is its hull line; lines under
     *  any other header are skipped. */
    fun parseDocument(text: String): List<Header> {
        val parts = text.split('\n')
        // A trailing newline leaves an empty last part, and dropping it avoids counting an extra
        // line. Empty text yields no lines and ends at the no-fit error.
        val lines = if (parts.last().isEmpty()) parts.dropLast(1) else parts
        val fits = mutableListOf<Header>()
        var current: Header? = null; var pending: Int? = null; var started = false
        for ((index, rawWithCr) in lines.withIndex()) {
            val ln = index + 1
            val raw = rawWithCr.removeSuffix("\r")
            // Only a CR right before the LF is tolerated; a CR anywhere else in the line is
            // rejected.
            if ('\r' in raw) throw FitValueException("a CR must be followed by an LF", ln)
            val line = raw.trimStart(' ')
            if (line.startsWith('%')) {
                headerPattern.matchEntire(raw) ?: throw FitValueException("malformed header", ln)
                // A new header while an esf header still lacks its hull line fails, and the error
                // points at the earlier header's line.
                pending?.let { throw FitValueException("a fit needs a hull line", it) }
                // Clearing current means items under a non-esf header are dropped at the safe call
                // below.
                started = true; current = null
                val (kind, number) = headerPattern.matchEntire(raw)!!.destructured
                if (kind == "esf") {
                    if (number != "1") {
                        throw FitValueException("unsupported version esf/$number", ln)
                    }
                    // The header's line number is kept and later passed to parseHull as the hull
                    // number.
                    pending = ln
                }
                continue
            }
            // This check runs before the blank and comment check, so even an empty line or comment
            // before the first header is an error.
            if (!started) throw FitValueException("a document starts with a header", ln)
            if (line.isEmpty() || line.startsWith("//")) continue
            val f = Parser(ln, raw)
            val hull = pending
            if (hull != null) {
                val header = parseHull(hull, f); fits.add(header)
                current = header; pending = null
                continue
            }
            current?.items?.add(parseItem(f))
        }
        // The last header still waits for its hull line.
        pending?.let { throw FitValueException("a fit needs a hull line", it) }
        if (fits.isEmpty()) throw FitValueException("a document holds at least one fit")
        return fits
    }

    private fun parseHull(hullNumber: Int, f: Parser): Header {
        val header = Header(hullNumber, f.lineNumber)
        f.skipSpaces()
        if (f.readToken() == "-") {
            f.position++; if (f.requireSpace()) {
                if (f.peek() != '"') f.fail("a hull line of '-' takes only a fit name")
                header.label = f.readQuoted()
            }
            f.requireEnd(); return header
        }
        if (f.readToken().isCount()) f.fail("the hull line cannot have a count")
        header.address = f.readReference()
        var more = f.requireSpace(); if (more && f.peek() == '"') {
            header.label = f.readQuoted(); more = f.requireSpace()
        }
        if (more) {
            if (f.peek() != '/') f.fail("unexpected '${f.readToken()}' on the hull line")
            f.position++; header.note = f.readName()
        }
        f.requireEnd(); return header
    }

    private fun parseItem(f: Parser): Item {
        f.skipSpaces()
        val count = f.readCount()
        if (f.readToken() == "-") {
            f.position++
            if (f.requireSpace() && f.peek() == '@') {
                val (rack, slot) = f.readLocation()
                if (!rack.isModule) f.fail("an empty slot must name a rack")
                if (slot != null && count != null) {
                    f.fail("a count and a pinned slot are mutually exclusive")
                }
                f.requireEnd()
                return FixedItem(f.lineNumber, rack, count, slot)
            }
            f.fail("an empty slot must name its rack")
        }
        val item = StoredItem(f.lineNumber, f.readReference(), count)
        var more = f.requireSpace()
        if (more && f.peek() == '"') {
            // A quoted name makes the line a reference, which
            // takes at most a location without a slot after it.
            item.comment = f.readQuoted()
            if (f.requireSpace()) {
                if (f.peek() != '@') f.fail("a reference takes only a count and a location")
                val (rack, slot) = f.readLocation()
                if (slot != null || !rack.isHold) f.fail("a reference can only be stored")
                item.rack = rack; f.requireEnd()
            }
            return item
        }
        // Stage records the last tail read, and each branch needs a lower stage, so tails must
        // come in the order : + { ! @. For example, "+x :y" fails because '+' sets stage to 2 and
        // ':' needs stage 0.
        var stage = 0
        while (more) {
            val c = f.peek()
            when {
                // Each kind of tail is read at most once, in this order.
                c == ':' && stage < 1 -> {
                    f.position++; item.size = f.readCount(); item.target = f.readReference(); stage = 1
                }

                c == '+' && stage < 2 -> {
                    f.position++; item.tag = f.readName(); stage = 2
                }

                c == '{' && stage < 3 -> {
                    item.attributes = f.readOverrides(); stage = 3
                }

                c == '!' && stage < 4 -> {
                    item.state = f.readState(); stage = 4
                }

                c == '@' && stage < 5 -> {
                    val (rack, slot) = f.readLocation()
                    // Without a slot index, only a hold may be named.
                    if (slot == null && !rack.isHold) {
                        f.fail("an item names a rack only to pin a slot, which needs an index")
                    }
                    // A pinned slot takes no count, except in a tube.
                    if (slot != null && count != null && rack != ItemGroup.TUBE) {
                        f.fail("a count and a pinned slot are mutually exclusive")
                    }
                    item.rack = rack; item.upperBound = slot; stage = 5
                }

                else -> f.fail("unexpected '${f.readToken()}'")
            }
            more = f.requireSpace()
        }
        return item
    }
}
