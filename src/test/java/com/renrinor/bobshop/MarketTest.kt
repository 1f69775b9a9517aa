package com.renrinor.bobshop

import com.renrinor.bobshop.market.MarketMode
import com.renrinor.bobshop.market.MarketOlusturma
import com.renrinor.bobshop.shopholo.ShopItemHolo
import java.io.File
import org.bukkit.Material
import org.bukkit.entity.ItemDisplay
import org.bukkit.entity.TextDisplay
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPistonExtendEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityExplodeEvent
import org.bukkit.event.inventory.InventoryMoveItemEvent
import org.bukkit.inventory.InventoryHolder
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Markets made, traded, guarded and removed through events on the stand-in server. */
class MarketTest {
    /**
     * A fresh directory per test, so markets.yml from one test never reaches another.
     */
    @TempDir lateinit var dir: File

    @Test
    fun `a wall sign on a chest makes a market from the held item, charges the fee and shows the price`() {
        val host = TestHost(dir)
        val owner = host.player("Owner", 100.0)
        // Lowercase "[market]" and "buy" are accepted, and the price 4.999 is rounded to 5.0
        // below.
        val sign = host.market(owner, "[market]", "buy", "4.999", "Shiny")

        val m = MarketOlusturma.markets.single()
        assertEquals(owner.uniqueId, m.owner)
        assertEquals(MarketMode.BUY, m.mode)
        assertEquals(5.0, m.price)
        assertEquals(2, m.itemStack.amount)
        assertEquals("$5.00", sign.getLine(2))
        // The owner started with 100 and paid the fee of 10.
        assertEquals(90.0, host.eco!!.getBalance(owner))
        assertTrue(File(dir, "BOBShop/markets.yml").readText().contains("DIAMOND"))
    }

    @Test
    fun `a price that is no number makes no market`() {
        val host = TestHost(dir)
        val owner = host.player("Owner", 100.0)
        host.market(owner, "[Market]", "BUY", "cheap")
        assertTrue(MarketOlusturma.markets.isEmpty())
        assertEquals("§cLine 3 must be a price.", owner.messages.last())
        // The price check comes before the fee in onSignChange, so the refused owner keeps all
        // 100.
        assertEquals(100.0, host.eco!!.getBalance(owner))
    }

    @Test
    fun `buying from a BUY market pays the owner online and offline and moves the items from the chest`() {
        val host = TestHost(dir)
        // The owner's 10 goes on the fee, so the owner starts trading at 0.
        val owner = host.player("Owner", 10.0)
        host.market(owner, "[Market]", "BUY", "5")
        host.chest().addItem(ItemStack(Material.DIAMOND, 3))
        val buyer = host.player("Buyer", 20.0)

        host.click(buyer)
        assertEquals(15.0, host.eco!!.getBalance(buyer))
        assertEquals(5.0, host.eco.getBalance(owner))
        assertEquals(2, host.diamonds(buyer.inventory))
        // Each trade moves the market's 2 diamonds: 3 in the chest become 1.
        assertEquals(1, host.diamonds(host.chest()))

        host.server.quit(owner)
        host.chest().addItem(ItemStack(Material.DIAMOND, 1))
        host.click(buyer)
        // With the owner offline, the second sale still pays: 5 + 5 = 10.
        assertEquals(10.0, host.eco.getBalance(owner))
        assertEquals(4, host.diamonds(buyer.inventory))

        host.click(buyer)
        // Only 1 diamond remains in the chest, below the 2 a trade needs, so nothing moves and no
        // money changes hands.
        assertEquals("§cThis market is out of stock.", buyer.messages.last())
        assertEquals(10.0, host.eco.getBalance(owner))
    }

