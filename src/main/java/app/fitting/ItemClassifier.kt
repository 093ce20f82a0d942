/*
 * Maps category, type and related type ids to a SlotKind, and tests attribute maps for flag
 * values. classify checks its cases top to bottom, so the first match decides.
 */
package app.fitting

object ItemClassifier {

    // Type ids that are always classified as containers.
    private val containerIds = setOf(12, 340, 448, 649)

    // Resolves modules (categories 7 and 66) to a slot by the first matching id.
    private val kindByTypeId = mapOf(
        12 to SlotKind.HIGH, 13 to SlotKind.MID, 11 to SlotKind.LOW,
        2663 to SlotKind.RIG, 6306 to SlotKind.SVC,
    )

    @JvmStatic
    fun classify(categoryId: Int, typeId: Int, typeIds: Collection<Int>): SlotKind = when {
        // Type-id checks come before the category checks, so they win whatever the category is.
        typeId == 1306 -> SlotKind.MODE
        typeId in containerIds -> SlotKind.CONTAINER
        typeId == 303 -> SlotKind.BOOSTER
        categoryId == 6 || categoryId == 65 -> SlotKind.HULL
        categoryId == 32 -> SlotKind.SUB
        categoryId == 87 -> SlotKind.FIGHTER
        // Only these categories look at typeIds, in iteration order: [11, 12] gives LOW because 11
        // comes first, and no match gives OTHER.
        categoryId == 7 || categoryId == 66 ->
            typeIds.firstNotNullOfOrNull { kindByTypeId[it] } ?: SlotKind.OTHER
        categoryId == 18 -> SlotKind.DRONE
        categoryId == 8 -> SlotKind.CHARGE
        categoryId == 20 -> SlotKind.IMPLANT
        else -> SlotKind.OTHER
    }

    @JvmStatic
    fun hasFlagEntry(flagByAttributeId: Map<Int, Int>): Boolean =
        flagByAttributeId.any { (attributeId, value) ->
            attributeId != 16 && (value == 1 || value == 2)
        }
}
