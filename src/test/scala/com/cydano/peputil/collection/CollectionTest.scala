/*
 * Tests the collection types: array wrappers that share one backing array, an immutable tree keyed
 * by label paths, a linked stack, an insertion-ordered map, a fixed-size ring buffer and a trie
 * keyed by UUID. The throws helper runs a body and passes only when it raises the requested
 * exception type, so each edge case is a one-line check.
 */
package com.cydano.peputil.collection

import java.util.{EmptyStackException, UUID}

import org.junit.Assert._
import org.junit.Test

class CollectionTest {

  /**
   * The ClassTag supplies E's runtime class for the catch guard. The AssertionError from fail
   * escapes unless E matches it.
   */
  private def throws[E <: Throwable](body: => Any)(implicit tag: reflect.ClassTag[E]): Unit =
    try { body; fail(s"expected ${tag.runtimeClass}") } catch { case e: Throwable if tag.runtimeClass.isInstance(e) => }

  @Test def arraySeqSliceAndViewShareTheirArray(): Unit = {
    val array = Array(0, 1, 2, 3, 4, 5)
    val seq = new ArraySeq(array)
    // The slice covers indices 2 to 4, and the view runs from index 1 to the end.
    val slice = ArraySlice.wrap(array, 2, 5)
    val view = ArrayView.wrap(array, 1)
    assertEquals((6, 2, List(1, 2, 3, 4, 5)), (seq.length, slice(0), view.toList))
    slice(1) = 30
    assertEquals(List(2, 30, 4), slice.toList)
    // Writing through the slice changed the shared array, so slice index 1 is seq index 3.
    assertEquals(30, seq(3))
    assertEquals(List(4, 5), ArraySlice.wrap(array, 4).toList)
    // wrap(array, 3, 3) has no elements, so the third argument is an end index, and 6 + 0 = 6.
    assertEquals(6, ArraySlice.wrap(array).length + ArrayView.wrap(array, 3, 3).length)
    assertEquals(seq.toList, ArrayView.wrap(array).toList)
    // toArray and clone copy the slice's range. The view holds 1, 2, 30, 4 and 5, so dropping two
    // leaves 30, 4 and 5.
    assertEquals((List(2, 30, 4), List(2, 30, 4), List(30, 4, 5)), (slice.toArray.toList, slice.clone().toList, view.par.drop(2).toList))
    view.toArray(0) = 10
    // The view's toArray was a copy, so writing to it left the array unchanged.
    assertEquals(1, array(1))
    throws[UnsupportedOperationException](view(0) = 1)
    // An end before the start, an end past the length or a negative start is rejected when
    // wrapping.
    throws[IllegalArgumentException](ArraySlice.wrap(array, 3, 2))
    throws[IllegalArgumentException](ArrayView.wrap(array, 0, 7))
    throws[IllegalArgumentException](ArrayView.wrap(array, -1))
    // Reading past the end of an ArraySeq surfaces the array's own exception.
    throws[ArrayIndexOutOfBoundsException](seq(6))
  }

  @Test def multiwayLabeledTreeStoresValuesAlongPaths(): Unit = {
    // Adding to an existing path replaces its value, so 1 becomes 2, and Nil addresses the root.
    val tree = MultiwayLabeledTree.empty[String, Int] + (List("a", "b") -> 1) + (Nil -> 0) + (List("a", "b") -> 2)
    // An intermediate node such as "a" exists but holds no value.
    assertEquals((Some(2), None, Some(0)), (tree.get(List("a", "b")), tree.get(List("a")), tree.get(Nil)))
    assertEquals(None, tree.get(List("x", "b")))
    // contains is true for any existing node, whether or not it has a value.
    assertTrue(tree.contains(List("a")) && !tree.contains(List("a", "c")))
    assertEquals(Some(20), tree.map(_ * 10).get(List("a", "b")))
    // The root value comes first, then the children indented two spaces per level. A node without
    // a value prints nothing after its label.
    assertEquals("0\na: \n  b: 2", tree.render())
    // The path is walked as far as it goes and the values are listed from the deepest node back to
    // the root. For a, b, c that gives b's 2, a's None and the root's 0.
    assertEquals(List(Some(2), None, Some(0)), MultiwayLabeledTree.lookupAlong(List("a", "b", "c"), tree))
    assertEquals(List(None, Some(0)), MultiwayLabeledTree.lookupAlong(List("a", "x"), tree))
    // The fold counts nodes: the root, a and b make 3.
    assertEquals(3, MultiwayLabeledTree.fold[String, Int, Int]((_, children) => 1 + children.values.sum, tree))
    assertEquals(Some(tree.children("a")), MultiwayLabeledTree.lookupTree(List("a"), tree))
  }

