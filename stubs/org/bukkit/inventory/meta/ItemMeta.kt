/* Stand-in for org.bukkit.inventory.meta.ItemMeta: an item's display name and lore. */
package org.bukkit.inventory.meta

data class ItemMeta(private var displayName: String? = null, var lore: List<String>? = null) {
    fun getDisplayName() = displayName
    fun setDisplayName(name: String?) { displayName = name }
}
