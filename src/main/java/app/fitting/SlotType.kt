/*
 * Fitting locations: numbered module slots, fighter tubes, and the holds and bays that SlotMapping
 * maps names onto.
 */
package app.fitting

enum class SlotType {
    HIGH,
    MID,
    LOW,
    RIG,
    SUB,
    SVC,
    CARGO,
    BAY,
    AMMO,
    BOOSTER,
    COMMAND,
    CORPSE,
    DEPOT,
    EXPEDITION,
    FLEET,
    FRIGATE,
    FUEL,
    GAS,
    ICE,
    INFRASTRUCTURE,
    MAINTENANCE,
    MINERAL,
    MINING,
    MOON,
    PLANETARY,
    QUAFE,
    SUBSYSTEM,
    TUBE,
}
