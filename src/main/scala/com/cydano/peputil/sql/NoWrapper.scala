package com.cydano.peputil.sql

import java.sql.{SQLException, Wrapper}

/**
 * Makes unwrapping always fail, for classes that wrap no other object and expose no delegate.
 */
trait NoWrapper extends Wrapper {

  /**
    * Always returns `false`, as nothing is wrapped.
    *
    * @param iface a Class defining an interface
    * @return `false`
    */
  override def isWrapperFor(iface: Class[_]): Boolean = false

  /**
    * Throws SQLException.
    *
    * @param iface A Class defining an interface that the result must implement
    * @throws java.sql.SQLException always, as no object implements the interface
    */
  override def unwrap[T](iface: Class[T]): T = throw new SQLException("no object found that implements the interface")
}
