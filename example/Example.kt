/*
 * The example: plays the server's part on the stand-in host in stubs/. It starts a server with one
 * world and the in-memory economy, loads BOBShop from its plugin.yml and enables it; a seller
 * makes a BUY market and a buyer trades with it once; then BOBShop is disabled.
 */
package example

import net.milkbowl.vault.economy.Economy
import net.milkbowl.vault.economy.MemoryEconomy
import org.bukkit.Material
import org.bukkit.Server
import org.bukkit.block.BlockFace
import org.bukkit.block.Chest
import org.bukkit.block.data.type.WallSign
import org.bukkit.event.block.Action
import org.bukkit.event.block.SignChangeEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.ServicePriority
import java.nio.file.Files

fun main() {
    val server = Server()
    val world = server.createWorld("world")
    world.getChunkAt(0, 0).load()
    val economy = MemoryEconomy("MemoryEconomy")
    server.servicesManager.register(Economy::class.java, economy, economy, ServicePriority.Normal)

    val plugin = server.loadPlugin(Files.createTempDirectory("bobshop-example").toFile())
    server.pluginManager.enablePlugin(plugin)
    server.tick(3)

    val seller = server.join("Seller")
    economy.depositPlayer(seller, 100.0)
    val chestBlock = world.getBlockAt(0, 64, 0).apply { type = Material.CHEST }
    val chest = (chestBlock.state as Chest).inventory
    chest.addItem(ItemStack(Material.DIAMOND, 10))
    seller.inventory.itemInMainHand = ItemStack(Material.DIAMOND, 2)
    val sign = world.getBlockAt(0, 64, 1).apply { type = Material.OAK_WALL_SIGN; blockData = WallSign(BlockFace.SOUTH) }
    server.pluginManager.callEvent(SignChangeEvent(sign, seller, arrayOf("[Market]", "BUY", "5", "Shiny gems")))

    val buyer = server.join("Buyer")
    economy.depositPlayer(buyer, 50.0)
    server.pluginManager.callEvent(PlayerInteractEvent(buyer, Action.RIGHT_CLICK_BLOCK, sign))

    server.logger.info("Seller balance: ${economy.getBalance(seller)}, buyer balance: ${economy.getBalance(buyer)}")
    server.logger.info("Buyer holds: ${buyer.inventory.contents.filterNotNull()}, chest holds: ${chest.contents.filterNotNull()}")
    server.tick(3)
    server.pluginManager.disablePlugin(plugin)
}
