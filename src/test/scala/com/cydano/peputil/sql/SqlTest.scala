/*
 * Tests StaticResultSet, a JDBC ResultSet over in-memory rows, together with DatabaseUtil's row
 * readers and MockedDataSource. The checks follow the JDBC cursor model: the cursor starts before
 * the first row, getters need a current row, columns are numbered from 1, and wasNull reflects the
 * last getter. Rows are given either as a label list with maps or as plain arrays.
 */
package com.cydano.peputil.sql

import java.io.{ByteArrayInputStream, InputStream}
import java.sql.{ResultSet, SQLException, SQLFeatureNotSupportedException}
import java.util.Optional

import com.cydano.peputil.DatabaseUtil
import com.cydano.peputil.mocks.MockedDataSource
import org.junit.Assert._
import org.junit.Test

class SqlTest {

  /**
   * The ClassTag supplies E's runtime class for the catch guard, so the body must throw E or a
   * subclass.
   */
  private def throws[E <: Throwable](body: => Any)(implicit tag: reflect.ClassTag[E]): Unit =
    try { body; fail(s"expected ${tag.runtimeClass}") } catch { case e: Throwable if tag.runtimeClass.isInstance(e) => }

  @Test def staticResultSetNavigatesReadsAndCloses(): Unit = {
    // Columns a and b. The second row has no b, so reads of b there are SQL NULL.
    val rs = StaticResultSet(List("a", "b"), Map("a" -> "x", "b" -> 2), Map("a" -> "y"))
    assertTrue(rs.isBeforeFirst)
    // No row is current before next(), so reads throw.
    throws[SQLException](rs.getString(1))
    assertTrue(rs.next())
    // Values are reached by index or by label, and getObject returns the stored value.
    assertEquals(("x", "x", 2, 2L, 0.0), (rs.getObject(1), rs.getString("a"), rs.getInt("b"), rs.getObject("b"), rs.getDouble(2)))
    assertNull(rs.getString(2))
    assertFalse(rs.wasNull())
    assertTrue(rs.isFirst && rs.next() && rs.isLast)
    assertEquals((0, 0.toShort), (rs.getInt(2), rs.getShort("b")))
    // Numeric getters give 0 for the missing value, and wasNull then turns true.
    assertTrue(rs.wasNull())
    assertEquals(2, rs.getRow)
    // Moving past the end keeps returning false and leaves the cursor after the last row.
    assertFalse(rs.next() || rs.next())
    assertTrue(rs.isAfterLast)
    assertTrue(rs.previous())
    assertEquals("y", rs.getString(1))
    assertTrue(rs.previous())
    // previous walks back to the first row, then before it, where it returns false.
    assertFalse(rs.previous() || rs.previous())
    assertTrue(rs.next())
    assertEquals("x", rs.getString(1))
    // absolute(10) past the end and absolute(-5) before the start both return false, and the
    // latter leaves the cursor before the first row.
    assertTrue(rs.relative(1) && rs.first() && rs.last() && !rs.absolute(10) && rs.absolute(-5) == false && rs.isBeforeFirst)
    throws[SQLException](rs.getString("c"))
    rs.next()
    // An unknown label and index 3 both throw.
    throws[SQLException](rs.getString(3))

    // The metadata reports two columns, and a label beyond them is null rather than an exception.
    assertEquals((2, "a", "b", null), (rs.getMetaData.getColumnCount, rs.getMetaData.getColumnLabel(1), rs.getMetaData.getColumnLabel(2), rs.getMetaData.getColumnLabel(3)))
    throws[SQLFeatureNotSupportedException](rs.updateString(1, "z"))
    rs.clearWarnings()
    var updates = 0
    // Updates are unsupported until withUpdateHandler attaches a handler, which then runs once per
    // update call.
    rs.withUpdateHandler(updates += 1).updateInt("b", 1)
    assertEquals(1, updates)
    assertFalse(rs.isClosed)
    rs.close()
    assertTrue(rs.isClosed)
    throws[SQLException](rs.next())
    // Once closed, both navigation and reads throw.
    throws[SQLException](rs.getString(1))
  }

  @Test def staticResultSetReadsSubtypesAndRowsWithoutLabels(): Unit = {
    val stream = new ByteArrayInputStream(Array[Byte](1))
    // Rows without labels: the widest row sets the column count to 2, and the short row reads as
    // null.
    val rs = StaticResultSet(Array(Array[Any](stream, true), Array[Any](null)))
    assertEquals(2, rs.getMetaData.getColumnCount)
    rs.next()
    assertSame(stream, rs.getBinaryStream(1))
    // Values come back as the same object, from the typed getters too.
    assertSame(stream, rs.getObject(1, classOf[InputStream]))
    assertTrue(rs.getBoolean(2))
    rs.next()
    throws[SQLException](rs.getObject(3))
    assertNull(rs.getObject(1))
    assertTrue(rs.wasNull())
    assertFalse(StaticResultSet.empty.next())
    // A result set with no row data, or with labels but no rows, has no rows.
    assertFalse(StaticResultSet(List("a")).next())
  }

  @Test def databaseUtilIteratesAndReadsNullableColumns(): Unit = {
    val rs = StaticResultSet(List("s", "i", "b", "h"), Map("s" -> "x", "i" -> 1, "b" -> true, "h" -> 3.toShort), Map("i" -> 2))
    // The row is passed implicitly to the read helpers. They wrap each value in Optional and give
    // empty when the column is missing from the row.
    val rows = DatabaseUtil.iterate(rs).map { implicit row =>
      (DatabaseUtil.readString("s"), DatabaseUtil.readInt("i"), DatabaseUtil.readBoolean("b"), DatabaseUtil.readShort("h"))
    }.toList
    assertEquals(List((Optional.of("x"), Optional.of(1), Optional.of(true), Optional.of(3.toShort)),
      (Optional.empty, Optional.of(2), Optional.empty, Optional.empty)), rows)
    // Line breaks and the indentation after them become single spaces, and the blank line and
    // trailing newline disappear.
    assertEquals("SELECT * FROM t WHERE a = 1", DatabaseUtil.safeQuery("SELECT *\n  FROM t\r\n\n WHERE a = 1\n"))
  }

  @Test def mockedDataSourceAnswersWithTheFirstMatchingPattern(): Unit = {
    val dataSource = new MockedDataSource(
      "FROM users".r -> (List("name") -> List(Map("name" -> "ann"), Map("name" -> "bob"))),
      "FROM".r -> (List("n") -> List(Map("n" -> 1))))
    def query(sql: String): ResultSet = dataSource.getConnection("u", "p").prepareStatement(sql).executeQuery()
    val users = query("SELECT name FROM users")
    assertEquals(List("ann", "bob"), DatabaseUtil.iterate(users).map(_.getString("name")).toList)
    // A result set from the mock links back to a statement.
    assertNotNull(users.getStatement)
    val other = query("SELECT n FROM other")
    assertTrue(other.next())
    assertEquals(1, other.getInt(1))
    // A query that matches no pattern gets an empty result.
    assertFalse(query("DELETE x").next())
    assertFalse(dataSource.isWrapperFor(classOf[ResultSet]))
    // The data source wraps no ResultSet, so unwrap throws.
    throws[SQLException](dataSource.unwrap(classOf[ResultSet]))
  }
}
