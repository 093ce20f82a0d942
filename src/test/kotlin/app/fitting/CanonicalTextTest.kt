/*
 * Encodes Marten fits built from a Catalog and compares the exact canonical text FitCodec.encode
 * returns. The cases cover slot layout, merging of identical neighbours, group order, implied
 * values left out, quoting and type IDs, shortest mode and mutaplasmid prefixes, roll filling, and
 * references between fits. Most cases go through body, which drops the header block up to the
 * first blank line so only the item groups are compared.
 */
package app.fitting

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** The rules FitCodec.encode applies when it renders a fit canonically. */
class CanonicalTextTest {
    private val c = Catalog()
    private val launcher = c.launcher.typeId
    private val rocket = c.rocket.typeId

    /** The groups of one Marten fit, as text. */
    private fun body(vararg entries: Entry) =
        FitCodec.encode(listOf(EsfFit(c.hull.typeId, entries = entries.toList())), c).substringAfter("\n\n")

    @Test
    fun `racks are laid out by slot`() {
        // Unpinned launchers fill the free high slots in order around the one pinned to slot 2.
        // The text therefore runs slot 1, the pinned slot 2, then slots 3 and 4 merged as "2x".
        assertEquals(
            "Light Launcher\nLight Launcher :Nova Rocket\n2x Light Launcher\n",
            body(Entry(launcher, count = 3), Entry(launcher, charge = rocket, location = SlotType.HIGH, slot = 2)),
        )
        // Empty slots after the last item in a rack are not written, so the trailing three empties
        // vanish. A booster pinned to mid slot 3 needs "2x - @mid" before it.
        assertEquals(
            "2x - @high\nLight Launcher\n\n2x - @mid\nShield Booster\n",
            body(Entry(null, count = 2, location = SlotType.HIGH), Entry(launcher),
                Entry(null, count = 3, location = SlotType.HIGH), Entry(c.booster.typeId, location = SlotType.MID, slot = 3)),
        )
    }

    @Test
    fun `only identical neighbours merge, up to the count cap`() {
        // Only the two OFF launchers are identical and merge. Boosters with different mutaplasmids
        // stay apart, and override names are listed in sorted order.
        assertEquals(
            "Light Launcher :Nova Rocket\nLight Launcher\n2x Light Launcher !off\n\n" +
                "Shield Booster +Gravid {cpu 12, shieldBonus 55.5}\nShield Booster +Decayed\nShield Booster\n",
            body(Entry(launcher, charge = rocket), Entry(launcher), Entry(launcher, state = ActivityState.OFF),
                Entry(launcher, state = ActivityState.OFF), Entry(c.booster.typeId, mutaplasmid = c.gravid.typeId),
                Entry(c.booster.typeId, mutaplasmid = c.decayed.typeId), Entry(c.booster.typeId)),
        )
        // 4294967295 plus one is 2^32. Merging would pass the count cap, so encode throws instead
        // of splitting the line.
        val e = assertFailsWith<FitStructureException> {
            body(Entry(c.drone.typeId, count = 4294967295), Entry(c.drone.typeId))
        }
        assertEquals("lines collapse into a count of 4294967296, which is too large", e.message)
    }

    @Test
    fun `groups are sorted, drones before bay items, tubes before loose fighters, holds unmerged`() {
        val fighter = c.fighter.typeId
        // The entries are given out of order and come back sorted into groups. The two cargo
        // entries of 10 Veldspar stay as two lines rather than merging.
        assertEquals(
            "2x Hornet Drone\nHornet Drone @bay\n\n5x Dragonfly\nDragonfly\nDragonfly @bay\n\n" +
                "5x Nova Rocket\n10x Veldspar\n10x Veldspar\n\nVeldspar @fuel\n\nFocus Implant\n",
            body(Entry(c.implant.typeId), Entry(c.ore.typeId, location = SlotType.FUEL), Entry(c.ore.typeId, count = 10),
                Entry(c.ore.typeId, count = 10), Entry(rocket, count = 5), Entry(c.drone.typeId, location = SlotType.BAY),
                Entry(c.drone.typeId, count = 2), Entry(fighter, location = SlotType.BAY),
                Entry(fighter, count = 9, location = SlotType.TUBE, slot = 2), Entry(fighter, count = 5)),
        )
    }

    @Test
    fun `a charge count and a state show only when they differ from the implied one`() {
        // 30 equals the implied full load (3.0 / 0.1), so it is left out and that line merges with
        // the next. 20 differs and is written. The plate's ON is dropped but the launcher's ON is
        // kept, so the implied state depends on the type.
        assertEquals(
            "2x Light Launcher :Nova Rocket\nLight Launcher :20x Nova Rocket !on\n\nArmor Plate\nArmor Plate !off\n\n" +
                "Focus Implant !off\n",
            body(Entry(launcher, charge = rocket, chargeCount = 30), Entry(launcher, charge = rocket),
                Entry(launcher, charge = rocket, chargeCount = 20, state = ActivityState.ON),
                Entry(c.plate.typeId, state = ActivityState.ON), Entry(c.plate.typeId, state = ActivityState.OFF),
                Entry(c.implant.typeId, state = ActivityState.OFF)),
        )
    }

