/*
 * Exercises each public call once against a fresh Catalog and compares exact output. The calls are
 * FitCodec.encode with its errors, encodeBytes, toBase64, encodeText, FitDecoder.parseDocument,
 * ItemClassifier and SlotMapping.
 */
package app.fitting

import app.fit.export.FitDecoder
import app.fit.export.FixedItem
import app.fit.export.StoredItem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** One test for each job in JOBS.md, through its public call. */
class JobsTest {
    private val c = Catalog()

    @Test
    fun `encode writes fits as one esf document`() {
        // The two identical launcher entries become one "2x" line. Each group is separated by a
        // blank line.
        val ship = EsfFit(c.hull.typeId, "Rockets", c.sharpshooter.typeId, listOf(
            Entry(c.launcher.typeId, charge = c.rocket.typeId),
            Entry(c.launcher.typeId, charge = c.rocket.typeId),
            Entry(c.plate.typeId, count = 2),
            Entry(c.drone.typeId, count = 5),
            Entry(c.ore.typeId, count = 100),
        ))
        // "rockets" matches the fit named "Rockets" without case, and the output writes the stored
        // name.
        val crate = EsfFit(c.crate.typeId, entries = listOf(Entry(c.hull.typeId, fitName = "rockets")))
        assertEquals(
            "%esf/1\nMarten \"Rockets\" /Sharpshooter\n\n2x Light Launcher :Nova Rocket\n\n2x Armor Plate\n\n" +
                "5x Hornet Drone\n\n100x Veldspar\n\n%esf/1\nCargo Crate\n\nMarten \"Rockets\"\n",
            FitCodec.encode(listOf(ship, crate), c),
        )
    }

    @Test
    fun `encode refuses a bad fit with a located error`() {
        // Positions are 1-based. The first fit is valid, so the error names fit 2 and its second
        // entry.
        val fits = listOf(EsfFit(c.hull.typeId), EsfFit(c.hull.typeId, entries = listOf(Entry(c.plate.typeId), Entry(999))))
        val e = assertFailsWith<FitReferenceException> { FitCodec.encode(fits, c) }
        assertEquals("fit 2, entry 2: unknown item type ID 999", e.message)
        // encodeBytes runs the same checks as encode, so a plate as hull is refused before any
        // bytes are written.
        val s = assertFailsWith<FitStructureException> { FitCodec.encodeBytes(listOf(EsfFit(c.plate.typeId)), c) }
        assertEquals("fit 1: 'Armor Plate' is not a ship, structure or container", s.message)
    }

    @Test
    fun `encodeBytes writes the canonical fits as protobuf`() {
        val fits = listOf(EsfFit(c.hull.typeId, "A", entries = listOf(Entry(c.plate.typeId), Entry(c.plate.typeId))))
        // Bytes are compared as lowercase hex of the whole message.
        assertEquals("0a0e08011064" + "1a0141" + "2a0508af021002", FitCodec.encodeBytes(fits, c).toHexString())
    }

    @Test
    fun `toBase64 is url safe without padding`() {
        // Two bytes give three characters with no "=" padding. "-" and "_" stand where standard
        // base64 has "+" and "/".
        assertEquals("-_8", FitCodec.toBase64(byteArrayOf(0xFB.toByte(), 0xFF.toByte())))
    }

    @Test
    fun `encodeText folds case`() {
        // Final sigma folds to σ and ﬅ to ﬆ. İ and ß stay unchanged.
        assertEquals("σασ İ ﬆ straße", FitCodec.encodeText("ΣΑς İ ﬅ STRAßE"))
    }

    @Test
    fun `parseDocument reads headers and items`() {
        // The %other/2 header and its line are skipped. The last fit has only a "-" hull line.
        val fits = FitDecoder.parseDocument(
            "%esf/1\n\"4x Hull\"#7 \"My fit\" /Sharp\n// note\n2x Launcher :30x Rocket +Gravid {cpu 1.5, hp -2} !off\n" +
                "- @high3\nCrate \"Inner\" @cargo\n%other/2\nignored line\n%esf/1\n-\n",
        )
        assertEquals(2, fits.size)
        val h = fits[0]
        // The hull's quoted text is its label with the quotes removed. "#7" becomes the Long 7,
        // and the mode text lands in note.
        assertEquals(listOf("4x Hull", 7L, "My fit", "Sharp"), listOf(h.address!!.label, h.address!!.itemId, h.label, h.note))
        val item = h.items[0] as StoredItem
        // number is the 1-based source line, 4 here. The count is lowerBound, the charge count is
        // size, and overrides stay as raw string pairs.
        assertEquals(
            listOf(4, 2L, "Rocket", 30L, "Gravid", listOf("cpu" to "1.5", "hp" to "-2"), ActivityState.OFF),
            listOf(item.number, item.lowerBound, item.target!!.label, item.size, item.tag, item.attributes, item.state),
        )
        val empty = h.items[1] as FixedItem
        assertEquals(listOf(5, "HIGH", null, 3L), listOf(empty.number, empty.location.name, empty.lowerBound, empty.upperBound))
        val ref = h.items[2] as StoredItem
        assertEquals(listOf("Crate", "Inner", "CARGO"), listOf(ref.address.label, ref.comment, ref.rack!!.name))
        // A "-" hull line gives a fit with no address and no items.
        assertEquals(listOf(null, 0), listOf(fits[1].address, fits[1].items.size))
        // Parts must come in fixed order, so a charge after the state is refused.
        val bad = assertFailsWith<FitValueException> { FitDecoder.parseDocument("%esf/1\nHull\nLauncher !on :Rocket\n") }
        assertEquals("line 3: unexpected ':Rocket'", bad.message)
    }

    @Test
    fun `ItemClassifier classifies types and flags`() {
        // Each classify call is checked against the kind at the same position in the expected
        // list.
        assertEquals(
            listOf(SlotKind.MODE, SlotKind.CONTAINER, SlotKind.BOOSTER, SlotKind.HULL, SlotKind.MID, SlotKind.OTHER,
                SlotKind.DRONE, SlotKind.IMPLANT),
            listOf(
                ItemClassifier.classify(6, 1306, emptyList()), ItemClassifier.classify(6, 340, emptyList()),
                ItemClassifier.classify(20, 303, emptyList()), ItemClassifier.classify(65, 1, emptyList()),
                ItemClassifier.classify(7, 1, listOf(5, 13, 12)), ItemClassifier.classify(66, 1, listOf(5)),
                ItemClassifier.classify(18, 1, emptyList()), ItemClassifier.classify(20, 1, emptyList()),
            ),
        )
        assertTrue(ItemClassifier.hasFlagEntry(mapOf(16 to 1, 17 to 2)))
        assertFalse(ItemClassifier.hasFlagEntry(mapOf(16 to 1, 17 to 3)))
    }

    @Test
    fun `SlotMapping maps location names`() {
        assertEquals(
            listOf(SlotType.HIGH, SlotType.BAY, SlotType.TUBE, SlotType.MAINTENANCE, null, null),
            listOf("HiSlot0", "DroneBay", "FighterTube4", "ShipHangar", "FighterTube5", "hislot0").map(SlotMapping::findLocation),
        )
        // The slot ID is the name's trailing digit plus one. A name without a slot, such as
        // "Cargo", gives null.
        assertEquals(listOf(1L, 5L, 8L, null), listOf("HiSlot0", "FighterTube4", "ServiceSlot7", "Cargo").map(SlotMapping::findSlotId))
    }
}
