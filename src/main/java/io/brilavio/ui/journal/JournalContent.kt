/*
 * Splits entry text at the first "\nOutput:\n" into trimmed metadata and output, giving null
 * output when the marker is missing or the output is blank.
 */
package io.brilavio.ui.journal

fun splitJournalContent(content: String): Pair<String, String?> {
  val marker = "\nOutput:\n"
  val index = content.indexOf(marker)
  if (index < 0) return content to null
  return content.substring(0, index).trimEnd() to content.substring(index + marker.length).trim().ifEmpty { null }
}
