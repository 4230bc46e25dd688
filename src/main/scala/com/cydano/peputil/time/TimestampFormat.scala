/*
 * Four timestamp formats as case objects of one sealed class, so a match over them can be checked
 * for completeness.
 */
package com.cydano.peputil.time

import com.cydano.peputil._

sealed abstract class TimestampFormat

object TimestampFormat extends CompanionObject[TimestampFormat] {

  case object Seconds extends TimestampFormat

  case object MilliSeconds extends TimestampFormat

  case object Iso8601 extends TimestampFormat

  case object Rfc1123 extends TimestampFormat

}
