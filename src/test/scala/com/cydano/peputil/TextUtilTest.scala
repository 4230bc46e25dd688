/*
 * Checks the text helpers through pairs of input and expected output: parsing words to booleans,
 * placeholder substitution and trimming, name case conversion, JSON and XML minifying, URL
 * building and table rendering. Each test calls a helper directly and compares exact strings. The
 * literals therefore fix the expected spacing, escaping and ordering.
 */
package com.cydano.peputil

import java.io.{ByteArrayOutputStream, StringWriter}

import com.cydano.peputil.FormatUtil.{Alignment, Format}
import com.cydano.peputil.net.HttpProtocol
import org.junit.Assert._
import org.junit.Test

class TextUtilTest {

  @Test def booleanUtilReadsWordsWithDefaults(): Unit = {
    // Matching ignores case but not surrounding whitespace, so " yes" parses to None.
    assertEquals(Some(true), BooleanUtil.stringToBoolean("YES"))
    assertEquals(Some(false), BooleanUtil.stringToBoolean("nope"))
    assertEquals(None, BooleanUtil.stringToBoolean(" yes"))
    // An unrecognized word falls back to the default named by the method.
    assertTrue(BooleanUtil.stringToBooleanAssumeTrue("maybe"))
    assertFalse(BooleanUtil.stringToBooleanAssumeFalse("maybe"))
    assertTrue(BooleanUtil.stringToBooleanAssumeFalse("On"))
  }

  @Test def stringUtilSubstitutesTrimsAndStrips(): Unit = {
    // A placeholder missing from the map stays as written, so {y} survives.
    assertEquals("a1b{y}c", StringUtil.substitute("a{x}b{y}c", Map("x" -> 1)))
    // With prefix $ and postfix >, "$k>" is replaced and the "<" before it is kept. "$x" has no
    // postfix, so it is left alone.
    assertEquals("<v and $x", StringUtil.substitute("<$k> and $x", Map("k" -> "v"), prefix = "$", postfix = ">"))
    // An unclosed placeholder is left unchanged.
    assertEquals("a{x", StringUtil.substitute("a{x", Map("x" -> 1)))
    assertEquals("abc", StringUtil.from('a', 'b', 'c'))
    assertEquals("x--", StringUtil.ltrim("--x--", "-"))
    assertEquals("--x", StringUtil.rtrim("--x--", "-"))
    // The second argument is a set of characters, removed in any order from both ends.
    assertEquals("x", StringUtil.trim("-+x+-", "+-"))
    // Trimming a string made only of removable characters gives an empty string.
    assertEquals("", StringUtil.trim("---", (c: Char) => c == '-'))
    // Normalizing composes e plus the combining accent into the single precomposed character.
    assertEquals("\u00e9", StringUtil.normalize("e\u0301"))
    // The surrogate pair for one emoji is removed as a whole.
    assertEquals("ab", StringUtil.stripSurrogates("a\ud83d\ude00b"))
    assertEquals("ab", StringUtil.stripNonAscii("a\u00e9b"))
    // Non-ASCII letters count as alphanumeric, so é stays while the dash, the space and the
    // exclamation mark are removed.
    assertEquals("a1\u00e9", StringUtil.stripNonAlphaNumeric("a-1 \u00e9!"))
  }

  @Test def nameUtilChecksAndConvertsCases(): Unit = {
    assertTrue(NameUtil.isKebabCase("foo-bar"))
    assertTrue(NameUtil.isSnakeCase("foo_bar"))
    assertTrue(NameUtil.isCamelCase("fooBar") && NameUtil.isCamelCase("FooBar"))
    // "Foo-bar" is not kebab case because it has an upper-case letter.
    assertFalse(NameUtil.isCamelCase("foo_bar") || NameUtil.isKebabCase("Foo-bar"))
    assertEquals("foo-bar-baz", NameUtil.toKebabCase("FooBarBaz"))
    assertEquals("foo_bar", NameUtil.toSnakeCase("foo-bar"))
    assertEquals("FooBar", NameUtil.toUpperCamelCase("foo_bar"))
    assertEquals("fooBar", NameUtil.toCamelCase("foo-bar"))
    // An all-caps word converts to all lower case, not to "fOO".
    assertEquals("foo", NameUtil.toCamelCase("FOO"))
    assertEquals("aB", NameUtil.lowerCaseFirstCharacter("AB"))
    assertEquals("", NameUtil.upperCaseFirstCharacter(""))
    // A digit does not start a new word; the break comes only before the upper-case N.
    assertEquals(("version2_name", "version2-name"), (NameUtil.toSnakeCase("version2Name"), NameUtil.toKebabCase("version2Name")))
  }