    @Test
    fun `selling to a SELL market needs the owner online, who pays, and moves the items into the chest`() {
        val host = TestHost(dir)
        val owner = host.player("Owner", 20.0)
        host.market(owner, "[Market]", "SELL", "5")
        val seller = host.player("Seller")
        seller.inventory.addItem(ItemStack(Material.DIAMOND, 4))

        host.click(seller)
        // The owner's 20 minus the fee of 10 leaves 10. The owner pays 5 and the seller hands over
        // 2 of 4 diamonds.
        assertEquals(5.0, host.eco!!.getBalance(seller))
        assertEquals(5.0, host.eco.getBalance(owner))
        assertEquals(2, host.diamonds(host.chest()))

        host.server.quit(owner)
        host.click(seller)
        assertEquals("§cThe owner of this market is offline.", seller.messages.last())
        // The offline refusal happens before any item moves, so the seller keeps the remaining 2.
        assertEquals(2, host.diamonds(seller.inventory))
    }

    @Test
    fun `admin markets need bobshop admin and trade without owner or chest stock`() {
        val host = TestHost(dir)
        host.market(host.player("Nobody", 50.0), "[AdminMarket]", "BUY", "5")
        // Nobody lacks bobshop.admin, so the admin sign makes no market.
        assertTrue(MarketOlusturma.markets.isEmpty())

        val admin = host.player("Admin", 50.0, "bobshop.admin")
        host.market(admin, "[AdminMarket]", "BUY", "5")
        // The second admin market uses x = 4, so its chest and sign sit apart from the first.
        host.market(admin, "[AdminMarket]", "SELL", "3", x = 4)
        val p = host.player("Player", 10.0)

        host.click(p)
        assertEquals(5.0, host.eco!!.getBalance(p))
        // The admin BUY chest was never stocked, yet the player gets 2 diamonds for 5.
        assertEquals(2, host.diamonds(p.inventory))
        host.click(p, x = 4)
        assertEquals(8.0, host.eco.getBalance(p))
        assertEquals(0, host.diamonds(p.inventory))
        // Admin SELL pays 3 (5 + 3 = 8) and takes the diamonds, but adds none to its chest.
        assertEquals(0, host.diamonds(host.chest(4)))
    }

    @Test
    fun `the owner breaking the chest removes the market with a refund, a stranger is stopped`() {
        val host = TestHost(dir, "economy:\n  remove_refund: 3\n")
        val owner = host.player("Owner", 10.0)
        host.market(owner, "[Market]", "BUY", "5")

        val stranger = host.player("Stranger")
        // The stranger is neither owner nor admin, so the break is cancelled and the market stays.
        assertTrue(host.fire(BlockBreakEvent(host.chestBlock(), stranger)).isCancelled)
        assertEquals(1, MarketOlusturma.markets.size)

        assertFalse(host.fire(BlockBreakEvent(host.chestBlock(), owner)).isCancelled)
        // The hologram goes during the event itself, while the list still holds the market.
        assertTrue(host.holograms().isEmpty())
        // The owner's 10 went on the fee, and the refund of 3 comes back at once.
        assertEquals(3.0, host.eco!!.getBalance(owner))
        host.server.tick()
        // The removal from the list and the save run only on the next tick.
        assertTrue(MarketOlusturma.markets.isEmpty())
        assertFalse(File(dir, "BOBShop/markets.yml").readText().contains("DIAMOND"))
    }

    @Test
    fun `markets and their holograms come back after a restart`() {
        val host = TestHost(dir)
        host.market(host.player("Owner", 10.0), "[Market]", "SELL", "2", "Back")
        val before = MarketOlusturma.markets.single()
        // stop runs onDisable, which saves and then removes every display entity.
        host.stop()
        assertTrue(host.holograms().isEmpty())

        host.start()
        // Market is a data class, so the loaded copy must equal the saved one field by field.
        assertEquals(before, MarketOlusturma.markets.single())
        // Two displays: the item and one text line for "Back".
        assertEquals(2, host.holograms().size)
    }

