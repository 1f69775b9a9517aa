/*
 * Creates, trades with and removes markets in response to sign, click and block-break events. The
 * in-memory markets list is the shared state. Every change to it is mirrored in MarketChunkIndex
 * and followed by save. load must run first, because save writes only to the file load recorded. A
 * wall sign on a chest or barrel passes the checks in onSignChange and becomes a Market. A
 * right-click on its sign runs trade, which checks stock and settles money through EconomyBridge
 * before it moves items. Breaking the chest removes the market on the next tick.
 */
package com.renrinor.bobshop.market

import com.renrinor.bobshop.BOBShop
import com.renrinor.bobshop.Lang
import com.renrinor.bobshop.eco.EconomyBridge
import com.renrinor.bobshop.shopholo.ShopItemHolo
import java.io.File
import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.block.data.type.WallSign
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.SignChangeEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.inventory.InventoryHolder
import org.bukkit.plugin.java.JavaPlugin

/**
 * Sandık ya da varil üstündeki duvar tabelasıyla market oluşturur, alım-satımı ve kaldırmayı
 * yürütür. Marketler markets.yml içinde saklanır.
 */
object MarketOlusturma : Listener {

    /**
     * Lookups by sign or chest location are linear scans with Location equality, so a location
     * holds at most one market.
     */
    val markets: MutableList<Market> = mutableListOf()

    /**
     * Set by load, so a plugin disabled before loading never overwrites markets.yml.
     */
    private var file: File? = null

    fun load(plugin: JavaPlugin) {
        // The file is recorded before reading, so save works even when markets.yml does not exist
        // yet.
        val f = File(plugin.dataFolder, "markets.yml").also { file = it }
        val root = YamlConfiguration.loadConfiguration(f).getConfigurationSection("markets")
        // Cleared first because load runs again on each enable; without this, a restart would
        // duplicate every market.
        markets.clear()
        for (key in root?.getKeys(false).orEmpty()) {
            val s = root?.getConfigurationSection(key) ?: continue
            // A section missing its chest, sign or item is skipped through the continue inside the
            // arguments. A missing owner gives null, as for admin markets. A missing mode reads as
            // BUY.
            markets += Market(
                owner = s.getString("owner")?.let(UUID::fromString),
                chestLocation = s.getLocation("chest") ?: continue,
                signLocation = s.getLocation("sign") ?: continue,
                itemStack = s.getItemStack("item") ?: continue,
                mode = MarketMode.valueOf(s.getString("mode", "BUY") ?: "BUY"),
                price = s.getDouble("price"),
                description = s.getString("description"),
                admin = s.getBoolean("admin")
            )
        }
        // The index is rebuilt from the whole list rather than patched, so it matches what was
        // just loaded.
        MarketChunkIndex.rebuild(markets)
    }

    fun save() {
        val f = file ?: return
        val yml = YamlConfiguration()
        // Keys are list positions, rewritten from scratch on each save. A removed market therefore
        // leaves nothing behind; after the only market is removed, the file no longer mentions
        // DIAMOND.
        markets.forEachIndexed { i, m ->
            val path = "markets.$i"
            yml.set("$path.owner", m.owner?.toString())
            yml.set("$path.chest", m.chestLocation)
            yml.set("$path.sign", m.signLocation)
            yml.set("$path.item", m.itemStack)
            yml.set("$path.mode", m.mode.name)
            yml.set("$path.price", m.price)
            yml.set("$path.description", m.description)
            yml.set("$path.admin", m.admin)
        }
        yml.save(f)
    }

