/*
 * Fakes a JDBC DataSource whose connections answer SQL from a fixed table of regex-to-rows entries
 * given at construction. getConnection builds a Connection proxy that handles prepareStatement by
 * returning a PreparedStatement proxy. That statement's executeQuery looks up rows for the
 * prepared SQL and wraps them in a StaticResultSet that points back to the statement.
 */
package com.cydano.peputil.mocks

import java.io.PrintWriter
import java.sql.{Connection, PreparedStatement}
import java.util.logging.Logger

import com.cydano.peputil.sql.{NoWrapper, StaticResultSet}
import com.cydano.peputil.ReflectionUtil._
import javax.sql.DataSource

import scala.util.matching.Regex

class MockedDataSource(results: (Regex, (List[String], List[Map[String, Any]]))*) extends DataSource with NoWrapper {

  // Queries are answered with the rows of the first entry whose regex matches the SQL text
  override def getConnection(): Connection = proxy[Connection] {
    case (_, "prepareStatement", query :: Nil) =>
      proxy[PreparedStatement] {
        case (proxy, "executeQuery", Nil) =>
          // findFirstIn searches anywhere in the SQL, so an unanchored pattern such as "FROM
          // users" matches any query that contains that text.
          results.find { case (regex, _) => regex.findFirstIn(query.toString).isDefined } match {
            case Some((_, (labels, rows))) =>
              StaticResultSet(proxy, labels, rows: _*)
            case None =>
              // SQL that matches no entry gets an empty result set instead of an error.
              StaticResultSet.empty.withStatement(proxy)
          }
      }
  }
  override def getConnection(username: String, password: String): Connection = getConnection()

  override def setLogWriter(out: PrintWriter): Unit = ()

  override def getLoginTimeout(): Int = 0

  override def setLoginTimeout(seconds: Int): Unit = ()

  override def getParentLogger(): Logger = null

  override def getLogWriter(): PrintWriter = null

}
