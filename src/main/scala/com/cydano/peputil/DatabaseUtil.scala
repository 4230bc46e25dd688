/*
 * Helpers for JDBC access: a query flattener that collapses line breaks, column readers that turn
 * SQL NULL into an empty Optional through the implicit result set, and an Iterator view over a
 * result set's rows.
 */
package com.cydano.peputil

import java.sql.ResultSet
import java.util.Optional

object DatabaseUtil {

  def safeQuery(query: String): String =
    // Each run of line breaks and the spaces after them becomes one space, so "SELECT *\n  FROM
    // t\r\n" gives "SELECT * FROM t".
    query.split("[\n\r] *([\n\r] *)*").mkString(" ").trim

  def readString(columnLabel: String)(implicit resultSet: ResultSet): Optional[String] = {
    val value = resultSet.getString(columnLabel)
    // wasNull reports on the getter just called, so it must come right after getString.
    if (resultSet.wasNull()) Optional.empty()
    else Optional.of(value.intern())
  }

  def readBoolean(columnLabel: String)(implicit resultSet: ResultSet): Optional[Boolean] = {
    val value = resultSet.getBoolean(columnLabel)
    if (resultSet.wasNull()) Optional.empty()
    else Optional.of(value)
  }

  def readShort(columnLabel: String)(implicit resultSet: ResultSet): Optional[Short] = {
    val value = resultSet.getShort(columnLabel)
    if (resultSet.wasNull()) Optional.empty()
    else Optional.of(value)
  }

  def readInt(columnLabel: String)(implicit resultSet: ResultSet): Optional[Integer] = {
    val value = resultSet.getInt(columnLabel)
    if (resultSet.wasNull()) Optional.empty()
    else Optional.of(Integer.valueOf(value))
  }

  final class ResultSetIterator(resultSet: ResultSet) extends Iterator[ResultSet] {
    // Advances the cursor; next() then returns the result set positioned on the current row.
    override def hasNext: Boolean = resultSet.next()
    /**
     * The same object is returned for every row, so read its columns before the next hasNext; call
     * hasNext once per row, or rows are skipped.
     */
    override def next(): ResultSet = resultSet
  }

  def iterate(resultSet: ResultSet): Iterator[ResultSet] = new ResultSetIterator(resultSet)

}
