/*
 * An immutable trie keyed by lists of labels, where each node holds an optional value and a map
 * from label to child subtree. Insertion rebuilds only the nodes along the path, copying each with
 * its updated child. Lookups walk the path label by label and stop at the first missing label.
 * fold reduces children before their parent, and map is built on it.
 */
package com.cydano.peputil.collection

import scala.annotation.tailrec
import scala.collection.mutable

final case class MultiwayLabeledTree[K, V](value: Option[V], children: Map[K, MultiwayLabeledTree[K, V]]) {

  def map[W](f: V => W): MultiwayLabeledTree[K, W] =
    MultiwayLabeledTree.map(f, this)

  def get(key: List[K]): Option[V] =
    MultiwayLabeledTree.lookup(key, this)

  def +(keyValue: (List[K], V)): MultiwayLabeledTree[K, V] =
    MultiwayLabeledTree.insert(keyValue._1, keyValue._2, this)

  def render(): String =
    MultiwayLabeledTree.render(this)

  def contains(key: List[K]): Boolean =
    MultiwayLabeledTree.containsPath(key, this)
}

object MultiwayLabeledTree {

  sealed trait Builder[K, V] {

    def +=(keyValue: (List[K], V)): Unit
  }

  def newBuilder[K, V]: Builder[K, V] = new Builder[K, V] {

    private var tree: MultiwayLabeledTree[K, V] = empty

    override def +=(keyValue: (List[K], V)): Unit = tree += keyValue
  }

  def empty[K, V]: MultiwayLabeledTree[K, V] =
    MultiwayLabeledTree(None, Map.empty)

  /**
   * Inserting (List(a, b), 1) into an empty tree creates nodes for a and b and sets Some(1) at b,
   * while the node for a keeps None. Any value already at that path is replaced.
   */
  def insert[K, V](path: List[K], value: V, tree: MultiwayLabeledTree[K, V]): MultiwayLabeledTree[K, V] =
    path match {
      case Nil =>
        tree.copy(value = Some(value))

      case p :: ps =>
        val childTree = tree.children.getOrElse(p, empty)

        val newChildTree = insert(ps, value, childTree)

        val newChildren = tree.children + (p -> newChildTree)

        tree.copy(children = newChildren)
    }

  /**
   * Each child gets its own line, "key: " followed by its subtree, indented two more spaces per
   * level. Siblings appear in the map's iteration order, and a node without a value prints as an
   * empty string.
   */
  def render[K, V](tree: MultiwayLabeledTree[K, V], indent: String = ""): String = {
    val stringBuilder = new StringBuilder
    stringBuilder ++= tree.value.fold("")(_.toString)
    for {
      (key, value) <- tree.children
    } {
      stringBuilder += '\n'
      stringBuilder ++= indent
      stringBuilder ++= key.toString
      stringBuilder ++= ": "
      stringBuilder ++= render(value, indent + "  ")
    }
    stringBuilder.result()
  }

  def fold[K, V, B](f: (Option[V], Map[K, B]) => B, tree: MultiwayLabeledTree[K, V]): B = {
    // Each child's result is computed first and passed, together with the node's own value, to f.
    f(tree.value, tree.children.mapValues(fold(f, _)))
  }

  def map[K, V, W](f: V => W, tree: MultiwayLabeledTree[K, V]): MultiwayLabeledTree[K, W] = fold[K, V, MultiwayLabeledTree[K, W]](
    (value, children) => MultiwayLabeledTree(value.map(f), children),
    tree
  )

  import scala.Predef.{any2stringadd => _, _}

  // Collects the values of all nodes visited along the path, the deepest first.
  @tailrec
  def lookupAlong[K, V](path: List[K], tree: MultiwayLabeledTree[K, V], acc: List[Option[V]] = Nil): List[Option[V]] = {
    // The current node is prepended before matching, so the root's value is included even for an
    // empty path.
    val nextAcc = tree.value :: acc
    path match {
      case Nil =>
        nextAcc

      case p :: ps =>
        tree.children.get(p) match {
          case Some(childTree) =>
            lookupAlong(ps, childTree, nextAcc)
          case None =>
            nextAcc
        }
    }
  }

  /**
   * Yields the subtree at the end of the path, or None as soon as a label is absent.
   */
  @tailrec
  def lookupTree[K, V](path: List[K], tree: MultiwayLabeledTree[K, V]): Option[MultiwayLabeledTree[K, V]] = path match {
    case Nil =>
      Some(tree)

    case p :: ps =>
      tree.children.get(p) match {
        case Some(childTree) =>
          lookupTree(ps, childTree)
        case None =>
          None
      }
  }

  /**
   * This gives None both when the path is absent and when the node exists without a value.
   * containsPath tells these two cases apart.
   */
  def lookup[K, V](path: List[K], tree: MultiwayLabeledTree[K, V]): Option[V] =
    lookupTree(path, tree).flatMap(_.value)

  /**
   * True for any existing node, with or without a value, and an empty path always counts as
   * contained.
   */
  @tailrec
  def containsPath[K, V](path: List[K], tree: MultiwayLabeledTree[K, V]): Boolean = path match {
    case Nil =>
      true

    case p :: ps =>
      tree.children.get(p) match {
        case Some(childTree) =>
          containsPath(ps, childTree)
        case None =>
          false
      }
  }
}
