/*
 * An in-memory, read-only JDBC ResultSet over a two-dimensional array of row values, with a
 * scrollable cursor and column access by 1-based index or by label. The companion's factories turn
 * maps into that array, using the first row's keys or a label list as the column order and labels.
 * The class keeps a single cursor index that moves between -1 (before first) and data.length
 * (after last); read checks that cursor and the column, records nullness for wasNull, and returns
 * the value only when it fits the requested type. Updates go to a handler that throws
 * SQLFeatureNotSupportedException unless one is supplied.
 */
package com.cydano.peputil.sql

import com.cydano.peputil.collection.OrderedMap

import scala.reflect.ClassTag

object StaticResultSet {

  def apply(data: Array[Array[Any]], columnLabels: Array[String] = Array.empty, statement: java.sql.Statement = null): StaticResultSet =
    new StaticResultSet(data, columnLabels, statement)

  /**
   * The first map fixes the column order and the labels, and each later map is looked up only by
   * those labels, so extra keys are dropped and missing ones stay null. For example, first (a->1,
   * b->2) and then Map(b->3, c->4) give rows [1,2] and [null,3] labelled a,b.
   */
  def apply(statement: java.sql.Statement, first: OrderedMap[String, Any], values: Map[String, Any]*): StaticResultSet =
    if (first.isEmpty && values.isEmpty)
      empty
    else {
      // Maps each label to its array position. If first is empty but values are not, every row
      // gets width zero.
      val labels = first.keys.zipWithIndex.toMap
      val array = Array.ofDim[Array[Any]](values.length + 1)
      var rowArray = Array.ofDim[Any](first.size)

      first.foreach { case (key, value) => rowArray(labels(key)) = value }
      array(0) = rowArray

      var i = 1
      while (i <= values.length) {
        val v = values(i - 1)
        // A fresh array for each row keeps rows from sharing storage.
        rowArray = Array.ofDim[Any](first.size)
        labels.foreach { case (label, index) =>
          v.get(label).foreach { columnValue =>
            rowArray(index) = columnValue
          }
        }
        array(i) = rowArray
        i += 1
      }
      apply(array, first.keys.toArray, statement)
    }

  def apply(first: OrderedMap[String, Any], values: Map[String, Any]*): StaticResultSet =
    apply(null, first, values: _*)

  /**
   * The labels give the column order, and the head map becomes the leading row, with absent labels
   * stored as null through orNull. A null or empty values list yields an empty result set even
   * when labels are given.
   */
  def apply(statement: java.sql.Statement, labels: List[String], values: Map[String, Any]*): StaticResultSet =
    if (values == null || values.isEmpty) empty else {
      val first = labels.map(label => label -> values.head.get(label).orNull)
      apply(statement, OrderedMap(first: _*), values.tail: _*)
    }

  def apply(labels: List[String], values: Map[String, Any]*): StaticResultSet =
    apply(null, labels, values: _*)

  def empty: StaticResultSet =
    new StaticResultSet(Array.empty)
}

