/*
 * Gives a companion object a name-keyed registry of the sealed type's object instances, found by
 * reflection on first use and matched by exact or loose name.
 */
package com.cydano.peputil

import scala.reflect.ClassTag
import scala.reflect.runtime.universe.TypeTag

abstract class CompanionObject[SealedClass: TypeTag](implicit classTag: ClassTag[SealedClass]) {

  lazy val allWithName: Map[String, SealedClass] =
    ReflectionUtil.sealedDescendantsObjects[SealedClass](classTag.runtimeClass.asInstanceOf[Class[SealedClass]]).toMap

  lazy val all: List[SealedClass] = allWithName.values.toList

  private[this] lazy val lookupTable = allWithName.map { case (key, value) => key.toLowerCase -> value }

  def forName(name: String): Option[SealedClass] = {
    // Exact name wins; otherwise "Foo-Bar" becomes "foobar" and matches a key "FooBar" after
    // lowercasing.
    allWithName.get(name) orElse lookupTable.get(name.toLowerCase().replaceAll("[^a-z0-9]+", ""))
  }

}
