/*
 * Result of a termination-notice check: the instance is still up, it is marked for termination at
 * a given instant, or the check failed with the thrown error.
 */
package com.cydano.peputil.aws

import java.time.Instant

/**
 * Sealed, so matches over these results are checked for exhaustiveness.
 */
sealed abstract class SpotinstTerminationNoticeResult {
  /**
   * Only MarkedForTermination overrides this, so Up and CouldNotCheck both report false.
   */
  def isMarkedForTermination: Boolean = false
}

object SpotinstTerminationNoticeResult {

  case object Up extends SpotinstTerminationNoticeResult

  final case class MarkedForTermination(terminationTime: Instant)
    extends SpotinstTerminationNoticeResult {
    override def isMarkedForTermination: Boolean = true
  }

  final case class CouldNotCheck(exception: Throwable) extends SpotinstTerminationNoticeResult

}
