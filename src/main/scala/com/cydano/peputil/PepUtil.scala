/*
 * Holds the standard streams as they were when the object first loaded. Through init, it can
 * install control.NoChecksSecurityManager and loads the listed utility objects up front.
 */
package com.cydano.peputil

object PepUtil {

  import io._
  import net._

  import scala.language.existentials

  /**
   * Captured once, so later System.setOut calls do not change these.
   */
  val defaultOut: java.io.PrintStream = System.out
  val defaultErr: java.io.PrintStream = System.err
  val defaultIn: java.io.InputStream = System.in

  def init(disableSecurityManager: Boolean = false): Unit = {

    if(disableSecurityManager) {
      System.setSecurityManager(control.NoChecksSecurityManager)
    }

    val utils = Seq(
      BooleanUtil,
      ByteArrayUtil,
      ByteBufferUtil,
      ByteSizeUtil,
      ByteStreamUtil,
      CharacterUtil,
      CollectionUtil,
      ControlUtil,
      DatabaseUtil,
      DateTimeUtil,
      DurationUtil,
      EitherUtil,
      EncodingUtil,
      ExceptionUtil,
      FormatUtil,
      FunctionUtil,
      HashUtil,
      HttpUtil,
      JavaOptionalUtil,
      JsonUtil,
      ListUtil,
      MathUtil,
      NameUtil,
      NumberUtil,
      RandomUtil,
      ReaderUtil,
      ReflectionUtil,
      ResourceUtil,
      StringUtil,
      ThreadUtil,
      TryUtil,
      UrlUtil,
      UUIDUtil,
      WatchUtil,
      XmlUtil
    )

    val netUtils = Seq(
      control.NoChecksSecurityManager,
      AllAcceptingHostnameVerifier,
      AllAcceptingSSLContext,
      AllAcceptingTrustManager,
      SilentOutputStream,
      SilentPrintStream
    )

    // force the initialization of all utility objects
    for (x <- utils ++ netUtils) x.getClass
  }
}
