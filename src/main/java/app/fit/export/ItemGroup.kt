package app.fit.export

import app.fitting.SlotKind
import app.fitting.SlotType

/**
 * Order matters: isModule and isHold test by ordinal and range.
 */
enum class ItemGroup {
    SUB, HIGH, MID, LOW, RIG, SVC, DRONES, TUBE,
    CARGO, AMMO, BOOSTER, COMMAND, CORPSE, DEPOT, EXPEDITION, FLEET, FRIGATE, FUEL, GAS, ICE,
    INFRASTRUCTURE, MAINTENANCE, MINERAL, MINING, MOON, PLANETARY, QUAFE, SUBSYSTEM,
    IMPLANTS, BOOSTERS, BAY;

    val lowerName: String = name.lowercase()

    /**
     * Throws if no SlotType has the same name.
     */
    val slotType: SlotType get() = slotTypesByName.getValue(name)

    /**
     * SUB through SVC, plus TUBE.
     */
    val isModule: Boolean get() = ordinal <= SVC.ordinal || this == TUBE

    // Cargo through Subsystem, plus Bay
    val isHold: Boolean get() = this == BAY || this in CARGO..SUBSYSTEM

    val isImplantOrBooster: Boolean get() = this == IMPLANTS || this == BOOSTERS

    companion object {
        private val groupsByName = entries.associateBy { it.name }

        private val slotTypesByName = SlotType.entries.associateBy { it.name }

        // Module and hold groups by lower-case name
        val fittingByLowerName = entries
            .filter { it.isModule || it.isHold }
            .associateBy { it.lowerName }

        /**
         * Throws if no group has the same name as slotType.
         */
        fun fromSlotType(slotType: SlotType): ItemGroup = groupsByName.getValue(slotType.name)

        fun fromKind(kind: SlotKind): ItemGroup? = when (kind) {
            SlotKind.SUB -> SUB; SlotKind.HIGH -> HIGH; SlotKind.MID -> MID
            SlotKind.LOW -> LOW; SlotKind.RIG -> RIG;   SlotKind.SVC -> SVC
            SlotKind.DRONE -> DRONES; SlotKind.FIGHTER -> TUBE
            SlotKind.IMPLANT -> IMPLANTS; SlotKind.BOOSTER -> BOOSTERS
            else -> null  // no matching group
        }

        /**
         * A cargo-only fit keeps everything in CARGO, and kinds without a group fall back to CARGO too.
         */
        fun fromKindOrCargo(kind: SlotKind, cargoOnly: Boolean): ItemGroup =
            if (cargoOnly) CARGO else fromKind(kind) ?: CARGO
    }
}
