/*
 * Enumerates the two HTTP protocol variants, each carrying its URL scheme string.
 */
package com.cydano.peputil.net

import com.cydano.peputil.CompanionObject

sealed abstract class HttpProtocol(
  val scheme: String
)

object HttpProtocol extends CompanionObject[HttpProtocol] {

  case object HTTP extends HttpProtocol("http")

  case object HTTPS extends HttpProtocol("https")

}