    @Test
    fun `names are quoted where they would read back otherwise, and carry an id where the name finds another type`() {
        // Each name would read back wrongly unquoted, whether as a count, an ID suffix, a dash, or
        // a charge.
        val odd = listOf("4x Name", "Name#12", "-Dash", "Odd :Name").mapIndexed { i, n -> c.add(500 + i, n, SlotKind.OTHER) }
        // A second type named Veldspar. The name lookup finds ID 309 first, so this one needs
        // "#600" to read back as itself.
        val twin = c.add(600, "Veldspar", SlotKind.OTHER)
        // The fit name holds quotes, which the text doubles inside its own quotes.
        val fit = EsfFit(c.crate.typeId, "Say \"hi\"", entries = (odd + twin).map { Entry(it.typeId) })
        // Entries are ordered by code point, so "-" (0x2D) comes before "4" and the letters.
        assertEquals(
            "%esf/1\nCargo Crate \"Say \"\"hi\"\"\"\n\n\"-Dash\"\n\"4x Name\"\n\"Name#12\"\n\"Odd :Name\"\nVeldspar#600\n",
            FitCodec.encode(listOf(fit), c),
        )
    }

    @Test
    fun `modes and mutaplasmids are written as their shortest distinct prefix`() {
        val kite = c.add(110, "Kite", SlotKind.HULL)
        val sharp = c.add(111, "Kite Sharp Mode", SlotKind.MODE)
        val sharpEye = c.add(112, "Kite Sharp Eye Mode", SlotKind.MODE)
        c.modes[kite.typeId] = listOf(sharp, sharpEye)
        // Prefixes are taken in whole words after the hull name. "Sharp" alone would fit both Kite
        // modes, so one needs "Sharp Mode" and the other "Sharp Eye".
        val fits = listOf(EsfFit(kite.typeId, mode = sharp.typeId), EsfFit(kite.typeId, mode = sharpEye.typeId),
            EsfFit(c.hull.typeId, mode = c.defense.typeId, entries = listOf(Entry(c.booster.typeId, mutaplasmid = c.decayed.typeId))))
        assertEquals(
            "%esf/1\nKite /Sharp Mode\n\n%esf/1\nKite /Sharp Eye\n\n%esf/1\nMarten /Defense\n\nShield Booster +Decayed\n",
            FitCodec.encode(fits, c),
        )
    }

    @Test
    fun `rolls fill only the attributes that are not overridden`() {
        // The override 10.5 replaces the rolled 12.0 for cpu. shieldBonus keeps its roll of 55.5.
        assertEquals(
            "Shield Booster +Gravid {cpu 10.5, shieldBonus 55.5}\n",
            body(Entry(c.booster.typeId, mutaplasmid = c.gravid.typeId, overrides = mapOf(2 to 10.5))),
        )
    }

    @Test
    fun `a fit names the fit it holds, matched without case, once, and never itself`() {
        fun encode(vararg fits: EsfFit) = FitCodec.encode(fits.toList(), c)
        val holder = EsfFit(c.crate.typeId, entries = listOf(Entry(c.hull.typeId, fitName = "A")))
        // "A" matches the fit named "a", and the holder's line writes the found fit's own name.
        assertEquals("%esf/1\nMarten \"a\"\n\n%esf/1\nCargo Crate\n\nMarten \"a\"\n", encode(EsfFit(c.hull.typeId, "a"), holder))
        val none = assertFailsWith<FitStructureException> { encode(EsfFit(c.hull.typeId, "B"), holder) }
        assertEquals("fit 2, entry 1: no fit matches Marten 'A'", none.message)
        val several = assertFailsWith<FitStructureException> {
            encode(holder, EsfFit(c.hull.typeId, "A"), EsfFit(c.hull.typeId, "a"))
        }
        // Two fits match "A" once case is ignored, so the reference is ambiguous.
        assertEquals("fit 1, entry 1: more than one fit matches Marten 'A'", several.message)
        val cycle = assertFailsWith<FitStructureException> {
            encode(EsfFit(c.hull.typeId, "Ship"), EsfFit(c.crate.typeId, "Box", entries = listOf(
                Entry(c.hull.typeId, fitName = "Ship"), Entry(c.crate.typeId, fitName = "Box"))))
        }
        // Box's second entry names Box itself. The first entry, naming Ship, is accepted.
        assertEquals("fit 2, entry 2: a fit cannot contain itself", cycle.message)
    }
}
