package com.cydano.peputil

object FormatUtil {

  sealed abstract class Alignment

  object Alignment extends CompanionObject[Alignment] {

    case object Left extends Alignment

    case object Right extends Alignment

  }

  final case class CellIndex(
    rowIndex: Int,
    columnIndex: Int,
  )

  final case class Format(
    alignment: Alignment = Alignment.Right,
    prefix: String = "",
    suffix: String = "",
    render: (CellIndex, Any) => String = (_, s) => s.toString,
  )

  def renderTable(table: Seq[Seq[Any]], formats: Seq[Format] = Seq(Format(alignment = Alignment.Left)), defaultFormat: Format = Format(alignment = Alignment.Right, prefix = " ")): String =
    if (table.isEmpty) "" else {

      val numberOfColumns = table.map(_.size).max

      // Missing cells in short rows stay empty, so every row supplies one argument per column.
      val stringTable = Array.fill(table.size)(Array.fill(numberOfColumns)(""))

      val columnFormats = Array.fill(numberOfColumns)(defaultFormat)
      // Formats apply by position, and there must not be more than the widest row's column count.
      formats.zipWithIndex.map(_.swap).foreach(((i: Int, format: Format) =>
        columnFormats(i) = format
      ).tupled)

      val columnWidths = Array.ofDim[Int](numberOfColumns)

      table.zipWithIndex.foreach { case (row, rix) =>
        row.zipWithIndex.foreach { case (cell, cix) =>
          val rendered = columnFormats(cix).render(CellIndex(rix, cix), cell)
          columnWidths(cix) = Math.max(columnWidths(cix), rendered.length)
          stringTable(rix)(cix) = rendered
        }
      }

      // one padded "%s" specifier per column, wrapped in the column's prefix and suffix
      val format = columnWidths.zipWithIndex.map { case (_, ix) =>
        val columnFormat = columnFormats(ix)
        val align = columnFormat.alignment match {
          case Alignment.Left => "-"
          case _ => ""
        }
        val width = columnWidths(ix)
        // With width 5, Left and prefix " ", this gives " %-5s"; with width 0 it gives " %s". Prefix
        // and suffix are part of the format pattern, so a literal percent sign must be written "%%".
        s"${columnFormat.prefix}%${if (width > 0) s"$align$width" else ""}s${columnFormat.suffix}"
      }.mkString("")

      val stringBuilder = new StringBuilder

      stringTable.indices.foreach { rix =>
        // This strips the padding that left alignment adds after the last column.
        stringBuilder.append(StringUtil.rtrim(String.format(format, stringTable(rix): _*), " "))
        stringBuilder.append('\n')
      }

      stringBuilder.result()

    }

}
