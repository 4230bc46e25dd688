/*
 * Implements every typed getter of a JDBC ResultSet by sending it to one of two abstract read
 * methods, one keyed by column index and one by column label, with the wanted type passed as a
 * ClassTag. Reference-typed getters return what read returns unchanged, null included. Primitive
 * getters ask for the boxed wrapper class and turn a null into the type's zero or false. An
 * implementer supplies only the two read methods; the trait keeps no state of its own, and
 * Calendar and type-map arguments are not passed on to read.
 */
package com.cydano.peputil.sql

import java.io.{InputStream, Reader}
import java.math.BigDecimal
import java.net.URL
import java.sql.{Blob, Clob, Date, NClob, Ref, ResultSet, SQLFeatureNotSupportedException, SQLXML, Time, Timestamp}
import java.util

import reflect._

trait ReadableResultSet extends ResultSet {

  /**
   * The ClassTag carries the runtime class the caller wants, so a single method can serve every
   * getter. It may return null, which only the primitive getters below replace with a default.
   */
  protected def read[T](columnIndex: Int)(implicit classTag: ClassTag[T]): T
  protected def read[T](columnLabel: String)(implicit classTag: ClassTag[T]): T

  override def getTimestamp(columnIndex: Int): Timestamp = read[Timestamp](columnIndex)

  override def getTimestamp(columnLabel: String): Timestamp = read[Timestamp](columnLabel)

  /**
   * The Calendar is dropped, so the result matches the one-argument form. Any time-zone handling
   * is left to read.
   */
  override def getTimestamp(columnIndex: Int, cal: util.Calendar): Timestamp = read[Timestamp](columnIndex)

  override def getTimestamp(columnLabel: String, cal: util.Calendar): Timestamp = read[Timestamp](columnLabel)

  /**
   * Binary, ASCII and Unicode stream getters all ask read for a plain InputStream, so the three
   * differ only in name here.
   */
  override def getBinaryStream(columnIndex: Int): InputStream = read[InputStream](columnIndex)

  override def getBinaryStream(columnLabel: String): InputStream = read[InputStream](columnLabel)

  override def getNClob(columnIndex: Int): NClob = read[NClob](columnIndex)

  override def getNClob(columnLabel: String): NClob = read[NClob](columnLabel)

  override def getCharacterStream(columnIndex: Int): Reader = read[Reader](columnIndex)

  override def getCharacterStream(columnLabel: String): Reader = read[Reader](columnLabel)

  /**
   * Reading the boxed java.lang.Double lets a missing value arrive as null, which Option turns
   * into None. For example, null gives 0.0, while a stored 2.5 gives 2.5.
   */
  override def getDouble(columnIndex: Int): Double = Option(read[java.lang.Double](columnIndex)).fold(0D)(_.doubleValue())

  override def getDouble(columnLabel: String): Double = Option(read[java.lang.Double](columnLabel)).fold(0D)(_.doubleValue())

  override def getArray(columnIndex: Int): java.sql.Array = read[java.sql.Array](columnIndex)

  override def getArray(columnLabel: String): java.sql.Array = read[java.sql.Array](columnLabel)

  override def getURL(columnIndex: Int): URL = read[URL](columnIndex)

  override def getURL(columnLabel: String): URL = read[URL](columnLabel)

  override def getFloat(columnIndex: Int): Float = Option(read[java.lang.Float](columnIndex)).fold(0F)(_.floatValue())

  override def getFloat(columnLabel: String): Float = Option(read[java.lang.Float](columnLabel)).fold(0F)(_.floatValue())

  /**
   * Both scale-taking overloads throw SQLFeatureNotSupportedException on every call and never
   * reach read.
   */
  override def getBigDecimal(columnIndex: Int, scale: Int): BigDecimal = throw new SQLFeatureNotSupportedException("getBigDecimal(Int,Int) was deprecated in JDBC.")

  override def getBigDecimal(columnLabel: String, scale: Int): BigDecimal = throw new SQLFeatureNotSupportedException("getBigDecimal(String,String) was deprecated in JDBC.")

  override def getBigDecimal(columnIndex: Int): BigDecimal = read[BigDecimal](columnIndex)

  override def getBigDecimal(columnLabel: String): BigDecimal = read[BigDecimal](columnLabel)

  override def getClob(columnIndex: Int): Clob = read[Clob](columnIndex)

  override def getClob(columnLabel: String): Clob = read[Clob](columnLabel)

  /**
   * Follows the same boxed-then-fold pattern, so a null value becomes 0L.
   */
  override def getLong(columnIndex: Int): Long = Option(read[java.lang.Long](columnIndex)).fold(0L)(_.longValue())

  override def getLong(columnLabel: String): Long = Option(read[java.lang.Long](columnLabel)).fold(0L)(_.longValue())

  /**
   * Reads the value as an ordinary String, the same way getString does.
   */
  override def getNString(columnIndex: Int): String = read[String](columnIndex)

