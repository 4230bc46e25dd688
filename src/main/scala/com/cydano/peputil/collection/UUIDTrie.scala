/*
 * Maps 128-bit UUID keys to values in two stages. A fixed root array of 65536 buckets is indexed
 * by the low 16 bits of the least significant half, and seven levels of sorted child arrays below
 * it are keyed by the other 16-bit slices. insert holds the bucket's lock and, whenever a key is
 * new, swaps in a copied array one element larger, so get reads without locking. Each bucket
 * counts its non-null leaves, and size adds those counts.
 */
package com.cydano.peputil.collection

import java.util
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock

/** A time efficient but space inefficient Trie for UUIDs.
  *
  * This trie is tailor made for UUIDs, with exactly 8 layers which correspond 1:1 to the 8 16-bit parts of UUIDs.
  * The first layer is represented by a fixed size array with 65536 entries, each pointing to the
  * 2nd layer nodes, which if existing contain variable size arrays with up to 65536 entries pointing
  * to layer 3 nodes... and so on, until reaching layer 8 nodes, which finally hold the values.
  *
  * @tparam T The type of value stored in the Trie.
  */
final class UUIDTrie[T >: Null <: AnyRef] {

  import UUIDTrie._

  /**
   * Level numbers count up from the leaves: Level0 holds values, Level7 is a root bucket, and each
   * alias names the node type whose children sit one level lower.
   */
  private type Level0 = Leaf[T]
  private type Level1 = MiddleNode[Level0]
  private type Level2 = MiddleNode[Level1]
  private type Level3 = MiddleNode[Level2]
  private type Level4 = MiddleNode[Level3]
  private type Level5 = MiddleNode[Level4]
  private type Level6 = MiddleNode[Level5]
  private type Level7 = LockableNode[Level6]

  private type Level8 = RootNode[Level7]

  /**
   * All 65536 buckets are built up front, so insert and get can index the root directly and every
   * bucket has its lock before first use.
   */
  private[this] val root: Level8 = {
    val array = new Array[Level7](65536)
    var index = 0
    while (index < array.length) {
      array.update(index, new LockableNode[Level6](0, Array.empty))
      index += 1
    }
    new RootNode(array)
  }

  /**
   * Orders nodes by signed 16-bit key, so key 0x8000 (-32768) sorts before 0; the same ordering is
   * used by every search, which keeps the arrays consistently sorted.
   */
  private object KeyedNodeComparator extends util.Comparator[Object] {
    override def compare(o1: Object, o2: Object): Int = {
      java.lang.Short.compare(o1.asInstanceOf[KeyedNode].key, o2.asInstanceOf[KeyedNode].key)
    }
  }

  /**
   * Returns the child of level that has newValue's key, adding newValue if there is none. Callers
   * must hold the bucket lock, or two inserts could each copy the old array and one addition would
   * be lost.
   */
  private def update[Level](level: MutableNode[MiddleNode[Level]], newValue: MiddleNode[Level])(implicit classTag: scala.reflect.ClassTag[Level]): MiddleNode[Level] = {
    val index = util.Arrays.binarySearch(level.children.asInstanceOf[Array[Object]], newValue, KeyedNodeComparator)
    if (index < 0) {
      val children = new Array[MiddleNode[Level]](level.children.length + 1)
      // Probe nodes are built with null children, and this has to be set before the node becomes
      // reachable, because get reads the children of any node it finds.
      newValue.children = Array.empty
      // On a miss, binarySearch returns -(insertionPoint)-1. With keys [2, 5] and probe 3 it
      // returns -2, so the new node goes at index 1, giving [2, 3, 5].
      val insertionPoint = -(index + 1)
      children(insertionPoint) = newValue
      System.arraycopy(level.children, 0, children, 0, insertionPoint)
      System.arraycopy(level.children, insertionPoint, children, insertionPoint + 1, level.children.length - insertionPoint)
      level.children = children
      newValue
    } else {
      level.children(index)
    }
  }

  /**
   * Adds up each bucket's count without taking any lock, so a trie with nothing inserted returns
   * 0.
   */
  def size(): Long = {
    var actualSize = 0L
    var index = 0
    while (index < 65536) {
      actualSize += root.children(index).size
      index += 1
    }
    actualSize
  }

  def insert(uuid: UUID, value: T): Unit = {
    insert(uuid.getLeastSignificantBits, uuid.getMostSignificantBits, value)
  }

