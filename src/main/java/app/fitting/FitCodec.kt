/*
 * Turns EsfFit lists into joined text or bytes. Each fit is rendered to an intermediate document,
 * parsed back into lines, resolved against the lookup, checked against the source fits and built
 * into blocks. Parse errors get their position moved from document lines to fit and entry numbers.
 */
package app.fitting

import app.fit.export.FitDecoder
import app.fit.export.FitEncoder
import app.fit.export.buildBlock
import app.fit.export.FitParser
import app.fit.export.encode
import app.fit.export.FittingText
import app.fit.export.joinBlocks
import app.fit.export.foldCase
import java.util.Base64

object FitCodec {
    @JvmStatic
    fun encode(fits: List<EsfFit>, lookup: AttributeLookup): String {
        val blocks = parseFits(fits, lookup)
        return joinBlocks(blocks)
    }

    @JvmStatic
    fun encodeBytes(fits: List<EsfFit>, lookup: AttributeLookup): ByteArray {
        val blocks = parseFits(fits, lookup)
        return encode(blocks.map { it.toFitting() })
    }

    @JvmStatic
    fun toBase64(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    @JvmStatic
    fun encodeText(text: String): String = text.foldCase()

    private fun parseFits(fits: List<EsfFit>, lookup: AttributeLookup): List<FittingText> {
        // The tags list holds one entry per document line, giving the fit and entry that produced
        // that line.
        val (text, tags) = FitEncoder.encodeDocument(fits, lookup)
        try {
            val lines = FitDecoder.parseDocument(text)
            val items = FitParser.resolveLines(lines, lookup)
            FitEncoder.validateReferences(items, fits)
            return items.map { buildBlock(it, lookup) }
        } catch (e: FitParseException) {
            // Errors with no line number are rethrown unchanged.
            val lineNum = e.lineNumber
            if (lineNum != null) {
                val tag = tags[lineNum - 1]
                throw e.withFitNumber(tag.fitNumber, tag.entryNumber)
            }
            throw e
        }
    }
}
