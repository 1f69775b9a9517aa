package com.renrinor.bobshop.market

import java.util.UUID
import org.bukkit.Location
import org.bukkit.inventory.ItemStack

/**
 * Bir market: sandık ve tabela konumu, eşya ve adedi (itemStack.amount), mod ve fiyat.
 * An admin market has no owner and trades without chest stock.
 */
data class Market(
    val owner: UUID?,
    val chestLocation: Location,
    val signLocation: Location,
    val itemStack: ItemStack,
    val mode: MarketMode,
    val price: Double,
    val description: String?,
    val admin: Boolean
)
