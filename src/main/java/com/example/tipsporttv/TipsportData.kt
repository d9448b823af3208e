package com.example.tipsporttv

/**
 * A sport from the live overview's row; its id is its position there, as clickSport(id) takes it.
 */
data class TipsportSport(val id: String, val name: String)

/**
 * A live match with a stream; index is its position among the page's match wrappers, as
 * clickMatch(index) takes it.
 */
data class TipsportMatch(val name: String, val index: Int, val isVsetin: Boolean)
