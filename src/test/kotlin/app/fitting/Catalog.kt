/*
 * Implements AttributeLookup over in-memory lists for the tests. Properties initialise in source
 * order, so types exists before the add calls register the catalogue entries, and init runs last
 * to link modes and mutaplasmids. Lookups scan linearly and return the first match. Tests may call
 * add later, and a type added later with a name already present is shadowed in name lookups.
 */
package app.fitting

/** The caller's part in the tests: a small type catalogue in memory, found by folded name as the library asks. */
class Catalog : AttributeLookup {
    val types = mutableListOf<TypeRecord>()
    /**
     * "Cpu" folds to the same name as "cpu". A name lookup therefore finds ID 2, and that clash is
     * what makes ID 3 unwritable in LocatedErrorTest.
     */
    val attributes = listOf(AttributeRecord(1, "shieldBonus"), AttributeRecord(2, "cpu"), AttributeRecord(3, "Cpu"))
    val modes = mutableMapOf<Int, List<TypeRecord>>()
    val mutaplasmids = mutableMapOf<Int, List<MutaplasmidRecord>>()

    /**
     * Appends to types as a side effect and returns the record, so each property below both
     * declares and registers a type.
     */
    fun add(id: Int, name: String, kind: SlotKind, active: Boolean = false, capacity: Double = 0.0,
            volume: Double = 0.0, squadron: Int? = null) =
        TypeRecord(id, name, kind, active, capacity, volume, squadron).also { types += it }

    /**
     * The argument must already be folded. Each stored name is folded here before the comparison.
     */
    override fun findAttribute(typeName: String) = types.find { FitCodec.encodeText(it.name) == typeName }
    override fun findAttribute(typeId: Int) = types.find { it.typeId == typeId }
    override fun findAttributeRecord(attributeName: String) = attributes.find { FitCodec.encodeText(it.name) == attributeName }
    override fun findAttributeRecord(attributeId: Int) = attributes.find { it.attributeId == attributeId }
    override fun getAttributesFor(typeId: Int) = modes[typeId].orEmpty()
    override fun getMutaplasmidsFor(typeId: Int) = mutaplasmids[typeId].orEmpty()

    val hull = add(100, "Marten", SlotKind.HULL)
    val defense = add(101, "Marten Defense Mode", SlotKind.MODE)
    val sharpshooter = add(102, "Marten Sharpshooter Mode", SlotKind.MODE)
    val crate = add(200, "Cargo Crate", SlotKind.CONTAINER)
    /**
     * With the rocket's volume of 0.1, this gives the implied load of 30 charges.
     */
    val launcher = add(300, "Light Launcher", SlotKind.HIGH, active = true, capacity = 3.0)
    val rocket = add(301, "Nova Rocket", SlotKind.CHARGE, volume = 0.1)
    val booster = add(302, "Shield Booster", SlotKind.MID, active = true)
    val plate = add(303, "Armor Plate", SlotKind.LOW)
    val drone = add(304, "Hornet Drone", SlotKind.DRONE, active = true)
    val gravid = add(305, "Gravid Booster Mutaplasmid", SlotKind.OTHER)
    val decayed = add(306, "Decayed Booster Mutaplasmid", SlotKind.OTHER)
    /**
     * Squadron size 9, the only type here that sets one.
     */
    val fighter = add(307, "Dragonfly", SlotKind.FIGHTER, active = true, squadron = 9)
    val implant = add(308, "Focus Implant", SlotKind.IMPLANT)
    val ore = add(309, "Veldspar", SlotKind.OTHER)

    init {
        modes[hull.typeId] = listOf(defense, sharpshooter)
        // Decayed has no rolls, so its line carries no braces unless there are overrides.
        mutaplasmids[booster.typeId] = listOf(
            MutaplasmidRecord(gravid, mapOf(1 to 55.5, 2 to 12.0)),
            MutaplasmidRecord(decayed, emptyMap()),
        )
    }
}
