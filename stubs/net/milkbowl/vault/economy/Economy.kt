/*
 * Stand-ins for Vault's Economy API (net.milkbowl.vault.economy): the Economy members that BOBShop
 * calls, EconomyResponse, and MemoryEconomy, a small economy plug-in of our own that keeps balances
 * in memory and refuses a withdrawal it can't cover (the example and the tests register it).
 */
package net.milkbowl.vault.economy

import org.bukkit.OfflinePlayer
import org.bukkit.plugin.Plugin
import java.util.UUID

interface Economy {
    val name: String
    fun getBalance(player: OfflinePlayer): Double
    fun has(player: OfflinePlayer, amount: Double): Boolean
    fun withdrawPlayer(player: OfflinePlayer, amount: Double): EconomyResponse
    fun depositPlayer(player: OfflinePlayer, amount: Double): EconomyResponse
}

class EconomyResponse(val amount: Double, val balance: Double, val type: ResponseType, val errorMessage: String?) {
    enum class ResponseType { SUCCESS, FAILURE, NOT_IMPLEMENTED }

    fun transactionSuccess() = type == ResponseType.SUCCESS
}

open class MemoryEconomy(override val name: String) : Economy, Plugin {
    private val balances = HashMap<UUID, Double>()

    override fun getBalance(player: OfflinePlayer) = balances[player.uniqueId] ?: 0.0
    override fun has(player: OfflinePlayer, amount: Double) = getBalance(player) >= amount

    override fun withdrawPlayer(player: OfflinePlayer, amount: Double) =
        if (amount < 0 || !has(player, amount)) refuse(player, "Insufficient funds") else change(player, -amount)

    override fun depositPlayer(player: OfflinePlayer, amount: Double) =
        if (amount < 0) refuse(player, "Cannot deposit negative funds") else change(player, amount)

    private fun change(player: OfflinePlayer, delta: Double): EconomyResponse {
        balances[player.uniqueId] = getBalance(player) + delta
        return EconomyResponse(Math.abs(delta), getBalance(player), EconomyResponse.ResponseType.SUCCESS, null)
    }

    private fun refuse(player: OfflinePlayer, why: String) =
        EconomyResponse(0.0, getBalance(player), EconomyResponse.ResponseType.FAILURE, why)
}
