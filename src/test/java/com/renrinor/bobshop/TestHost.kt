package com.renrinor.bobshop

import java.io.File
import net.milkbowl.vault.economy.Economy
import net.milkbowl.vault.economy.MemoryEconomy
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Server
import org.bukkit.block.BlockFace
import org.bukkit.block.data.type.WallSign
import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.block.Action
import org.bukkit.event.block.SignChangeEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.inventory.InventoryHolder
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType
import org.bukkit.plugin.ServicePriority

/**
 * Starts the stand-in server as the example does: one world with chunk 0,0 loaded, the economies
 * registered, BOBShop loaded from plugin.yml and enabled. A config, when given, is written first.
 */
class TestHost(val dir: File, config: String = "", vararg economies: MemoryEconomy = arrayOf(MemoryEconomy("MemoryEconomy"))) {
    val server = Server()
    val world = server.createWorld("world").also { it.getChunkAt(0, 0).load() }
    /**
     * The first economy receives the money from player; with no economies it is null, and player
     * then fails on eco!!.
     */
    val eco = economies.firstOrNull()
    lateinit var plugin: BOBShop

    init {
        for (e in economies) server.servicesManager.register(Economy::class.java, e, e, ServicePriority.Normal)
        // The config is written before start, so saveDefaultConfig finds a file and leaves these
        // lines in place.
        if (config.isNotEmpty()) File(dir, "BOBShop/config.yml").apply { parentFile.mkdirs(); writeText(config) }
        start()
    }

    fun start() {
        // Each start loads a new BOBShop instance from the same directory, so references to the
        // old plugin go stale after a restart.
        plugin = server.loadPlugin(dir) as BOBShop
        server.pluginManager.enablePlugin(plugin)
    }

    fun stop() = server.pluginManager.disablePlugin(plugin)

    fun player(name: String, money: Double = 0.0, vararg permissions: String) =
        server.join(name).also { eco!!.depositPlayer(it, money); it.permissions += permissions }

    /** Market x has its chest at x,64,0 and its wall sign on the south side. */
    fun chestBlock(x: Int = 0) = world.getBlockAt(x, 64, 0)
    fun chest(x: Int = 0) = (chestBlock(x).state as InventoryHolder).inventory
    fun sign(x: Int = 0) = world.getBlockAt(x, 64, 1)

    fun market(owner: Player, vararg lines: String, x: Int = 0): SignChangeEvent {
        chestBlock(x).type = Material.CHEST
        // The sign at z=1 faces SOUTH, so onSignChange looks behind it to the chest at z=0.
        sign(x).apply { type = Material.OAK_WALL_SIGN; blockData = WallSign(BlockFace.SOUTH) }
        // Every market made here trades 2 diamonds, since it copies the held stack.
        owner.inventory.itemInMainHand = ItemStack(Material.DIAMOND, 2)
        // Missing lines are padded with "", so the event always carries exactly four lines.
        return fire(SignChangeEvent(sign(x), owner, Array(4) { lines.getOrElse(it) { "" } }))
    }

    /**
     * The event is returned after dispatch, so tests can check isCancelled or a changed block
     * list.
     */
    fun <E : Event> fire(event: E) = event.also { server.pluginManager.callEvent(it) }

    fun click(p: Player, x: Int = 0) = fire(PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, sign(x)))

    fun diamonds(inventory: org.bukkit.inventory.Inventory) = inventory.contents.filterNotNull().sumOf { it.amount }

    /** The displays tagged with the key of the chest at 0,64,0. */
    fun holograms() = world.entities.filter {
        // Only displays tagged for the chest at x = 0 are matched, so holograms of markets at
        // other x values are not counted.
        it.persistentDataContainer.get(NamespacedKey(plugin, "market_key"), PersistentDataType.STRING) == "world:0:64:0"
    }
}
