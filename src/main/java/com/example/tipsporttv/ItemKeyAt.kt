/*
 * Maps a list index to the key computed from the item at that index.
 */
package com.example.tipsporttv

class ItemKeyAt(
  private val key: (item: Any?) -> Any,
  private val items: List<*>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
