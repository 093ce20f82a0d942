/*
 * Feeds malformed documents to FitDecoder.parseDocument and pins the exact FitValueException
 * message for each one. Most messages carry the 1-based line where reading stopped. Header,
 * line-syntax and override rules are covered in turn. One positive case shows that overrides are
 * kept as raw text pairs.
 */
package app.fit.export

import app.fitting.FitValueException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** The decoder's line errors. */
class FitDecoderTest {
    /**
     * assertFailsWith fails the test when nothing is thrown or another type is thrown. The message
     * is returned so each case can compare it exactly.
     */
    private fun error(text: String) = assertFailsWith<FitValueException> { FitDecoder.parseDocument(text) }.message

    @Test
    fun `headers must open the document and carry version 1`() {
        assertEquals("line 1: a document starts with a header", error("\n%esf/1\nHull\n"))
        assertEquals("line 1: malformed header", error("%esf\nHull\n"))
        // Only the exact text "1" is accepted, so "01" is refused even though it has the same
        // numeric value.
        assertEquals("line 1: unsupported version esf/01", error("%esf/01\nHull\n"))
        assertEquals("line 1: a fit needs a hull line", error("%esf/1\n%esf/1\nHull\n"))
        // A header of another format is skipped along with its lines. That leaves zero fits, and
        // this error has no line to name.
        assertEquals("a document holds at least one fit", error("%other/1\nHull\n"))
    }

    @Test
    fun `lines are refused where they break the syntax`() {
        assertEquals("line 2: a CR must be followed by an LF", error("%esf/1\r\nHu\rll\n"))
        assertEquals("line 2: the hull line cannot have a count", error("%esf/1\n2x Hull\n"))
        assertEquals("line 2: a hull line of '-' takes only a fit name", error("%esf/1\n- /Mode\n"))
        assertEquals("line 3: unterminated quoted string", error("%esf/1\nHull\nCrate \"Inner\n"))
        assertEquals("line 3: a quoted string cannot be empty", error("%esf/1\nHull\nCrate \"\"\n"))
        assertEquals("line 3: a reference can only be stored", error("%esf/1\nHull\nCrate \"Inner\" @high1\n"))
        assertEquals("line 3: expected a space before ':A'", error("%esf/1\nHull\n\"Launcher\":A\n"))
        assertEquals("line 3: a comment needs a space before it", error("%esf/1\nHull\n\"Launcher\"// x\n"))
        assertEquals("line 3: a count must be at least 1", error("%esf/1\nHull\n0x Launcher\n"))
        // 4294967296 is 2^32, so counts must stay below it. CanonicalTextTest enforces the same
        // cap on merged counts.
        assertEquals("line 3: a count is too large", error("%esf/1\nHull\n4294967296x Launcher\n"))
        assertEquals("line 3: a name starting with '-' must be quoted", error("%esf/1\nHull\n-Launcher\n"))
        assertEquals("line 3: an empty slot must name its rack", error("%esf/1\nHull\n-\n"))
        // "@cargo" is a location rather than a rack, so an empty slot cannot use it.
        assertEquals("line 3: an empty slot must name a rack", error("%esf/1\nHull\n- @cargo\n"))
        assertEquals("line 3: an item names a rack only to pin a slot, which needs an index", error("%esf/1\nHull\nLauncher @high\n"))
        assertEquals("line 3: a count and a pinned slot are mutually exclusive", error("%esf/1\nHull\n2x Launcher @high1\n"))
        // A trailing digit makes the word a rack with an index. That is why "cargo1" is an unknown
        // rack while "hold" below is an unknown location.
        assertEquals("line 3: unknown rack 'cargo'", error("%esf/1\nHull\nLauncher @cargo1\n"))
        assertEquals("line 3: unknown location 'hold'", error("%esf/1\nHull\nLauncher @hold\n"))
        assertEquals("line 3: unknown state '!active'", error("%esf/1\nHull\nLauncher !active\n"))
    }

    @Test
    fun `overrides are attribute and value pairs`() {
        // Values stay as text, sign and decimals included, in the order written. Conversion
        // happens later.
        val item = FitDecoder.parseDocument("%esf/1\nHull\nPlate {hp2 -1.25,cpu 3}\n")[0].items[0] as StoredItem
        assertEquals(listOf("hp2" to "-1.25", "cpu" to "3"), item.attributes)
        assertEquals("line 3: malformed override; expected 'attribute value'", error("%esf/1\nHull\nPlate {}\n"))
        assertEquals("line 3: malformed override; expected 'attribute value'", error("%esf/1\nHull\nPlate {cpu}\n"))
        // Pairs must be separated by commas. A space alone ends the value and leaves "hp 2"
        // unexpected.
        assertEquals("line 3: malformed overrides; expected ',' or '}'", error("%esf/1\nHull\nPlate {cpu 1 hp 2}\n"))
    }
}
