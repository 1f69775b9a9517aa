/* Stand-in for org.bukkit.event.inventory.InventoryMoveItemEvent: a hopper-style item move. */
package org.bukkit.event.inventory

import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack

/**
 * The item cannot be replaced here, unlike with Bukkit's setItem.
 */
class InventoryMoveItemEvent(
    val source: Inventory,
    val item: ItemStack,
    val destination: Inventory,
    didSourceInitiate: Boolean
) : Event(), Cancellable {
    override var isCancelled = false
    val initiator = if (didSourceInitiate) source else destination
}
