/*
 * Routes every JDBC column-write method of ResultSet to one abstract hook, update(), so a subclass
 * decides in one place what a write attempt on its rows does. This covers both column-index and
 * column-label addressing and each value, stream and length overload. The values, streams and
 * lengths passed in never reach update(), so a stream argument is neither read nor closed here.
 * The trait extends ReadableResultSet and adds this write side plus a clearWarnings that does
 * nothing, so a concrete class only has to implement update().
 */
package com.cydano.peputil.sql

import java.sql._

trait UnUpdatableResultSet extends ReadableResultSet {
  /**
   * This is the single hook behind every updateX override below. It takes no arguments, so an
   * implementation cannot tell which column or value was written. Its Unit result is what each
   * override returns.
   */
  protected def update(): Unit

  /**
   * Each method here comes as a pair, one addressed by column index and one by column label. Both
   * go straight to update() without checking the index or label, so an out-of-range index or
   * unknown label is handled exactly like a valid one.
   */
  override def updateString(columnIndex: Int, x: String) = update()

  override def updateString(columnLabel: String, x: String) = update()

  override def updateNString(columnIndex: Int, nString: String) = update()

  override def updateNString(columnLabel: String, nString: String) = update()

  // Clearing warnings writes no data, so it is not sent to update().
  override def clearWarnings() = ()

  /**
   * Timestamp, like Date and Time below, resolves to the java.sql type through the wildcard
   * import.
   */
  override def updateTimestamp(columnIndex: Int, x: Timestamp) = update()

  override def updateTimestamp(columnLabel: String, x: Timestamp) = update()

  override def updateByte(columnIndex: Int, x: Byte) = update()

  override def updateByte(columnLabel: String, x: Byte) = update()

  override def updateBigDecimal(columnIndex: Int, x: java.math.BigDecimal) = update()

  override def updateBigDecimal(columnLabel: String, x: java.math.BigDecimal) = update()

  override def updateDouble(columnIndex: Int, x: Double) = update()

  override def updateDouble(columnLabel: String, x: Double) = update()

  /**
   * Date here is java.sql.Date, brought in by the java.sql._ import, not java.util.Date.
   */
  override def updateDate(columnIndex: Int, x: Date) = update()

  override def updateDate(columnLabel: String, x: Date) = update()

  override def updateBoolean(columnIndex: Int, x: Boolean) = update()

  override def updateBoolean(columnLabel: String, x: Boolean) = update()

  /**
   * The Reader is dropped unread along with its length, so a negative or oversized length is
   * treated the same as any other.
   */
  override def updateNCharacterStream(columnIndex: Int, x: java.io.Reader, length: Long) = update()

  override def updateNCharacterStream(columnLabel: String, reader: java.io.Reader, length: Long) = update()

  override def updateNCharacterStream(columnIndex: Int, x: java.io.Reader) = update()

  override def updateNCharacterStream(columnLabel: String, reader: java.io.Reader) = update()

  override def updateNClob(columnIndex: Int, nClob: NClob) = update()

  override def updateNClob(columnLabel: String, nClob: NClob) = update()

  override def updateNClob(columnIndex: Int, reader: java.io.Reader, length: Long) = update()

  override def updateNClob(columnLabel: String, reader: java.io.Reader, length: Long) = update()

  override def updateNClob(columnIndex: Int, reader: java.io.Reader) = update()

  override def updateNClob(columnLabel: String, reader: java.io.Reader) = update()

  /**
   * Array here is java.sql.Array, because the java.sql._ wildcard import shadows Scala's own
   * Array; that is why updateBytes has to spell out scala.Array[Byte].
   */
  override def updateArray(columnIndex: Int, x: Array) = update()

  override def updateArray(columnLabel: String, x: Array) = update()

  override def updateBlob(columnIndex: Int, x: Blob) = update()

  override def updateBlob(columnLabel: String, x: Blob) = update()

  override def updateBlob(columnIndex: Int, inputStream: java.io.InputStream, length: Long) = update()

  override def updateBlob(columnLabel: String, inputStream: java.io.InputStream, length: Long) = update()

  override def updateBlob(columnIndex: Int, inputStream: java.io.InputStream) = update()

  override def updateBlob(columnLabel: String, inputStream: java.io.InputStream) = update()

