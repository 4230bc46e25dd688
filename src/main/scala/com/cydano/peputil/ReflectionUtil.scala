/*
 * Reflection helpers built on the Scala runtime universe and java.lang.reflect. The
 * sealed-hierarchy helpers all start from sealedDescendants and map its symbols to names, runtime
 * classes or singleton instances. proxy adapts a partial function onto proxy2, which builds a JDK
 * dynamic proxy.
 */
package com.cydano.peputil

import java.lang.reflect
import scala.reflect.ClassTag
import scala.reflect.runtime.universe

object ReflectionUtil {

  /**
   * The name comes from the Scala class symbol, so it carries no package prefix.
   */
  def getClassName(thing: Any): String = {
    val c = thing.getClass
    val mirror = universe.runtimeMirror(c.getClassLoader)
    val sym = mirror.classSymbol(c)
    sym.name.toString
  }

  def sealedDescendants[SealedClass: universe.TypeTag]: Set[universe.Symbol] = {
    val symbol = universe.typeOf[SealedClass].typeSymbol
    // The cast reaches the compiler-internal isSealed and sealedDescendants; the type itself is
    // removed from the result, and a non-sealed type gives an empty set.
    val internal = symbol.asInstanceOf[scala.reflect.internal.Symbols#Symbol]
    if (internal.isSealed)
      (internal.sealedDescendants.map(_.asInstanceOf[universe.Symbol]) - symbol)
    else Set.empty[universe.Symbol]
  }

  def sealedDescendantsObjects[SealedClass: universe.TypeTag](c: Class[SealedClass]): Set[(String, SealedClass)] = {
    val symbols = sealedDescendants[SealedClass]
    val mirror = universe.runtimeMirror(c.getClassLoader)
    symbols.flatMap { symbol =>
      val staticMod = symbol.asClass.module
      // Only descendants with a module symbol, meaning objects, yield an instance; other
      // subclasses are skipped.
      if (staticMod.isModule) {
        val mod: universe.ModuleMirror = mirror.reflectModule(staticMod.asModule)
        Some(symbol.name.toString -> mod.instance.asInstanceOf[SealedClass])
      } else None
    }
  }

  def sealedDescendantsNames[SealedClass: universe.TypeTag]: Set[String] =
      sealedDescendants[SealedClass].map(_.name.toString)

  def sealedDescendantsClasses[SealedClass: universe.TypeTag](c: Class[SealedClass]): Set[Class[_]] = {
    val descendants = sealedDescendants[SealedClass]
    val mirror: universe.Mirror = universe.runtimeMirror(c.getClassLoader)
    descendants.map { symbol: universe.Symbol =>
      mirror.runtimeClass(symbol.asClass)
    }
  }

  def getRootCause(exception: Throwable): Throwable =
    ExceptionUtil.getRootCause(exception)

  /**
   * Example: an IllegalStateException with message boom gives IllegalStateException(boom); a null
   * message shows as null.
   */
  def formatException(exception: Throwable): String = {
    val name = getClassName(exception)
    val message = exception.getMessage
    s"$name($message)"
  }

  /**
   * Builds a Java ParameterizedType with no owner, e.g. java.util.List with String.
   */
  def parameterizedType(baseType: Class[_], genericTypeParameters: reflect.Type*): reflect.ParameterizedType = {
   new reflect.ParameterizedType {
      override def getActualTypeArguments: Array[reflect.Type] = genericTypeParameters.toArray
      override def getRawType: reflect.Type = baseType
      override def getOwnerType: reflect.Type = null
    }
  }

  def contextClassLoader: ClassLoader = Thread.currentThread().getContextClassLoader

  /**
    * simplifies the creation of dynamic proxies by wrapping the proxy handler into
    * a function of type (Proxy, Method, Args) => Object
    */
  def proxy2[T](
    handler: (T, reflect.Method, Array[Object]) => Object)
    (implicit classTag: ClassTag[T]
  ): T = {
    // Proxy.newProxyInstance needs T to be an interface; the context class loader loads the proxy.
    reflect.Proxy.newProxyInstance(
      contextClassLoader,
      Array(classTag.runtimeClass),
      new reflect.InvocationHandler {

        @SuppressWarnings(Array("org.wartremover.warts.Null", "org.wartremover.warts.AsInstanceOf"))
        override def invoke(proxy: Object, method: reflect.Method, args: Array[Object]): Object =
          handler(proxy.asInstanceOf[T], method, args)
      }
    ).asInstanceOf[T]
  }

  /**
    * simplifies the creation of dynamic proxies by using a partial function where calls
    * not handled by it return null
    */
  @SuppressWarnings(Array("org.wartremover.warts.Null"))
  def proxy[T](
    handler: PartialFunction[(T, String, List[Object]), Object])
    (implicit
    classTag: ClassTag[T]
  ): T = {
    proxy2[T] { (proxy, method, args) =>
      // Java passes null args for methods without parameters; these become Nil.
      val argsList: List[Object] = Option(args).map(_.toList).getOrElse(Nil)
      // Unmatched calls, including toString or hashCode that the proxy also routes here, return
      // null.
      handler.applyOrElse(
        (proxy, method.getName, argsList),
        (_: (T, String, List[Object])) => null
      )
    }
  }
}
