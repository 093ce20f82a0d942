// The caller's part: type data in memory, two fits, and the library's FitCodec.
import app.fitting.*

class MemoryLookup(private val types: List<TypeRecord>, private val attributes: List<AttributeRecord>) : AttributeLookup {
    // Tactical modes keyed by hull type ID and returned by getAttributesFor. The map is filled
    // after construction, and a hull with no entry gets an empty list through orEmpty.
    val modes = mutableMapOf<Int, List<TypeRecord>>()
    val mutaplasmids = mutableMapOf<Int, List<MutaplasmidRecord>>()
    // Compares the folded form of each stored name with the argument, so callers must pass a name
    // already folded by FitCodec.encodeText. The search is linear, and if two types fold to the
    // same name the first one wins.
    override fun findAttribute(typeName: String) = types.find { FitCodec.encodeText(it.name) == typeName }
    // Returns null for an unknown ID, which encode reports as an unknown type.
    override fun findAttribute(typeId: Int) = types.find { it.typeId == typeId }
    override fun findAttributeRecord(attributeName: String) =
        attributes.find { FitCodec.encodeText(it.name) == attributeName }
    override fun findAttributeRecord(attributeId: Int) = attributes.find { it.attributeId == attributeId }
    override fun getAttributesFor(typeId: Int) = modes[typeId].orEmpty()
    override fun getMutaplasmidsFor(typeId: Int) = mutaplasmids[typeId].orEmpty()
}

fun main() {
    // Local helper that fixes squadron to null and defaults active to false and both sizes to
    // zero.
    fun type(id: Int, name: String, kind: SlotKind, active: Boolean = false, capacity: Double = 0.0, volume: Double = 0.0) =
        TypeRecord(id, name, kind, active, capacity, volume, null)
    val hull = type(100, "Marten", SlotKind.HULL)
    val defense = type(101, "Marten Defense Mode", SlotKind.MODE)
    val sharpshooter = type(102, "Marten Sharpshooter Mode", SlotKind.MODE)
    val crate = type(200, "Cargo Crate", SlotKind.CONTAINER)
    // With the rocket's volume of 0.1, this capacity gives the implied full load of 30 rockets
    // (3.0 / 0.1) that the canonical text leaves out.
    val launcher = type(300, "Light Launcher", SlotKind.HIGH, active = true, capacity = 3.0)
    val rocket = type(301, "Nova Rocket", SlotKind.CHARGE, volume = 0.1)
    val booster = type(302, "Shield Booster", SlotKind.MID, active = true)
    val plate = type(303, "Armor Plate", SlotKind.LOW)
    val drone = type(304, "Hornet Drone", SlotKind.DRONE, active = true)
    val gravid = type(305, "Gravid Booster Mutaplasmid", SlotKind.OTHER)
    val lookup = MemoryLookup(
        listOf(hull, defense, sharpshooter, crate, launcher, rocket, booster, plate, drone, gravid),
        listOf(AttributeRecord(1, "shieldBonus"), AttributeRecord(2, "cpu")),
    )
    lookup.modes[hull.typeId] = listOf(defense, sharpshooter)
    // Rolls of the Gravid mutaplasmid, keyed by attribute ID. The booster entry below overrides ID
    // 2, so only ID 1 keeps its rolled 55.5.
    lookup.mutaplasmids[booster.typeId] = listOf(MutaplasmidRecord(gravid, mapOf(1 to 55.5, 2 to 12.0)))

    // The two launcher entries are identical neighbours and merge into one "2x" line. The 1000
    // rockets take no slot and are listed as a counted item.
    val ship = EsfFit(
        hull = hull.typeId, name = "Rocket Marten", mode = sharpshooter.typeId,
        entries = listOf(
            Entry(launcher.typeId, charge = rocket.typeId),
            Entry(launcher.typeId, charge = rocket.typeId),
            Entry(plate.typeId, count = 2),
            Entry(booster.typeId, mutaplasmid = gravid.typeId, overrides = mapOf(2 to 10.5)),
            Entry(drone.typeId, count = 5),
            Entry(rocket.typeId, count = 1000),
        ),
    )
    // The crate holds the ship by fit name. encode needs exactly one fit whose name matches,
    // ignoring case, and refuses a fit that contains itself.
    val container = EsfFit(hull = crate.typeId, entries = listOf(Entry(hull.typeId, fitName = "Rocket Marten")))
    val fits = listOf(ship, container)
    // Prints the text document, with one "%esf/1" header per fit. It throws if any fit is refused.
    println(FitCodec.encode(fits, lookup))
    // Prints the same fits as protobuf bytes in URL-safe base64 without padding.
    println(FitCodec.toBase64(FitCodec.encodeBytes(fits, lookup)))
}
