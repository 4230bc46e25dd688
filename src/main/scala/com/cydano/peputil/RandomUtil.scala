/*
 * Builds Scala random generators: a seeded java.util.Random, or the calling thread's
 * ThreadLocalRandom.
 */
package com.cydano.peputil

object RandomUtil {

  def newRandom(seed: Long = System.currentTimeMillis()) : scala.util.Random =
    new java.util.Random(seed)

  def threadLocalRandom() : scala.util.Random =
    java.util.concurrent.ThreadLocalRandom.current()
}
