package fi.welvolio.hideit.ui.content

/**
 * Parses section headers from the full content string.
 *
 * Every line starting with `==` opens a section anchored at that line. Its title is the first
 * following line (before the next `==` line) that is not blank, does not start with `#`
 * (markdown heading) and does not start with `-` (markdown list item). When at least one
 * section is found, the first such qualifying line of the whole content is inserted at the
 * start as the document-title entry at offset 0.
 */
internal fun parseSections(content: String): List<Section> {
    // Collect (lineStartChar, line without trailing '\r') pairs
    data class LineInfo(val offset: Int, val text: String)
    val lines = mutableListOf<LineInfo>()
    var pos = 0
    while (pos < content.length) {
        val nl = content.indexOf('\n', pos)
        val end = if (nl < 0) content.length else nl
        // Offsets come from the raw content, so a stripped '\r' still counts toward later offsets.
        lines.add(LineInfo(pos, content.substring(pos, end).trimEnd('\r')))
        // A last line without '\n' is still kept, a trailing '\n' adds no empty line, and empty
        // content yields no sections.
        pos = if (nl < 0) content.length else nl + 1
    }

    val result = mutableListOf<Section>()
    for (i in lines.indices) {
        val line = lines[i]
        if (!line.text.startsWith("==")) continue
        // Look for the next title candidate after this sub-heading
        var titleCandidateOffset: Int? = null
        var titleCandidateText: String? = null
        for (j in i + 1 until lines.size) {
            if (lines[j].text.startsWith("==")) break  // another sub-heading — stop
            val t = lines[j].text
            if (t.isBlank() || t.startsWith("#") || t.startsWith("-")) continue
            titleCandidateOffset = lines[j].offset
            titleCandidateText = t.trim()
            break
        }
        // An '==' line with no qualifying line before the next '==' line produces no section.
        if (titleCandidateOffset != null && titleCandidateText != null) {
            result.add(Section(titleCandidateText, line.offset))
        }
    }

    // Document title: first title candidate line of the whole content
    if (result.isNotEmpty()) {
        // '==' lines are not excluded here, so a header line itself can become the document title.
        val docTitle = lines.firstOrNull { it.text.isNotBlank() && !it.text.startsWith("#") && !it.text.startsWith("-") }?.text?.trim()
        if (docTitle != null) {
            result.add(0, Section(docTitle, 0))
        }
    }

    return result
}

/**
 * Returns [sections] with all entries except the first sorted alphabetically (ignoring case).
 */
internal fun sortedSections(sections: List<Section>): List<Section> {
    if (sections.isEmpty()) return sections
    val first = sections.first()
    // sortedWith is stable, so titles equal ignoring case keep their original order.
    return listOf(first) + sections.drop(1).sortedWith { a, b -> a.title.lowercase().compareTo(b.title.lowercase()) }
}
