/*
 * Three singleton JSON value kinds under a sealed base, so matches can be exhaustiveness-checked.
 */
package com.cydano.peputil.text

import com.cydano.peputil.CompanionObject

sealed abstract class JsonType

object JsonType extends CompanionObject[JsonType] {
  case object ArbitraryString extends JsonType
  case object AlphaNumericString extends JsonType
  case object IntegralNumber extends JsonType
}