  /**
   * Each key is one 16-bit slice. The lowest slice of lsb picks the bucket and the highest slice
   * of msb is the leaf key, so an lsb ending in 0x0001 lands in bucket 1.
   */
  def insert(lsb: Long, msb: Long, value: T): Unit = {
    val key8 = lsb.toInt & 65535
    val key7 = (lsb >>> 16).toShort
    val key6 = (lsb >>> 32).toShort
    val key5 = (lsb >>> 48).toShort
    val key4 = msb.toShort
    val key3 = (msb >>> 16).toShort
    val key2 = (msb >>> 32).toShort
    val key1 = (msb >>> 48).toShort
    val level7 = root.children(key8)
    level7.lock.lock()
    try {
      val value7 = new Level6(key7, null)
      val level6 = update(level7, value7)
      val value6 = new Level5(key6, null)
      val level5 = update(level6, value6)
      val value5 = new Level4(key5, null)
      val level4 = update(level5, value5)
      val value4 = new Level3(key4, null)
      val level3 = update(level4, value4)
      val value3 = new Level2(key3, null)
      val level2 = update(level3, value3)
      val value2 = new Level1(key2, null)
      val level1 = update(level2, value2)
      // Leaves have no children, so the last level is handled inline. The bucket counts the leaves
      // that hold a value.
      val value1 = new Leaf[T](key1, null)
      val index1 = util.Arrays.binarySearch(level1.children.asInstanceOf[Array[Object]], value1, KeyedNodeComparator)
      val leaf = if (index1 < 0) {
        val children = new Array[Level0](level1.children.length + 1)
        val insertionPoint = -(index1 + 1)
        children(insertionPoint) = value1
        System.arraycopy(level1.children, 0, children, 0, insertionPoint)
        System.arraycopy(level1.children, insertionPoint, children, insertionPoint + 1, level1.children.length - insertionPoint)
        level1.children = children
        value1
      } else {
        level1.children(index1)
      }
      // The count changes only when a value goes from null to non-null or back. Overwriting a
      // value leaves it unchanged, and inserting null drops the entry from the count while the
      // leaf node stays.
      if (leaf.value == null && value != null) level7.size += 1
      else if (leaf.value != null && value == null) level7.size -= 1
      leaf.value = value
    } finally {
      level7.lock.unlock()
    }
  }

  def get(uuid: UUID): T = {
    get(uuid.getLeastSignificantBits, uuid.getMostSignificantBits)
  }

  /**
   * Walks the same slices as insert without locking. It returns null as soon as a level has no
   * node for its key; otherwise it returns the leaf's value, which can itself be null.
   */
  def get(lsb: Long, msb: Long): T = {
    val level7 = root.children(lsb.toInt & 65535)
    val value7 = new Level6((lsb >>> 16).toShort, null)
    val index7 = util.Arrays.binarySearch(level7.children.asInstanceOf[Array[Object]], value7, KeyedNodeComparator)
    if (index7 < 0) return null
    val level6 = level7.children(index7)
    val value6 = new Level5((lsb >>> 32).toShort, null)
    val index6 = util.Arrays.binarySearch(level6.children.asInstanceOf[Array[Object]], value6, KeyedNodeComparator)
    if (index6 < 0) return null
    val level5 = level6.children(index6)
    val value5 = new Level4((lsb >>> 48).toShort, null)
    val index5 = util.Arrays.binarySearch(level5.children.asInstanceOf[Array[Object]], value5, KeyedNodeComparator)
    if (index5 < 0) return null
    val level4 = level5.children(index5)
    val value4 = new Level3(msb.toShort, null)
    val index4 = util.Arrays.binarySearch(level4.children.asInstanceOf[Array[Object]], value4, KeyedNodeComparator)
    if (index4 < 0) return null
    val level3 = level4.children(index4)
    val value3 = new Level2((msb >>> 16).toShort, null)
    val index3 = util.Arrays.binarySearch(level3.children.asInstanceOf[Array[Object]], value3, KeyedNodeComparator)
    if (index3 < 0) return null
    val level2 = level3.children(index3)
    val value2 = new Level1((msb >>> 32).toShort, null)
    val index2 = util.Arrays.binarySearch(level2.children.asInstanceOf[Array[Object]], value2, KeyedNodeComparator)
    if (index2 < 0) return null
    val level1 = level2.children(index2)
    val value1 = new Leaf[T]((msb >>> 48).toShort, null)
    val index1 = util.Arrays.binarySearch(level1.children.asInstanceOf[Array[Object]], value1, KeyedNodeComparator)
    if (index1 < 0) return null
    level1.children(index1).value
  }

}

object UUIDTrie {

  private sealed class Node[T]
  // Volatile, so a lock-free get sees a new children array only with its nodes fully set up.
  private sealed abstract class MutableNode[T](@volatile var children: Array[T]) extends Node[T]

  private sealed trait KeyedNode {
    def key: Short
  }

  /**
   * One root bucket: lock serializes all inserts into it, and size is the number of its leaves
   * holding non-null values.
   */
  private class LockableNode[T](var size: Long, children: Array[T]) extends MutableNode[T](children) {
    val lock = new ReentrantLock
  }
  private class MiddleNode[T](val key: Short, children: Array[T]) extends MutableNode[T](children) with KeyedNode
  /**
   * value is volatile, so a lock-free get sees a value written under the lock.
   */
  private class Leaf[E](val key: Short, @volatile var value: E) extends Node[E] with KeyedNode
  private class RootNode[T](val children: Array[T]) extends Node[T]

}
