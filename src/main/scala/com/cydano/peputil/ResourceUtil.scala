package com.cydano.peputil

import java.io.InputStream

object ResourceUtil {

  /**
   * Loads resources from classLoader for specified thing
   */
  @SuppressWarnings(Array("org.wartremover.warts.Null"))
  def load(thing : AnyRef, resourceName : String) : InputStream = {
    // The leading slash resolves the name from the classpath root, not the class's package; "a//b"
    // becomes "/a/b".
    val absoluteName = ("/" + resourceName).replaceAll("[/]{2,}", "/")
    // The result is null when the resource is missing, and the caller must close it.
    thing
      .getClass
      .getResourceAsStream(absoluteName)
  }

  /**
   * Load resource as string
   */
  def loadString(thing : AnyRef, resourceName : String) : String =
    ByteStreamUtil.toString(
      load(thing, resourceName)
    )

  /**
   * Load resource as byte array
   */
  def loadByteArray(thing : AnyRef, resourceName : String) : Array[Byte] =
    ByteStreamUtil.toByteArray(
      load(thing, resourceName)
    )

}
