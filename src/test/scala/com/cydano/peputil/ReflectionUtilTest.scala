/*
 * Tests the reflection helpers: simple class names, listing of sealed trait descendants by name,
 * class or object, exception formatting, parameterized type construction, dynamic proxies over
 * interfaces and name lookup on companion objects. Proxies receive each call as the proxy, the
 * method (by name or as a Method) and the arguments, and the handler's result becomes the call's
 * return value.
 */
package com.cydano.peputil

import java.io.{ByteArrayOutputStream, IOException, PrintStream}
import java.util.concurrent.Callable
import java.util.function.{BiFunction, Supplier}

import com.cydano.peputil.FormatUtil.Alignment
import com.cydano.peputil.net.{HttpProtocol, TransportProtocol}
import com.cydano.peputil.text.JsonType
import com.cydano.peputil.time.TimestampFormat
import org.junit.Assert._
import org.junit.Test

class ReflectionUtilTest {

  @Test def reflectionUtilNamesClassesAndFindsSealedDescendants(): Unit = {
    assertEquals("IllegalStateException", ReflectionUtil.getClassName(new IllegalStateException))
    // Descendants of a sealed trait can be listed as simple names, as runtime classes or as
    // name-object pairs; a type that isn't sealed, such as String, yields an empty set.
    assertEquals(Set("TCP", "UDP"), ReflectionUtil.sealedDescendantsNames[TransportProtocol])
    assertEquals(Set(TransportProtocol.TCP.getClass, TransportProtocol.UDP.getClass),
      ReflectionUtil.sealedDescendantsClasses[TransportProtocol](classOf[TransportProtocol]))
    assertEquals(Set("HTTP" -> HttpProtocol.HTTP, "HTTPS" -> HttpProtocol.HTTPS),
      ReflectionUtil.sealedDescendantsObjects[HttpProtocol](classOf[HttpProtocol]))
    assertEquals(Set.empty, ReflectionUtil.sealedDescendants[String])
    // formatException renders the simple name with the message in parentheses, printing null when
    // there is no message.
    assertEquals("IOException(x)", ReflectionUtil.formatException(new IOException("x")))
    assertEquals("IOException(null)", ReflectionUtil.formatException(new IOException))
    // parameterizedType builds a ParameterizedType from a raw class and its type arguments, here
    // List<String>.
    val listOfString = ReflectionUtil.parameterizedType(classOf[java.util.List[_]], classOf[String])
    assertEquals(classOf[java.util.List[_]], listOfString.getRawType)
    assertArrayEquals(Array[AnyRef](classOf[String]), listOfString.getActualTypeArguments.asInstanceOf[Array[AnyRef]])
  }

  @Test def proxiesDispatchCallsToTheirHandlers(): Unit = {
    // proxy matches calls against a partial function of (proxy, method name, argument list); a
    // call that no case matches returns null.
    val supplier = ReflectionUtil.proxy[Supplier[String]] { case (_, "get", Nil) => "got" }
    assertEquals("got", supplier.get())
    assertNull(ReflectionUtil.proxy[Callable[String]](PartialFunction.empty).call())
    val add = ReflectionUtil.proxy[BiFunction[Integer, Integer, Integer]] {
      case (_, "apply", (a: Integer) :: (b: Integer) :: Nil) => Integer.valueOf(a + b)
    }
    assertEquals(5, add.apply(2, 3).intValue)
    // proxy2 passes the Method and the raw argument array, which is null for a no-argument call. A
    // non-interface type such as String raises IllegalArgumentException.
    val named = ReflectionUtil.proxy2[Supplier[String]]((_, method, args) => s"${method.getName}:${args == null}")
    assertEquals("get:true", named.get())
    try { ReflectionUtil.proxy2[String]((_, _, _) => null); fail() } catch { case _: IllegalArgumentException => }
  }

  @Test def companionObjectsFindTheirCaseObjectsByName(): Unit = {
    assertEquals(Set(TransportProtocol.TCP, TransportProtocol.UDP), TransportProtocol.all.toSet)
    assertEquals(Map("Left" -> Alignment.Left, "Right" -> Alignment.Right), Alignment.allWithName)
    // forName lookups aren't exact matches on the object name: "iso8601" finds Iso8601 and
    // "Alpha-Numeric string" finds AlphaNumericString, while an unknown name gives None.
    assertEquals(4, TimestampFormat.all.size)
    assertEquals(Some(HttpProtocol.HTTPS), HttpProtocol.forName("HTTPS"))
    assertEquals(Some(TimestampFormat.Iso8601), TimestampFormat.forName("iso8601"))
    assertEquals(Some(JsonType.AlphaNumericString), JsonType.forName("Alpha-Numeric string"))
    assertEquals(None, JsonType.forName("Number"))
  }

  @Test def exceptionUtilFindsRootCausesAndFormats(): Unit = {
    val root = new IOException("inner")
    val outer = new RuntimeException("outer", new IllegalStateException(root))
    // getRootCause follows the cause chain to its innermost exception; a throwable with no cause
    // is its own root.
    assertSame(root, ExceptionUtil.getRootCause(outer))
    assertSame(root, ReflectionUtil.getRootCause(root))
    // format joins the outer and root simple names, followed by the outer message. Without a
    // cause, the root is the exception itself, which gives "IOException caused by IOException".
    assertEquals("RuntimeException caused by IOException: outer", ExceptionUtil.format(outer))
    assertEquals("IOException caused by IOException: null", ExceptionUtil.format(new IOException))
    val err = new ByteArrayOutputStream()
    val previous = System.err
    // System.err is swapped for a buffer and restored in finally, so that printErr's output can be
    // compared with format.
    System.setErr(new PrintStream(err, true))
    try ExceptionUtil.printErr(outer) finally System.setErr(previous)
    assertEquals(ExceptionUtil.format(outer), err.toString.trim)
  }
}
