/*
 * Security manager whose two permission-check overrides return without throwing, so no permission
 * request they handle is refused.
 */
package com.cydano.peputil.control

import java.security.Permission

/**
 * A SecurityManager that permits everything.
 */
object NoChecksSecurityManager extends SecurityManager {

  override def checkPermission(perm: Permission): Unit = ()

  override def checkPermission(perm: Permission, context: Any): Unit = ()

}
