/*
 * Stand-ins for org.bukkit.entity: entities kept in their world with persistent data, the item and
 * text displays that holograms use, and players with permissions, messages and an inventory.
 */
package org.bukkit.entity

import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.OfflinePlayer
import org.bukkit.inventory.InventoryHolder
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.PlayerInventory
import org.bukkit.persistence.PersistentDataContainer
import org.bukkit.util.Transformation
import java.util.UUID

/**
 * Unlike Bukkit, whose getLocation returns a copy, location here is the entity's live object.
 */
open class Entity(var location: Location) {
    val uniqueId: UUID = UUID.randomUUID()
    val persistentDataContainer = PersistentDataContainer()
    var isPersistent = false
    var isInvulnerable = false
    var isGlowing = false

    fun remove() { location.world?.entities?.remove(this) }
}

open class Display(location: Location) : Entity(location) {
    enum class Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    var billboard = Billboard.FIXED
    var transformation: Transformation? = null
    var interpolationDelay = 0
    var interpolationDuration = 0
    var viewRange = 1f
}

class ItemDisplay(location: Location) : Display(location) {
    var itemStack: ItemStack? = null
}

class TextDisplay(location: Location) : Display(location) {
    enum class TextAlignment { CENTER, LEFT, RIGHT }

    var text: String? = null
    var alignment = TextAlignment.CENTER
}

class Player(uniqueId: UUID, override val name: String) : OfflinePlayer(uniqueId, name), InventoryHolder {
    override val inventory = PlayerInventory(this)
    val permissions = mutableSetOf<String>()
    val messages = mutableListOf<String>()

    /**
     * Only exact names in the set count; Bukkit also grants operators and permission defaults.
     */
    fun hasPermission(name: String) = name in permissions

    fun sendMessage(message: String) {
        messages += message
        Bukkit.server.logger.info("to $name: $message")
    }
}
