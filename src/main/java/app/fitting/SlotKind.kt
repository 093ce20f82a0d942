/*
 * Kinds of fitted item, with a check for hull or container.
 */
package app.fitting

enum class SlotKind {
    HULL,
    CONTAINER,
    MODE,
    SUB,
    HIGH,
    MID,
    LOW,
    RIG,
    SVC,
    DRONE,
    FIGHTER,
    CHARGE,
    IMPLANT,
    BOOSTER,
    OTHER,
    ;

    val isHullOrContainer: Boolean
        get() = this == HULL || this == CONTAINER
}
