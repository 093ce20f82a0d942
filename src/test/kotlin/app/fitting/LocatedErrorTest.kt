/*
 * Passes FitCodec.encode fits that each break one rule and pins the exception class together with
 * its message. Messages locate the fault by 1-based fit and entry position. The first test covers
 * values the writer cannot write, and the second covers fits whose parts do not fit together.
 */
package app.fitting

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** Bad fits are refused with an error located by fit and entry. */
class LocatedErrorTest {
    private val c = Catalog()
    private val hull = c.hull.typeId

    /**
     * assertFailsWith accepts subclasses, so the three exception types share FitParseException as
     * a supertype. Adding the simple class name pins which subclass was thrown.
     */
    private fun error(vararg fits: EsfFit): String {
        val e = assertFailsWith<FitParseException> { FitCodec.encode(fits.toList(), c) }
        return "${e::class.simpleName}: ${e.message}"
    }

    /**
     * Wraps the entries in a single Marten fit, so every message starts with "fit 1, entry".
     */
    private fun entryError(vararg entries: Entry) = error(EsfFit(hull, entries = entries.toList()))

    @Test
    fun `the writer refuses values it cannot write`() {
        // An empty list has no fit to locate, so the message carries no prefix.
        assertEquals("FitValueException: a document holds at least one fit", error())
        assertEquals("FitReferenceException: fit 1: unknown hull type ID 5", error(EsfFit(5)))
        assertEquals("FitReferenceException: fit 1, entry 1: unknown charge type ID 998",
            entryError(Entry(c.launcher.typeId, charge = 998)))
        assertEquals("FitReferenceException: fit 1, entry 1: unknown mutaplasmid type ID 997",
            entryError(Entry(c.booster.typeId, mutaplasmid = 997)))
        assertEquals("FitReferenceException: fit 1, entry 1: unknown attribute ID 9",
            entryError(Entry(c.booster.typeId, overrides = mapOf(9 to 1.0))))
        assertEquals("FitStructureException: fit 1, entry 1: a count must be at least 1", entryError(Entry(c.ore.typeId, count = 0)))
        // Slots are 1-based, so 0 is refused.
        assertEquals("FitStructureException: fit 1, entry 1: a slot must be at least 1",
            entryError(Entry(c.plate.typeId, location = SlotType.LOW, slot = 0)))
        assertEquals("FitStructureException: fit 1, entry 1: a slot needs the rack it is in", entryError(Entry(c.plate.typeId, slot = 1)))
        assertEquals("FitStructureException: fit 1, entry 1: an item names a rack only to pin a slot",
            entryError(Entry(c.plate.typeId, location = SlotType.LOW)))
        assertEquals("FitStructureException: fit 1, entry 1: a charge count is set without a charge",
            entryError(Entry(c.launcher.typeId, chargeCount = 5)))
        assertEquals("FitValueException: fit 1: a fit name contains CR or LF", error(EsfFit(hull, "a\rb")))
        // A lone low surrogate has no UTF-8 encoding.
        assertEquals("FitValueException: fit 1, entry 1: a fit name is not valid UTF-8",
            entryError(Entry(hull, fitName = "a\uDC00")))
        // Only finite override values are accepted, so NaN is refused.
        assertEquals("FitStructureException: fit 1, entry 1: an override value is not finite",
            entryError(Entry(c.booster.typeId, overrides = mapOf(2 to Double.NaN))))
    }

    @Test
    fun `the reader refuses fits that do not hold together`() {
        // The first fit is valid, so the error is located at fit 2.
        assertEquals("FitStructureException: fit 2: 'Armor Plate' is not a ship, structure or container",
            error(EsfFit(hull), EsfFit(c.plate.typeId)))
        assertEquals("FitStructureException: fit 1: 'Cargo Crate' has no tactical modes", error(EsfFit(c.crate.typeId, mode = c.defense.typeId)))
        // The new mode type exists by ID but is not in the Marten's mode list, so no mode matches
        // it.
        assertEquals("FitReferenceException: fit 1: no tactical mode of 'Marten' matches 'Marten Sharp'",
            error(EsfFit(hull, mode = c.add(103, "Marten Sharp", SlotKind.MODE).typeId)))
        // The first pin is accepted, so the duplicate is reported at entry 2.
        assertEquals("FitStructureException: fit 1, entry 2: slot 1 is pinned twice",
            entryError(Entry(c.plate.typeId, location = SlotType.LOW, slot = 1), Entry(c.plate.typeId, location = SlotType.LOW, slot = 1)))
        assertEquals("FitStructureException: fit 1, entry 2: 'Focus Implant' is plugged in twice",
            entryError(Entry(c.implant.typeId), Entry(c.implant.typeId)))
        // Even a count of 1 is refused, so a plugged-in implant must leave count unset.
        assertEquals("FitStructureException: fit 1, entry 1: a plugged-in implant or booster takes no count",
            entryError(Entry(c.implant.typeId, count = 1)))
        assertEquals("FitStructureException: fit 1, entry 1: an implant or booster takes !off only",
            entryError(Entry(c.implant.typeId, state = ActivityState.ON)))
        assertEquals("FitStructureException: fit 1, entry 1: a stored item has no state", entryError(Entry(c.ore.typeId, state = ActivityState.ON)))
        assertEquals("FitStructureException: fit 1, entry 1: @bay is only for drones and fighters",
            entryError(Entry(c.ore.typeId, location = SlotType.BAY)))
        // The plate's kind is LOW, so pinning it in the high rack fails.
        assertEquals("FitStructureException: fit 1, entry 1: 'Armor Plate' does not go in the high rack",
            entryError(Entry(c.plate.typeId, location = SlotType.HIGH, slot = 1)))
        assertEquals("FitStructureException: fit 1, entry 1: a tactical mode is only written on the hull line", entryError(Entry(c.defense.typeId)))
        assertEquals("FitStructureException: fit 1, entry 1: 'Armor Plate' is not a charge",
            entryError(Entry(c.launcher.typeId, charge = c.plate.typeId)))
        assertEquals("FitStructureException: fit 1, entry 1: 'Armor Plate' cannot take a fit name", entryError(Entry(c.plate.typeId, fitName = "x")))
        // A fit with no hull has no racks, so an empty slot cannot be kept.
        assertEquals("FitStructureException: fit 1, entry 1: a fit without a ship has no slots to keep empty",
            error(EsfFit(entries = listOf(Entry(null, location = SlotType.HIGH)))))
        // A container takes only cargo, so the fuel location is refused.
        assertEquals("FitStructureException: fit 1, entry 1: a fit without a ship stores everything in cargo",
            error(EsfFit(c.crate.typeId, entries = listOf(Entry(c.ore.typeId, location = SlotType.FUEL)))))
        assertEquals("FitReferenceException: fit 1, entry 1: no mutaplasmid for 'Armor Plate' matches 'Gravid Booster Mutaplasmid'",
            entryError(Entry(c.plate.typeId, mutaplasmid = c.gravid.typeId)))
        // ID 3 ("Cpu") would be written as "cpu", which reads back as ID 2. The message lists the
        // IDs before and after.
        assertEquals("FitStructureException: fit 1, entry 1: attribute IDs [3] resolve to [2]",
            entryError(Entry(c.booster.typeId, overrides = mapOf(3 to 1.0))))
    }
}
