/* Stand-in for org.bukkit.entity.minecart.HopperMinecart: a moving hopper. */
package org.bukkit.entity.minecart

import org.bukkit.Location
import org.bukkit.entity.Entity
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

class HopperMinecart(location: Location) : Entity(location), InventoryHolder {
    override val inventory = Inventory(5, this)
}
