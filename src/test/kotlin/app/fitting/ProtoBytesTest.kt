/*
 * Compares encodeBytes output, as hex, with expected strings built field by field for every fit
 * and entry field. It also checks how ProtoWriter encodes negative varints.
 */
package app.fitting

import app.fit.export.ProtoWriter
import kotlin.test.Test
import kotlin.test.assertEquals

/** The protobuf bytes of fits, field by field. */
class ProtoBytesTest {
    private val c = Catalog()

    @Test
    fun `every field of a fit and its entries`() {
        val ship = EsfFit(c.hull.typeId, "A", c.defense.typeId, listOf(
            Entry(c.launcher.typeId, charge = c.rocket.typeId, chargeCount = 20, state = ActivityState.HEAT),
            Entry(c.booster.typeId, mutaplasmid = c.decayed.typeId, overrides = mapOf(2 to 1.5, 1 to -2.0)),
            Entry(c.ore.typeId, count = 200, location = SlotType.FUEL),
        ))
        // The entry's fit name "a" matches the ship named "A", ignoring case.
        val crate = EsfFit(c.crate.typeId, entries = listOf(Entry(c.hull.typeId, fitName = "a")))
        // Each expected fit is concatenated from short chunks, one per field, so a failing field
        // can be found. The fits follow the order of the input list.
        val fit1 = "0a" + "3d" + "0801" + "1064" + "1a0141" + "2065" +
            "2a0a" + "08ac02" + "20ad02" + "2814" + "4803" +
            "2a1c" + "08ae02" + "30b202" + "3a020201" + "4210" + "000000000000f83f" + "00000000000000c0" +
            "2a08" + "08b502" + "10c801" + "5011"
        val fit2 = "0a" + "0c" + "0801" + "10c801" + "2a05" + "0864" + "1a0141"
        assertEquals(fit1 + fit2, FitCodec.encodeBytes(listOf(ship, crate), c).toHexString())
    }

    @Test
    fun `negative varints take ten bytes, alone and packed`() {
        val w = ProtoWriter()
        w.writeVarintField(1, -1)
        w.writePackedInts(2, listOf(-2))
        // A negative value is written as a 64-bit two's complement varint of ten bytes. A packed
        // field's length prefix counts all ten.
        assertEquals("08" + "ffffffffffffffffff01" + "120a" + "feffffffffffffffff01", w.toByteArray().toHexString())
    }
}
