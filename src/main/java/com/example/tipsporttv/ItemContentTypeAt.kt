/*
 * Maps a list index to the content type of the item at that index.
 */
package com.example.tipsporttv

class ItemContentTypeAt(
  private val contentType: (item: Any?) -> Any?,
  private val items: List<*>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