final class StaticResultSet private(
  data: Array[Array[Any]],
  columnLabels: Array[String] = Array.empty,
  statement: java.sql.Statement = null,
  onUpdate: () => Unit = () => throw new java.sql.SQLFeatureNotSupportedException
) extends UnUpdatableResultSet with NoWrapper with CanBeClosed {

  /**
   * A constructor that takes a Runnable as the update handler, for callers that cannot pass a
   * Scala function.
   */
  def this(
    data: Array[Array[Any]],
    columnLabels: Array[String],
    statement: java.sql.Statement,
    updateHandler: Runnable
  ) = this(data, columnLabels, statement, () => updateHandler.run())

  private[this] def copy(
    data: Array[Array[Any]] = this.data,
    columnLabels: Array[String] = this.columnLabels,
    statement: java.sql.Statement = null,
    onUpdate: () => Unit = this.onUpdate
  ): StaticResultSet =
    // The statement parameter defaults to null, so Option falls back to the current statement;
    // passing null therefore keeps the existing one.
    new StaticResultSet(data, columnLabels, Option(statement) getOrElse this.statement, onUpdate)

  def withStatement(statement: java.sql.Statement): StaticResultSet =
    copy(statement = statement)

  def withUpdateHandler(handler: => Unit): StaticResultSet =
    // The handler is by-name, so it is evaluated on every update() call, not when it is set.
    copy(onUpdate = () => handler)

  /**
   * Only the column count and labels come from the data; every other property reports a fixed
   * zero, empty, false or unknown value.
   */
  object MetaData extends java.sql.ResultSetMetaData with NoWrapper {

    override def isDefinitelyWritable(column: Int): Boolean = false

    override def getScale(column: Int): Int = 0

    override def isCurrency(column: Int): Boolean = false

    override def getColumnType(column: Int): Int = 0

    override def getColumnClassName(column: Int): String = null

    override def getColumnDisplaySize(column: Int): Int = 0

    override def getColumnCount(): Int = columnCount

    override def getPrecision(column: Int): Int = 0

    override def isCaseSensitive(column: Int): Boolean = true

    override def getColumnLabel(column: Int): String =
      // Columns are 1-based; applyOrElse gives null for column 0 or any column beyond the labels,
      // including when no labels were given.
      columnLabels.applyOrElse(column - 1, (_: Int) => null)

    override def isSearchable(column: Int): Boolean = false

    override def getCatalogName(column: Int): String = ""

    override def getColumnName(column: Int): String = ""

    override def isNullable(column: Int): Int = java.sql.ResultSetMetaData.columnNullableUnknown

    override def isReadOnly(column: Int): Boolean = true

    override def getColumnTypeName(column: Int): String = ""

    override def getSchemaName(column: Int): String = ""

    override def getTableName(column: Int): String = ""

    override def isSigned(column: Int): Boolean = false

    override def isWritable(column: Int): Boolean = false

    override def isAutoIncrement(column: Int): Boolean = false
  }

  /**
   * Uses the label count when there are labels; otherwise it uses the widest row. With no labels
   * and rows of width 2 and 3, it gives 3.
   */
  private[this] val columnCount: Int =
    Option(columnLabels.length).filter(_ > 0) getOrElse {
      if (data.isEmpty) 0 else data.map(_.length).max
    }

  private[this] def unsupported: Nothing =
    throw new java.sql.SQLFeatureNotSupportedException

  /**
   * Starts at the row count; setFetchSize only stores a new value, and nothing else reads it.
   */
  private[this] var fetchSize: Int = data.length

  /**
   * This is a 0-based row index: -1 means before first and data.length means after last.
   */
  private[this] var currentIndex: Int = -1

  private[this] var wasNullRecently: Boolean = false

  private[this] def isValidIndex: Boolean =
    data.length > 0 && currentIndex >= 0 && currentIndex < data.length

  private[this] def noOp(): Unit =
    {}

  override def getType(): Int = java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE

  override def next(): Boolean =
    requireOpen {
      // The index is clamped, so repeated calls stop at after-last (data.length).
      currentIndex = Math.min(currentIndex + 1, data.length)
      isValidIndex
    }

  override def previous(): Boolean =
    requireOpen {
      // The index is clamped at -1, so from after-last it lands on the last row and returns true
      // when data is non-empty.
      currentIndex = Math.max(currentIndex - 1, -1)
      currentIndex >= 0 && data.length > 0
    }

  override def isAfterLast(): Boolean =
    requireOpen(currentIndex >= data.length)

  override def isBeforeFirst(): Boolean =
    requireOpen(currentIndex < 0)

  override def beforeFirst(): Unit =
    requireOpen(currentIndex = -1)

  override def first(): Boolean =
    requireOpen {
      currentIndex = 0
      isValidIndex
    }

  override def last(): Boolean =
    requireOpen {
      // With no rows this sets -1, which is before first, and returns false.
      currentIndex = data.length - 1
      isValidIndex
    }

  override def isLast(): Boolean =
    requireOpen {
      currentIndex == data.length - 1 && data.length > 0
    }

  override def isFirst(): Boolean =
    requireOpen {
      currentIndex == 0 && data.length > 0
    }

  override def updateRow(): Unit = unsupported

  override def insertRow(): Unit = unsupported

  override def getMetaData(): java.sql.ResultSetMetaData = requireOpen(MetaData)

  /**
   * The row number is 1-based and clamped to before-first or after-last, and negative rows do not
   * count from the end. With 3 rows, absolute(5) gives index 3, after last, and false;
   * absolute(-2) gives index -1.
   */
  override def absolute(row: Int): Boolean = requireOpen {
    currentIndex = row - 1
    currentIndex = Math.max(currentIndex, -1)
    currentIndex = Math.min(currentIndex, data.length)
    isValidIndex
  }

  override def moveToInsertRow(): Unit =
    unsupported

  override def rowInserted(): Boolean =
    requireOpen(false)

  /**
   * Returns 0 when the cursor is before first or after last.
   */
  override def getRow(): Int = requireOpen {
    if (isValidIndex)
      currentIndex + 1
    else
      0
  }

  override def getHoldability(): Int = requireOpen(java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT)

  override def afterLast(): Unit =
    requireOpen(currentIndex = data.length)

  override def refreshRow(): Unit =
    requireOpen(noOp())

  override def deleteRow(): Unit = unsupported

  override def setFetchDirection(direction: Int): Unit =
    requireOpen(noOp())

  override def getFetchDirection(): Int =
    requireOpen(java.sql.ResultSet.FETCH_UNKNOWN)

  override def close(): Unit =
    super.close()

  /**
   * Counts from the cursor itself, so from after-last relative(-1) lands on the last row. At row 2
   * of 3, relative(1) calls absolute(3) and lands on the last row.
   */
  override def relative(rows: Int): Boolean =
    absolute(currentIndex + 1 + rows)

  override def rowUpdated(): Boolean =
    requireOpen(false)

  override def moveToCurrentRow(): Unit =
    requireOpen(noOp())

  override def isClosed: Boolean = super.isClosed

  override def getWarnings(): java.sql.SQLWarning = null

  override def getCursorName(): String = unsupported

  override def getStatement(): java.sql.Statement =
    requireOpen(statement)

  override def setFetchSize(rows: Int): Unit =
    requireOpen(fetchSize = rows)

  override def rowDeleted(): Boolean =
    requireOpen(false)

  override def getRowId(columnIndex: Int): java.sql.RowId = unsupported

  override def getRowId(columnLabel: String): java.sql.RowId = unsupported

  override def getConcurrency(): Int =
    requireOpen(java.sql.ResultSet.CONCUR_READ_ONLY)

  override def getFetchSize(): Int =
    requireOpen(fetchSize)

  override def cancelRowUpdates(): Unit = unsupported

  /**
   * Runs the handler chosen at construction or through withUpdateHandler; by default it throws.
   */
  override protected def update(): Unit = onUpdate()

  override protected def read[T](columnIndex: Int)(implicit classTag: ClassTag[T]): T =
    requireOpen {
      if (!isValidIndex)
        throw new java.sql.SQLException("Invalid row number.")
      else if (columnIndex <= 0 || columnIndex > Math.min(columnCount, data(currentIndex).length))
        throw new java.sql.SQLException("Invalid column index.")
      else {
        val value = data(currentIndex)(columnIndex - 1)
        val clazz = classTag.runtimeClass
        if (value == null) {
          wasNullRecently = true
          null.asInstanceOf[T]
        } else {
          wasNullRecently = false
          // A value of the requested type or a subtype is returned. Any other type yields null
          // while wasNull() stays false.
          if (clazz.isInstance(value))
            value.asInstanceOf[T]
          else
            null.asInstanceOf[T]
        }
      }
    }

  /**
   * The label is resolved before the cursor and column checks, so an unknown label throws even
   * when no row is selected.
   */
  override protected def read[T](columnLabel: String)(implicit classTag: ClassTag[T]): T =
    requireOpen(read[T](findColumn(columnLabel)))

  override def wasNull(): Boolean = requireOpen(wasNullRecently)

  /**
   * The match is exact and case-sensitive, and for duplicate labels the first occurrence wins.
   * Unlike most methods here, this one is not wrapped in requireOpen.
   */
  override def findColumn(columnLabel: String): Int = {
    val index = columnLabels.indexOf(columnLabel)
    if (index < 0)
      throw new java.sql.SQLException("no such column label")
    index + 1
  }
}
