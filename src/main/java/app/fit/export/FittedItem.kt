/*
 * Fitted items each expose a category and an ItemGroup.
 */
package app.fit.export

/**
 * Sealed: implementations must share this module and package.
 */
sealed interface FittedItem {
    val category: Item
    val group: ItemGroup
}