  @Test def mutableLinkedListStackIsLastInFirstOut(): Unit = {
    val stack: Stack[Int] = new MutableLinkedListStack[Int]
    assertTrue(stack.isEmpty && stack.peekOption.isEmpty)
    throws[EmptyStackException](stack.peek)
    // On an empty stack peekOption gives None, while peek and pop throw.
    throws[EmptyStackException](stack.pop())
    stack.push(1)
    stack.push(2)
    assertEquals((2, Some(2)), (stack.peek, stack.peekOption))
    assertEquals(List(2, 1), List(stack.pop(), stack.pop()))
    assertTrue(stack.isEmpty)
  }

  @Test def orderedMapKeepsInsertionOrder(): Unit = {
    // A repeated key keeps its first position but takes the later value. The null value keeps its
    // key, yet get returns None for it.
    val map = OrderedMap("b" -> 1, "a" -> 2, "b" -> 3, "n" -> null.asInstanceOf[Integer].asInstanceOf[Any])
    assertEquals(List("b", "a", "n"), map.keys.toList)
    assertEquals((Some(3), Some(2), None, None), (map.get("b"), map.get("a"), map.get("n"), map.get("x")))
    assertEquals(List("z" -> 1, "y" -> 2), new OrderedMap("z" -> 1, "y" -> 2).toList)
    assertEquals(List("k" -> "v"), OrderedMap.newBuilder[String, String].add("k", "v").result().toList)
    assertTrue(OrderedMap.empty[String, Int].isEmpty)
    // Adding or removing keys is unsupported, but filterNot still returns the remaining entries in
    // order, the null value included.
    throws[UnsupportedOperationException](map + ("c" -> 1))
    throws[UnsupportedOperationException](map - "a")
    assertEquals(List("b" -> 3, "n" -> null), map.filterNot(_._1 == "a").toList)
  }

  @Test def ringBufferKeepsTheNewestElements(): Unit = {
    val ring = new RingBuffer[Int](3)
    assertTrue(ring.isEmpty)
    ring += 1 += 2
    assertEquals(List(2, 1), ring.toList)
    ring += 3 += 4
    // At capacity 3 the fourth add evicts the oldest element, 1, and iteration runs newest first.
    assertEquals((3, List(4, 3, 2)), (ring.size, ring.toList))
  }

  @Test def uuidTrieInsertsAndFindsValues(): Unit = {
    val trie = new UUIDTrie[String]
    // Hand-picked keys with edge values in both halves, followed by 500 random ones.
    val uuids = List(new UUID(0, 0), new UUID(-1L, -1L), new UUID(1L << 48, 5), new UUID(-(1L << 48), 5), new UUID(0, 0x8000L << 16 | 5)) ++
      List.fill(500)(UUID.randomUUID())
    uuids.foreach(u => trie.insert(u, u.toString))
    // size counts distinct keys.
    assertEquals(uuids.size.toLong, trie.size())
    uuids.foreach(u => assertEquals(u.toString, trie.get(u)))
    assertNull(trie.get(new UUID(2L << 48, 5)))
    // Keys that are not stored return null, even when they share leading bits with stored keys.
    assertNull(trie.get(new UUID(0, 1)))
    trie.insert(uuids.head, "again")
    // Reinserting an existing key replaces its value without growing the size.
    assertEquals(("again", uuids.size.toLong), (trie.get(uuids.head), trie.size()))
    trie.insert(uuids.head.getLeastSignificantBits, uuids.head.getMostSignificantBits, null)
    assertNull(trie.get(uuids.head))
    // Storing null through the raw overload removes the entry and lowers the size by one.
    assertEquals(uuids.size - 1L, trie.size())
    trie.insert(uuids.head, null)
    trie.insert(new UUID(7, 7), null)
    // Inserting null for an absent key, or again for the removed one, leaves the size unchanged.
    assertEquals(uuids.size - 1L, trie.size())
    trie.insert(uuids.head, "back")
    // Storing a value again restores the count.
    assertEquals(uuids.size.toLong, trie.size())
  }
}
