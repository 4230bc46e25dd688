/*
 * Turns key-value pairs into a map from each key to the set of its values, using a helper that
 * transforms every map entry.
 */
package com.cydano.peputil

object CollectionUtil {

  /**
   * Duplicate pairs collapse, e.g. List((1,"a"),(1,"a"),(2,"b")) gives Map(1 -> Set("a"), 2 ->
   * Set("b")).
   */
  def groupTuples[A, B](xs: Traversable[(A, B)]): Map[A, Set[B]] =
    mapWithKey(xs.groupBy(_._1))(
      (_, elements) => {
        val set = Set.newBuilder[B]
        for ((_, value) <- elements) {
          set += value
        }
        set.result()
      }
    )

  /**
   * Keys pass through unchanged, so the result has exactly the input's keys.
   */
  def mapWithKey[Key, Value, Something](mapping: Map[Key, Value])(f: (Key, Value) => Something): Map[Key, Something] = {
    mapping.map {
      case (key, value) => key -> f(key, value)
    }
  }

}
