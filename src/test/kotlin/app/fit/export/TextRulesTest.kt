/*
 * Pins the text helpers format, divideToLong, foldCase, compareNames and needsQuoting to exact
 * results on their edge cases.
 */
package app.fit.export

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Decimal text and name comparison on their edge cases. */
class TextRulesTest {
    @Test
    fun `format writes the shortest plain decimal that reads back`() {
        // -0.0 writes as "0". 1e21 and 1e-7 are spelled out without an exponent. The last value
        // gives "…680" because that is the shortest form the double reads back as.
        assertEquals(
            listOf("0", "0", "0.1", "-2.5", "0.30000000000000004", "1000000000000000000000", "0.0000001", "123456789012345680"),
            listOf(0.0, -0.0, 0.1, -2.5, 0.1 + 0.2, 1e21, 1e-7, 123456789012345678.0).map(::format),
        )
    }

    @Test
    fun `divideToLong divides the short decimal forms, truncating and capping`() {
        // As doubles, 0.3 / 0.1 is 2.9999999999999996 and would truncate to 2, while the short
        // forms give 3. -7 / 2 truncates toward zero to -3, and an overflow caps at
        // Long.MAX_VALUE.
        assertEquals(listOf(3L, -3L, 29L, Long.MAX_VALUE),
            listOf(divideToLong(0.3, 0.1), divideToLong(-7.0, 2.0), divideToLong(2.99, 0.1), divideToLong(1e30, 1e-5)))
    }

    @Test
    fun `foldCase keeps its special code points`() {
        assertEquals("i\u0130\u0131", "I\u0130\u0131".foldCase())
        assertEquals("\u0390\u03B0\uFB06\u13A0\u13F5\u13A0", "\u1FD3\u1FE3\uFB05\u13A0\u13F5\uAB70".foldCase())
        // A surrogate pair folds as one code point, U+10400 to U+10428.
        assertEquals("\uD801\uDC28", "\uD801\uDC00".foldCase())
    }

    @Test
    fun `compareNames orders by code point`() {
        // In UTF-16 unit order the surrogate would sort first. Code-point order puts U+E000 before
        // U+1F600.
        assertTrue("\uE000".compareNames("\uD83D\uDE00") < 0)
        assertTrue("\uD83D\uDE00".compareNames("\uFFFF") > 0)
        // No case folding applies, so "B" sorts before "a".
        assertTrue("ab".compareNames("abc") < 0 && "b".compareNames("a") > 0 && "B".compareNames("a") < 0)
    }

    @Test
    fun `needsQuoting marks the names that would not read back`() {
        // A space before "#" or after a count marker is enough to avoid quoting.
        assertEquals(
            listOf(true, true, true, true, true, true, false, false),
            listOf("4x Name", "Name#12", "-Dash", "%Pct", "Two  Spaces", "A /Slash", "Name #12", "4xName").map(::needsQuoting),
        )
    }
}
