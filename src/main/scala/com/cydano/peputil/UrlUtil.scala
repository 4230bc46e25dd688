/*
 * Builds a URL string from scheme, host, port, path segments, query parameters and fragment. Each
 * segment, key, value and fragment is encoded with URLEncoder in the charset given to the class.
 * The companion object fixes that charset to UTF-8.
 */
package com.cydano.peputil

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import com.cydano.peputil.ListUtil._
import com.cydano.peputil.net.HttpProtocol

class UrlUtil(charset: String) {

  /**
   * URLEncoder does form encoding, so a space becomes '+' rather than %20, in path segments too.
   */
  def encode(toBeEncoded: String): String = URLEncoder.encode(toBeEncoded, charset)

  def build(
    host: String,
    path: List[String],
    port: Int = 80,
    protocol: HttpProtocol = HttpProtocol.HTTPS,
    parameters: Map[String, String] = Map.empty[String, String],
    fragment: Option[String] = None
  ): String = {
    val stringBuilder = new StringBuilder

    protocol match {
      case HttpProtocol.HTTP  => stringBuilder.append("http://")
      case HttpProtocol.HTTPS => stringBuilder.append("https://")
    }
    stringBuilder.append(host)

    if (port != 80) {
      stringBuilder.append(':')
      stringBuilder.append(port.toString)
    }

    // Empty segments are dropped first, so List("a", "", "b") gives "/a/b".
    val properPath = nonEmptyListOr(path.filter(_.nonEmpty), "")
    properPath.foreach { segment =>
      stringBuilder.append('/')
      stringBuilder.append(encode(segment))
    }

    if (parameters.nonEmpty) {
      stringBuilder.append('?')
    }

    // Parameters appear in the Map's iteration order; toSeq keeps it, where a Map of pairs would not.
    parameters.toSeq.zipWithIndex.foreach {
      case ((key, value), index) =>
        if (index > 0) {
          stringBuilder.append('&')
        }
        stringBuilder.append(encode(key))
        stringBuilder.append('=')
        stringBuilder.append(encode(value))
    }

    if (fragment.isDefined) {
      stringBuilder.append('#')
      // The fragment is encoded like the other parts.
      stringBuilder.append(encode(fragment.get))
    }

    stringBuilder.toString
  }
}

object UrlUtil extends UrlUtil(StandardCharsets.UTF_8.name())
