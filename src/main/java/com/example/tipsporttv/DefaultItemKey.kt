package com.example.tipsporttv

/**
 * Gives a null key for every item, whatever its value.
 */
object DefaultItemKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
