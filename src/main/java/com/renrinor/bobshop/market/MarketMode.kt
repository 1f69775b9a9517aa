/*
 * Declares the two market directions, buying and selling.
 */
package com.renrinor.bobshop.market

enum class MarketMode { BUY, SELL }