    /**
     * Satır 1 [Market] ya da [AdminMarket], satır 2 BUY/SELL, satır 3 fiyat, satır 4 açıklama.
     * The item and amount are a copy of what the player holds in the main hand.
     */
    @EventHandler(ignoreCancelled = true)
    fun onSignChange(e: SignChangeEvent) {
        // The header is trimmed and compared without case, so "[market]" and "[Market]" both make
        // a normal market.
        val header = e.getLine(0)?.trim().orEmpty()
        val admin = header.equals("[AdminMarket]", ignoreCase = true)
        if (!admin && !header.equals("[Market]", ignoreCase = true)) return
        // Only a wall sign counts, and its chest is the block behind it. A sign facing SOUTH at
        // z=1 points back to the block at z=0.
        val chest = (e.block.blockData as? WallSign)?.let { e.block.getRelative(it.facing.oppositeFace) } ?: return
        // Any other block behind the sign is ignored silently, with no message.
        if (chest.type != Material.CHEST && chest.type != Material.BARREL) return
        val p = e.player
        // The permission check comes before the item, mode and price checks, so a non-admin gets
        // only this message.
        if (admin && !p.hasPermission("bobshop.admin")) {
            p.sendMessage(Lang.get("market.no-permission", "&cOnly admins can create admin markets."))
            return
        }

        val held = p.inventory.itemInMainHand
        // The mode is matched by enum name without case, so "buy" gives BUY; a blank line gives
        // null.
        val mode = MarketMode.entries.firstOrNull { it.name.equals(e.getLine(1)?.trim(), ignoreCase = true) }
        val rawPrice = e.getLine(2)?.trim()?.toDoubleOrNull()?.takeUnless { it.isNaN() }
        // The fee is charged last, once every other check has passed.
        val refusal = when {
            held.type == Material.AIR -> Lang.get("market.empty-hand", "&cHold the item to trade in your main hand.")
            mode == null -> Lang.get("market.unknown-mode", "&cLine 2 must be BUY or SELL.")
            rawPrice == null -> Lang.get("market.bad-price", "&cLine 3 must be a price.")
            // A chest can hold one market; a second sign on the same chest is refused.
            markets.any { it.chestLocation == chest.location } -> Lang.get("market.exists", "&cThis chest already has a market.")
            !EconomyBridge.chargeCreationPrice(p) -> Lang.get("market.fee-unpaid", "&cYou cannot pay the market fee.")
            else -> null
        }
        if (refusal != null) {
            p.sendMessage(refusal)
            return
        }

        // rawPrice is non-null here because a null price already returned above. Clamping and
        // rounding turn 4.999 into 5.0 and 0.0 into 0.01.
        val price = EconomyBridge.clampAndRoundPrice(rawPrice!!)
        // A blank fourth line becomes null, so the hologram shows no description.
        val description = e.getLine(3)?.trim()?.ifEmpty { null }
        // The owner is null for admin markets. The held stack is cloned, so later changes to the
        // hand do not alter the market. Its amount (2 diamonds in the tests) is the quantity of
        // each trade.
        val market = Market(if (admin) null else p.uniqueId, chest.location, e.block.location, held.clone(), mode!!, price, description, admin)
        markets += market
        MarketChunkIndex.add(market)
        save()
        ShopItemHolo.spawnOrUpdateHologram(BOBShop.instance, market.chestLocation, market.itemStack, description)
        e.setLine(2, EconomyBridge.format(price))
        p.sendMessage(Lang.get("market.created", "&aMarket created."))
    }

    @EventHandler
    fun onInteract(e: PlayerInteractEvent) {
        // Only right-clicks on a block trade; left-clicks and air clicks pass through.
        if (e.action != Action.RIGHT_CLICK_BLOCK) return
        val signLocation = e.clickedBlock?.location ?: return
        // Markets are found by sign location, so clicking the chest itself opens it normally.
        val market = markets.firstOrNull { it.signLocation == signLocation } ?: return
        // The click trades instead of opening the sign.
        e.isCancelled = true
        trade(e.player, market)
    }

