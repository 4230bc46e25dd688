/*
 * Polls the spot termination-time metadata path and maps each answer to a
 * SpotinstTerminationNoticeResult. checkNow makes one GET. checkRegularly runs it on the timer
 * from now at checkInterval, and calls onTerminate once, on the first poll that parses a
 * termination time.
 */
package com.cydano.peputil.aws

import com.cydano.peputil.HttpUtil
import com.cydano.peputil.aws.SpotinstTerminationNoticeResult.MarkedForTermination
import com.cydano.peputil.concurrent.Timer

import java.nio.charset.StandardCharsets.US_ASCII
import java.time.Instant

import scala.concurrent.duration._
import scala.concurrent.duration.FiniteDuration
import scala.util.control.NonFatal

sealed class SpotinstTerminationNoticeChecker(checkInterval: FiniteDuration, address: String) {

  private[this] val terminationUrl = s"http://${address}/latest/meta-data/spot/termination-time"

  def checkRegularly(timer: Timer)(onTerminate: => Unit): Unit = {
    // Holds the first parsed time so that later marked polls skip onTerminate.
    var terminationTime: Option[Instant] = None
    timer.scheduleAtFixedRate(Instant.now(), checkInterval) {
      checkNow() match {
        case MarkedForTermination(time) if terminationTime.isEmpty =>
          terminationTime = Some(time)
          onTerminate
        case _ => // ignore
      }
    }
  }

  def checkNow(): SpotinstTerminationNoticeResult = {
    try {
      HttpUtil.GET(terminationUrl) match {
        case (200, response) =>
          // A 200 whose body is not an ISO-8601 instant counts as Up, as does any other status.
          try SpotinstTerminationNoticeResult.MarkedForTermination(Instant.parse(new String(response, US_ASCII).trim))
          catch {case NonFatal(_) ⇒ SpotinstTerminationNoticeResult.Up}
        case _ => SpotinstTerminationNoticeResult.Up
      }
    } catch {
      // Failures of the GET become CouldNotCheck, so polling continues.
      case NonFatal(exc) => SpotinstTerminationNoticeResult.CouldNotCheck(exc)
    }
  }

}

object SpotinstTerminationNoticeChecker extends SpotinstTerminationNoticeChecker(5.seconds, "169.254.169.254")