  override def getNString(columnLabel: String): String = read[String](columnLabel)

  override def getTime(columnIndex: Int): Time = read[Time](columnIndex)

  override def getTime(columnLabel: String): Time = read[Time](columnLabel)

  override def getTime(columnIndex: Int, cal: util.Calendar): Time = read[Time](columnIndex)

  override def getTime(columnLabel: String, cal: util.Calendar): Time = read[Time](columnLabel)

  /**
   * Passing 0.toByte as the default gives fold a Byte result type. A bare 0 would make the fold
   * produce an Int, which does not match the declared Byte return.
   */
  override def getByte(columnIndex: Int): Byte = Option(read[java.lang.Byte](columnIndex)).fold(0.toByte)(_.byteValue())

  override def getByte(columnLabel: String): Byte = Option(read[java.lang.Byte](columnLabel)).fold(0.toByte)(_.byteValue())

  /**
   * A null value folds to false.
   */
  override def getBoolean(columnIndex: Int): Boolean = Option(read[java.lang.Boolean](columnIndex)).fold(false)(_.booleanValue())

  override def getBoolean(columnLabel: String): Boolean = Option(read[java.lang.Boolean](columnLabel)).fold(false)(_.booleanValue())

  override def getAsciiStream(columnIndex: Int): InputStream = read[InputStream](columnIndex)

  override def getAsciiStream(columnLabel: String): InputStream = read[InputStream](columnLabel)

  override def getShort(columnIndex: Int): Short = Option(read[java.lang.Short](columnIndex)).fold(0.toShort)(_.shortValue())

  override def getShort(columnLabel: String): Short = Option(read[java.lang.Short](columnLabel)).fold(0.toShort)(_.shortValue())

  /**
   * Requests AnyRef, so read is handed the ClassTag of Object and decides what to return.
   */
  override def getObject(columnIndex: Int): AnyRef = read[AnyRef](columnIndex)

  override def getObject(columnLabel: String): AnyRef = read[AnyRef](columnLabel)

  /**
   * The type map is not used, so these calls return the same value as the map-less forms.
   */
  override def getObject(columnIndex: Int, map: util.Map[String, Class[_]]): AnyRef = read[AnyRef](columnIndex)

  override def getObject(columnLabel: String, map: util.Map[String, Class[_]]): AnyRef = read[AnyRef](columnLabel)

  /**
   * Builds a ClassTag from the caller's Class object so the generic read receives the exact type.
   * For example, passing classOf[String] gives read the ClassTag for String.
   */
  override def getObject[T](columnIndex: Int, `type`: Class[T]): T = read[T](columnIndex)(ClassTag[T](`type`))

  override def getObject[T](columnLabel: String, `type`: Class[T]): T = read[T](columnLabel)(ClassTag[T](`type`))

  override def getNCharacterStream(columnIndex: Int): Reader = read[Reader](columnIndex)

  override def getNCharacterStream(columnLabel: String): Reader = read[Reader](columnLabel)

  override def getRef(columnIndex: Int): Ref = read[Ref](columnIndex)

  override def getRef(columnLabel: String): Ref = read[Ref](columnLabel)

  override def getDate(columnIndex: Int): Date = read[Date](columnIndex)

  override def getDate(columnLabel: String): Date = read[Date](columnLabel)

  override def getDate(columnIndex: Int, cal: util.Calendar): Date = read[Date](columnIndex)

  override def getDate(columnLabel: String, cal: util.Calendar): Date = read[Date](columnLabel)

  override def getSQLXML(columnIndex: Int): SQLXML = read[SQLXML](columnIndex)

  override def getSQLXML(columnLabel: String): SQLXML = read[SQLXML](columnLabel)

  override def getUnicodeStream(columnIndex: Int): InputStream = read[InputStream](columnIndex)

  override def getUnicodeStream(columnLabel: String): InputStream = read[InputStream](columnLabel)

  /**
   * A null value becomes 0, the same default the other numeric getters use.
   */
  override def getInt(columnIndex: Int): Int = Option(read[java.lang.Integer](columnIndex)).fold(0)(_.intValue())

  override def getInt(columnLabel: String): Int = Option(read[java.lang.Integer](columnLabel)).fold(0)(_.intValue())

  override def getBlob(columnIndex: Int): Blob = read[Blob](columnIndex)

  override def getBlob(columnLabel: String): Blob = read[Blob](columnLabel)

  /**
   * Asks for Array[Byte], whose ClassTag names the primitive byte-array class.
   */
  override def getBytes(columnIndex: Int): Array[Byte] = read[Array[Byte]](columnIndex)

  override def getBytes(columnLabel: String): Array[Byte] = read[Array[Byte]](columnLabel)

  override def getString(columnIndex: Int): String = read[String](columnIndex)

  override def getString(columnLabel: String): String = read[String](columnLabel)
}