    @Test
    fun `market signs survive breaking, pistons and explosions`() {
        val host = TestHost(dir)
        host.market(host.player("Owner", 10.0), "[Market]", "BUY", "5")
        val sign = host.sign()

        assertTrue(host.fire(BlockBreakEvent(sign, host.player("Griefer"))).isCancelled)
        assertTrue(host.fire(BlockPistonExtendEvent(host.world.getBlockAt(0, 64, 2), listOf(sign))).isCancelled)
        // The explosion removes only the sign from its block list and keeps the other block at
        // 5,64,5.
        val blast = host.fire(EntityExplodeEvent(mutableListOf(sign, host.world.getBlockAt(5, 64, 5))))
        assertEquals(listOf(host.world.getBlockAt(5, 64, 5)), blast.blockList())
    }

    @Test
    fun `hoppers can't move items into or out of a market chest or be placed beside it`() {
        val host = TestHost(dir)
        val owner = host.player("Owner", 10.0)
        host.market(owner, "[Market]", "BUY", "5")
        val hopper = host.world.getBlockAt(0, 63, 0).apply { type = Material.HOPPER }
        val hopperInventory = (hopper.state as InventoryHolder).inventory

        // The move out of the market chest into a hopper is cancelled.
        assertTrue(host.fire(InventoryMoveItemEvent(host.chest(), ItemStack(Material.DIAMOND), hopperInventory, false)).isCancelled)
        // The hopper here sits directly under the chest, at 0,63,0, so placing it is refused. The
        // one at 9,64,9 is far away and allowed.
        assertTrue(host.fire(BlockPlaceEvent(hopper, owner)).isCancelled)
        val far = host.world.getBlockAt(9, 64, 9).apply { type = Material.HOPPER }
        assertFalse(host.fire(BlockPlaceEvent(far, owner)).isCancelled)
    }

    @Test
    fun `the hologram shows the item above the chest and the description wrapped into lines`() {
        val host = TestHost(dir, "billboard: center\n")
        host.market(host.player("Owner", 10.0), "[Market]", "BUY", "5", "Fresh shiny diamonds")

        val item = host.holograms().filterIsInstance<ItemDisplay>().single()
        // The market trades 2 diamonds, yet the floating item shows 1.
        assertEquals(1, item.itemStack!!.amount)
        // The chest is at y 64, so the item floats 1.1 above it.
        assertEquals(65.1, item.location.y, 1e-9)
        assertEquals(listOf("Fresh shiny", "diamonds"), host.holograms().filterIsInstance<TextDisplay>().map { it.text })
        // The config's "billboard: center" reaches every display in upper case.
        assertTrue(host.holograms().all { (it as org.bukkit.entity.Display).billboard.name == "CENTER" })

        ShopItemHolo.updateDescription(host.chestBlock().location, "Cheap")
        assertEquals(listOf("Cheap"), host.holograms().filterIsInstance<TextDisplay>().map { it.text })
        // With descriptions turned off, the next update removes the text displays instead of
        // replacing them.
        host.plugin.config.set("holo-description.enabled", false)
        ShopItemHolo.updateDescription(host.chestBlock().location, "Dear")
        assertTrue(host.holograms().none { it is TextDisplay })
        ShopItemHolo.removeHologram(host.chestBlock().location)
        assertTrue(host.holograms().isEmpty())
    }

    @Test
    fun `unloading the chunk removes the hologram and loading it respawns it ticks later`() {
        val host = TestHost(dir)
        host.market(host.player("Owner", 10.0), "[Market]", "BUY", "5")
        val chunk = host.world.getChunkAt(0, 0)

        chunk.unload()
        assertTrue(host.holograms().isEmpty())
        chunk.load()
        host.server.tick()
        // One tick after loading, the hologram is still absent; it appears after the second tick.
        assertTrue(host.holograms().isEmpty())
        host.server.tick()
        assertEquals(1, host.holograms().size)
        ShopItemHolo.removeAll()
        assertTrue(host.holograms().isEmpty())
    }
}
