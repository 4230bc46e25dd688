/*
 * Describes a runnable service that can be stopped and awaited.
 */
package com.cydano.peputil.net

trait Service extends Runnable {
  def run(): Unit
  def stop(): Unit
  def waitFor(): Unit
}