  @Test def jsonUtilWritesStringsAndMinifies(): Unit = {
    val out = new ByteArrayOutputStream()
    JsonUtil.writeStringField("k", "v", out)
    out.write(',')
    JsonUtil.writeEscapedStringField("e", "a\"b\\c\nd\u00e9", out)
    // The plain writer copies the value as is. The escaping writer turns the quote, backslash and
    // newline into escape sequences and leaves é as raw UTF-8.
    assertEquals("\"k\":\"v\",\"e\":\"a\\\"b\\\\c\\nd\u00e9\"", out.toString("UTF-8"))

    val json = "{ \"a b\" : [1,\t\"x\\\" y\"]\n}"
    val minified = "{\"a b\":[1,\"x\\\" y\"]}"
    // Whitespace outside strings is dropped, while the space and escaped quote inside the string
    // survive, so the minifier must follow escapes inside strings.
    assertEquals(minified, JsonUtil.minify(json))
    val bytes = json.getBytes("UTF-8")
    assertEquals(minified, new String(JsonUtil.minify(bytes), "UTF-8"))
    // The byte-array variant must leave its input untouched.
    assertEquals(json, new String(bytes, "UTF-8"))
    val writer = new StringWriter()
    JsonUtil.minifyToWriter(bytes, writer)
    JsonUtil.minifyToWriterUnsafe(bytes, writer)
    // Both writer variants append to the same writer, so the output holds the minified text twice.
    assertEquals(minified + minified, writer.toString)
    assertArrayEquals(minified.getBytes("UTF-8"), JsonUtil.minifyToArray(json))
  }

  @Test def xmlUtilMinifiesTextTagsAndAttributes(): Unit = {
    // In text, whitespace runs collapse to one space and are trimmed next to tags. "<b />" loses
    // its inner space, but the double space inside the attribute value is kept.
    assertEquals("<a x=\"1  2\"><b/>text more<c/></a>",
      XmlUtil.minify("\n <a\n  x=\"1  2\">\n  <b />\n text  \n more\n <c\t/></a>"))
    // Single-quoted attributes and a DOCTYPE pass through unchanged.
    assertEquals("<a x='1' y='2'/><!DOCTYPE note SYSTEM \"note.dtd\">", XmlUtil.minify("<a x='1' y='2'/><!DOCTYPE note SYSTEM \"note.dtd\">"))
  }

  @Test def urlUtilBuildsAndEncodes(): Unit = {
    // Path segments encode space as "+" and "/" as %2F, and the empty segment disappears. Query
    // values and the fragment are encoded as well.
    assertEquals("http://example.com:8080/a+b/c%2Fd?q=x+y&r=%26#f%23",
      UrlUtil.build("example.com", List("a b", "", "c/d"), 8080, HttpProtocol.HTTP, Map("q" -> "x y", "r" -> "&"), Some("f#")))
    // The defaults give HTTPS with no port and a trailing slash for an empty path.
    assertEquals("https://h/", UrlUtil.build("h", Nil))
    val five = (1 to 5).map(i => s"k$i" -> s"v$i").toMap
    // Both sides iterate the same Map, so the parameters must follow the Map's own iteration
    // order.
    assertEquals(five.map { case (k, v) => s"$k=$v" }.mkString("https://h/?", "&", ""), UrlUtil.build("h", Nil, parameters = five))
    assertEquals("%C3%A9", UrlUtil.encode("\u00e9"))
  }

  @Test def formatUtilRendersAlignedTables(): Unit = {
    // The column widths are 3 and 2: "a" is padded to three characters and the number 1 sits
    // right-aligned under 22. The first row ends without the missing third column.
    assertEquals("a    1\nbbb 22 x\n", FormatUtil.renderTable(Seq(Seq("a", 1), Seq("bbb", 22, "x"))))
    val formats = Seq(Format(Alignment.Right, suffix = "|", render = (cell, v) => s"${cell.rowIndex}$v"), Format(Alignment.Left, prefix = "[", suffix = "]"))
    // The Right format's render prefixes the row index, so "a" in row 0 becomes "0a". The Left
    // format pads "b" to width 2 inside its brackets.
    assertEquals("0a|[b ]\n1c|[dd]\n", FormatUtil.renderTable(Seq(Seq("a", "b"), Seq("c", "dd")), formats))
    assertEquals("", FormatUtil.renderTable(Nil))
    // A column that is empty in every row is dropped along with its separator.
    assertEquals("a\nbb\n", FormatUtil.renderTable(Seq(Seq("a", ""), Seq("bb", ""))))
  }
}
