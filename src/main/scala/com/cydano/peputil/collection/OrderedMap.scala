/*
 * An immutable, insertion-ordered map that wraps a java.util.LinkedHashMap filled by the
 * companion's list-based Builder. apply, empty, the varargs constructor and inherited collection
 * operations all build through that Builder. Adding, removing and seq throw
 * UnsupportedOperationException, so new maps come only from builders.
 */
package com.cydano.peputil.collection

import scala.collection.{Iterator, Map, MapLike, mutable}

final class OrderedMap[K, +V] private(
  underlyingMap: java.util.Map[K, V]
)
  extends MapLike[K, V, OrderedMap[K, V]]
    with Map[K, V] {

  override def empty: OrderedMap[K, V] = OrderedMap.empty

  /**
   * Option turns a Java null into None, so a key mapped to null reads as absent.
   */
  override def get(key: K): Option[V] = {
    Option(underlyingMap.get(key))
  }

  override def iterator: Iterator[(K, V)] = {
    new Iterator[(K, V)] {
      private val it = underlyingMap.entrySet().iterator()

      override def hasNext: Boolean = it.hasNext

      override def next(): (K, V) = {
        val next = it.next()
        next.getKey -> next.getValue
      }
    }
  }

  override def +[B1 >: V](kv: (K, B1)): scala.collection.Map[K, B1] = {
    throw new UnsupportedOperationException()
  }

  override def -(key: K): OrderedMap[K, V] = {
    throw new UnsupportedOperationException()
  }

  /**
   * Reuses the Builder's linked map, so a duplicate key keeps its first position but takes its
   * last value.
   */
  def this(items: (K, V)*) = this {
    val builder = OrderedMap.newBuilder[K, V]
    builder ++= items
    builder.buildLinkedHashMap()
  }

  override def seq: Map[K, V] = throw new UnsupportedOperationException()

  // The inherited filterNot removes entries with -, which throws; filter builds a new map.
  override def filterNot(p: ((K, V)) => Boolean): OrderedMap[K, V] = filter(!p(_))

  override protected[this] def newBuilder: mutable.Builder[(K, V), OrderedMap[K, V]] =
    OrderedMap.newBuilder
}

object OrderedMap {

  def empty[K, V]: OrderedMap[K, V] = OrderedMap[K, V]()

  def apply[K, V](items: (K, V)*): OrderedMap[K, V] = {
    val builder = newBuilder[K, V]
    builder ++= items
    builder.result()
  }

  def newBuilder[K, V]: Builder[K, V] = new Builder

  final class Builder[K, V] extends mutable.Builder[(K, V), OrderedMap[K, V]] {

    private[this] var list: List[(K, V)] = Nil

    def +=(item: (K, V)): Builder.this.type = {
      // Prepending is constant-time, so the list holds pairs newest first: adding a then b stores
      // b :: a :: Nil.
      list = item :: list
      this
    }

    def ++=(items: Seq[(K, V)]): Unit = items.foreach(this += _)

    def add(key: K, value: V): Builder[K, V] = {
      this += key -> value
      this
    }

    def buildLinkedHashMap(): java.util.LinkedHashMap[K, V] = {
      // Reversing restores the order in which pairs were added before they are copied in.
      val reversed = list.reverse
      val size = reversed.size
      val map = new java.util.LinkedHashMap[K, V](size)
      reversed.foreach { case (key, value) => map.put(key, value) }
      map
    }

    def result(): OrderedMap[K, V] = {
      new OrderedMap[K, V](buildLinkedHashMap())
    }

    /**
     * Resets only the pending list; maps already built hold their own LinkedHashMap.
     */
    override def clear(): Unit = list = Nil
  }

}