    /**
     * BUY: the items go from the chest to the player, who pays the owner. SELL: they go from the
     * player into the chest, and the owner, who must be online, pays. An admin market has no owner
     * and no chest stock.
     */
    private fun trade(p: Player, m: Market) {
        val item = m.itemStack
        val buying = m.mode == MarketMode.BUY
        // The chest inventory is null when the block is no longer an InventoryHolder. For BUY, the
        // stock check below then treats the market as out of stock.
        val chest = (m.chestLocation.block.state as? InventoryHolder)?.inventory
        val from = if (buying) chest else p.inventory
        val to = if (buying) p.inventory else chest
        // Null for admin markets and for owners who are offline.
        val owner = m.owner?.let { Bukkit.getPlayer(it) }

        // Every trade except an admin BUY needs the full item.amount at its source. For BUY the
        // source is the chest; for SELL it is the player, including at admin markets.
        if (!(m.admin && buying) && from?.containsAtLeast(item, item.amount) != true) {
            p.sendMessage(
                if (buying) Lang.get("market.out-of-stock", "&cThis market is out of stock.")
                else Lang.get("market.no-items", "&cYou don't have the items this market buys.")
            )
            return
        }
        // Only player-owned SELL markets need the owner online; BUY with an offline owner is paid
        // through settleBuyOffline.
        if (!m.admin && !buying && owner == null) {
            p.sendMessage(Lang.get("market.owner-offline", "&cThe owner of this market is offline."))
            return
        }
        // The admin branches come first, so owner!! is reached only for player-owned markets. The
        // else branch is a SELL whose online owner was confirmed above.
        val paid = when {
            m.admin && buying -> EconomyBridge.settleAdminBuy(p, m.price)
            m.admin -> EconomyBridge.settleAdminSell(p, m.price)
            buying && owner != null -> EconomyBridge.settleBuy(p, owner, m.price)
            buying -> EconomyBridge.settleBuyOffline(p, Bukkit.getOfflinePlayer(m.owner!!), m.price)
            else -> EconomyBridge.settleSell(owner!!, p, m.price)
        }
        // Money is settled before any item moves, so a failed payment leaves both inventories
        // untouched.
        if (!paid) {
            p.sendMessage(Lang.get("market.payment-failed", "&cThe payment failed."))
            return
        }
        // An admin BUY draws from no inventory, and an admin SELL takes from the player but puts
        // nothing in the chest. Clones are passed, so the stored market stack is never handed to
        // the inventory calls.
        if (!(m.admin && buying)) from?.removeItem(item.clone())
        if (!(m.admin && !buying)) to?.addItem(item.clone())
        val done = if (buying) Lang.get("market.bought", "&aBought for {price}.") else Lang.get("market.sold", "&aSold for {price}.")
        // The {price} placeholder is replaced with the formatted market price.
        p.sendMessage(done.replace("{price}", EconomyBridge.format(m.price)))
    }

    /**
     * Breaking a market's chest removes the market, for its owner or an admin; anyone else is
     * stopped. HologramCleanup finds the market at MONITOR, so it leaves the list on the next tick.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onChestBreak(e: BlockBreakEvent) {
        val location = e.block.location
        // Only the chest's location is matched; the sign's own protection is handled elsewhere.
        val market = markets.firstOrNull { it.chestLocation == location } ?: return
        val p = e.player
        // An admin market's owner is null and never equals a player's id, so only holders of
        // bobshop.admin can remove one.
        if (market.owner != p.uniqueId && !p.hasPermission("bobshop.admin")) {
            e.isCancelled = true
            p.sendMessage(Lang.get("market.not-owner", "&cThis market is not yours."))
            return
        }
        // The list, the index and the file change one tick later, so other listeners on this event
        // still find the market. MarketTest sees the list empty only after server.tick().
        Bukkit.getScheduler().runTask(BOBShop.instance) {
            markets.remove(market)
            MarketChunkIndex.remove(market)
            save()
        }
        // The refund is paid at once, before the deferred removal; with remove_refund 3, an owner
        // at 0 ends at 3.
        EconomyBridge.refundOnRemove(p)
        p.sendMessage(Lang.get("market.removed", "&eMarket removed."))
    }
}
