package com.example.tipsporttv

/**
 * Gives a null content type for every item, whatever its value.
 */
object DefaultContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