  /**
   * ResultSet declares both Int-length and Long-length overloads, so both must be overridden; here
   * they differ only in parameter type and behave the same.
   */
  override def updateBinaryStream(columnIndex: Int, x: java.io.InputStream, length: Int) = update()

  override def updateBinaryStream(columnLabel: String, x: java.io.InputStream, length: Int) = update()

  override def updateBinaryStream(columnIndex: Int, x: java.io.InputStream, length: Long) = update()

  override def updateBinaryStream(columnLabel: String, x: java.io.InputStream, length: Long) = update()

  override def updateBinaryStream(columnIndex: Int, x: java.io.InputStream) = update()

  override def updateBinaryStream(columnLabel: String, x: java.io.InputStream) = update()

  override def updateRowId(columnIndex: Int, x: RowId) = update()

  override def updateRowId(columnLabel: String, x: RowId) = update()

  override def updateFloat(columnIndex: Int, x: Float) = update()

  override def updateFloat(columnLabel: String, x: Float) = update()

  /**
   * x is typed scala.Any to match Java's Object in the ResultSet signature. A null x goes to
   * update() like any other value, so null does not fail at this level.
   */
  override def updateObject(columnIndex: Int, x: scala.Any, scaleOrLength: Int) = update()

  override def updateObject(columnIndex: Int, x: scala.Any) = update()

  override def updateObject(columnLabel: String, x: scala.Any, scaleOrLength: Int) = update()

  override def updateObject(columnLabel: String, x: scala.Any) = update()

  override def updateCharacterStream(columnIndex: Int, x: java.io.Reader, length: Int) = update()

  override def updateCharacterStream(columnLabel: String, reader: java.io.Reader, length: Int) = update()

  override def updateCharacterStream(columnIndex: Int, x: java.io.Reader, length: Long) = update()

  override def updateCharacterStream(columnLabel: String, reader: java.io.Reader, length: Long) = update()

  override def updateCharacterStream(columnIndex: Int, x: java.io.Reader) = update()

  override def updateCharacterStream(columnLabel: String, reader: java.io.Reader) = update()

  override def updateRef(columnIndex: Int, x: Ref) = update()

  override def updateRef(columnLabel: String, x: Ref) = update()

  override def updateShort(columnIndex: Int, x: Short) = update()

  override def updateShort(columnLabel: String, x: Short) = update()

  override def updateInt(columnIndex: Int, x: Int) = update()

  override def updateInt(columnLabel: String, x: Int) = update()

  override def updateLong(columnIndex: Int, x: Long) = update()

  override def updateLong(columnLabel: String, x: Long) = update()

  override def updateClob(columnIndex: Int, x: Clob) = update()

  override def updateClob(columnLabel: String, x: Clob) = update()

  override def updateClob(columnIndex: Int, reader: java.io.Reader, length: Long) = update()

  override def updateClob(columnLabel: String, reader: java.io.Reader, length: Long) = update()

  override def updateClob(columnIndex: Int, reader: java.io.Reader) = update()

  override def updateClob(columnLabel: String, reader: java.io.Reader) = update()

  /**
   * Writing SQL NULL counts as a write, so it reaches update() rather than being quietly accepted.
   */
  override def updateNull(columnIndex: Int) = update()

  override def updateNull(columnLabel: String) = update()

  override def updateTime(columnIndex: Int, x: Time) = update()

  override def updateTime(columnLabel: String, x: Time) = update()

  override def updateAsciiStream(columnIndex: Int, x: java.io.InputStream, length: Int) = update()

  override def updateAsciiStream(columnLabel: String, x: java.io.InputStream, length: Int) = update()

  override def updateAsciiStream(columnIndex: Int, x: java.io.InputStream, length: Long) = update()

  override def updateAsciiStream(columnLabel: String, x: java.io.InputStream, length: Long) = update()

  override def updateAsciiStream(columnIndex: Int, x: java.io.InputStream) = update()

  override def updateAsciiStream(columnLabel: String, x: java.io.InputStream) = update()

  override def updateBytes(columnIndex: Int, x: scala.Array[Byte]) = update()

  override def updateBytes(columnLabel: String, x: scala.Array[Byte]) = update()

  override def updateSQLXML(columnIndex: Int, xmlObject: SQLXML) = update()

  override def updateSQLXML(columnLabel: String, xmlObject: SQLXML) = update()
}
