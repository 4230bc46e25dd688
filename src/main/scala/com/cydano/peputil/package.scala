/*
 * Shared empty constants; the Nothing element type lets them stand for any Seq or List.
 */
package com.cydano

import scala.collection.immutable

package object peputil {

  final val EmptyString: String = ""
  final val EmptySeq: Seq[Nothing] = immutable.Seq.empty
  final val EmptyList: List[Nothing] = immutable.List.empty

}
