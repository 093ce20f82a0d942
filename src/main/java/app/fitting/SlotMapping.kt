/*
 * Translates fitting location names into SlotType values and 1-based slot numbers. Numbered slot
 * names are generated into slotIndex from prefixes and counts, while hold and bay names come from
 * locationByName and carry no slot number.
 */
package app.fitting

object SlotMapping {
    /**
     * Each triple gives a name prefix, its slot type and how many numbered names to generate.
     */
    private val slotTriples: List<Triple<String, SlotType, Int>> = listOf(
        Triple("HiSlot", SlotType.HIGH, 8),
        Triple("MedSlot", SlotType.MID, 8),
        Triple("LoSlot", SlotType.LOW, 8),
        Triple("RigSlot", SlotType.RIG, 8),
        Triple("SubSystemSlot", SlotType.SUB, 8),
        Triple("ServiceSlot", SlotType.SVC, 8),
        Triple("FighterTube", SlotType.TUBE, 5),
    )

    private val slotIndex: Map<String, Pair<SlotType, Long>> = buildMap {
        for ((prefix, type, count) in slotTriples) {
            for (i in 0 until count) {
                // Index i becomes slot i + 1, so "HiSlot0" maps to HIGH slot 1 and "FighterTube4"
                // to TUBE slot 5.
                put("$prefix$i", Pair(type, (i + 1).toLong()))
            }
        }
    }

    private val locationByName: Map<String, SlotType> = mapOf(
        "Cargo" to SlotType.CARGO,
        "DroneBay" to SlotType.BAY,
        "FighterBay" to SlotType.BAY,
        "SpecializedAmmoHold" to SlotType.AMMO,
        "BoosterBay" to SlotType.BOOSTER,
        "SpecializedCommandCenterHold" to SlotType.COMMAND,
        "CorpseBay" to SlotType.CORPSE,
        "MobileDepotHold" to SlotType.DEPOT,
        "ExpeditionHold" to SlotType.EXPEDITION,
        "FleetHangar" to SlotType.FLEET,
        "FrigateEscapeBay" to SlotType.FRIGATE,
        "SpecializedFuelBay" to SlotType.FUEL,
        "SpecializedGasHold" to SlotType.GAS,
        "SpecializedIceHold" to SlotType.ICE,
        "InfrastructureHangar" to SlotType.INFRASTRUCTURE,
        "ShipHangar" to SlotType.MAINTENANCE,
        "SpecializedMineralHold" to SlotType.MINERAL,
        "SpecializedOreHold" to SlotType.MINING,
        "MoonMaterialBay" to SlotType.MOON,
        "SpecializedPlanetaryCommoditiesHold" to SlotType.PLANETARY,
        "QuafeBay" to SlotType.QUAFE,
        "SubSystemBay" to SlotType.SUBSYSTEM,
    )

    @JvmStatic
    fun findLocation(name: String): SlotType? = slotIndex[name]?.first ?: locationByName[name]

    @JvmStatic
    fun findSlotId(name: String): Long? = slotIndex[name]?.second
}
