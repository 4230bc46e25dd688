package com.cydano.peputil.sql

import java.sql.SQLException

trait CanBeClosed {

  private var closed = false

  def isClosed: Boolean = closed

  /**
    * Marks this object as closed; later calls guarded by `requireOpen` fail.
    */
  def close(): Unit = closed = true

  /**
   * Runs f only while open; once closed, throws SQLException instead.
   */
  protected def requireOpen[T](f: => T): T =
    if(closed) {
      throw new SQLException("call on a closed ResultSet")
    } else f

}
