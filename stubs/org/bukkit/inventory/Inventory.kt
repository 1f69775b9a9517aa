/*
 * Stand-ins for org.bukkit.inventory: item stacks (stacks of 64) and slot inventories that add,
 * remove and count similar items.
 */
package org.bukkit.inventory

import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.meta.ItemMeta

class ItemStack(var type: Material, var amount: Int = 1) {
    var itemMeta: ItemMeta? = ItemMeta()

    fun clone() = ItemStack(type, amount).also { it.itemMeta = itemMeta?.copy() }

    /** The same item, whatever the amount. */
    fun isSimilar(other: ItemStack?) = other != null && other.type == type && other.itemMeta == itemMeta

    override fun equals(other: Any?) = other is ItemStack && isSimilar(other) && other.amount == amount
    override fun hashCode() = type.hashCode() * 31 + amount
    override fun toString() = "${amount}x $type"
}

interface InventoryHolder {
    val inventory: Inventory
}

open class Inventory(size: Int, val holder: InventoryHolder?) {
    val contents = arrayOfNulls<ItemStack>(size)

    fun containsAtLeast(item: ItemStack, amount: Int) =
        contents.filter { item.isSimilar(it) }.sumOf { it!!.amount } >= amount

    /** Fills similar stacks and empty slots in slot order; what finds no room is returned by argument index. */
    fun addItem(vararg items: ItemStack): HashMap<Int, ItemStack> {
        val left = HashMap<Int, ItemStack>()
        items.forEachIndexed { i, item ->
            var n = item.amount
            for (slot in contents.indices) {
                val stack = contents[slot]
                val room = if (stack == null) MAX_STACK else if (stack.isSimilar(item)) MAX_STACK - stack.amount else 0
                val moved = minOf(n, room)
                if (moved == 0) continue
                if (stack == null) contents[slot] = item.clone().also { it.amount = moved } else stack.amount += moved
                n -= moved
            }
            if (n > 0) left[i] = item.clone().also { it.amount = n }
        }
        return left
    }

    /** Takes similar items from the slots; what could not be taken is returned by argument index. */
    fun removeItem(vararg items: ItemStack): HashMap<Int, ItemStack> {
        val left = HashMap<Int, ItemStack>()
        items.forEachIndexed { i, item ->
            var n = item.amount
            for (slot in contents.indices) {
                val stack = contents[slot]
                if (n == 0 || stack == null || !item.isSimilar(stack)) continue
                val taken = minOf(n, stack.amount)
                stack.amount -= taken
                n -= taken
                if (stack.amount == 0) contents[slot] = null
            }
            if (n > 0) left[i] = item.clone().also { it.amount = n }
        }
        return left
    }

    companion object {
        const val MAX_STACK = 64
    }
}

/** The main hand is the first slot. */
class PlayerInventory(holder: Player) : Inventory(36, holder) {
    var itemInMainHand: ItemStack
        get() = contents[0] ?: ItemStack(Material.AIR, 0)
        set(value) { contents[0] = value }
}
