/*
 * Sealed set of exactly two transport kinds, TCP and UDP.
 */
package com.cydano.peputil.net

import com.cydano.peputil.CompanionObject

sealed abstract class TransportProtocol
object TransportProtocol extends CompanionObject[TransportProtocol] {
  case object TCP extends TransportProtocol
  case object UDP extends TransportProtocol
}
