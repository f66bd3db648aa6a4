/*
 * Builds a feed preview from an article body. The body is split into paragraphs at blank lines.
 * When the text after the third paragraph is longer than the first three together, the preview
 * keeps two paragraphs and a shortened third that ends in an ellipsis. Lengths count
 * user-perceived characters, with emoji sequences merged into single units, so shortening never
 * splits one.
 */
package org.elderel.app.feed

import java.text.BreakIterator
import java.util.Locale

data class ArticlePreview(val text: String, val isTruncated: Boolean) {
    companion object {
        fun from(body: String): ArticlePreview {
            // Line endings are normalised, then split on one or more blank or whitespace-only
            // lines.
            val paragraphs = body
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .split(Regex("\n[\\t ]*\n(?:[\\t ]*\n)*"))
                .map { it.trim() }
                .filter { it.isNotEmpty() }

            // Truncate only when the text after the first three paragraphs outweighs those three.
            if (paragraphs.size <= 3) {
                // The original body is returned, keeping its own line breaks and spacing.
                return ArticlePreview(text = body, isTruncated = false)
            }

            val remainingVisible = paragraphs.drop(3).sumOf { it.characters().size }
            val firstThreeParagraphsVisible = paragraphs.take(3).sumOf { it.characters().size }
            // With three 100-character paragraphs, 300 remaining characters keep the full body;
            // 301 truncate it.
            if (remainingVisible <= firstThreeParagraphsVisible) {
                return ArticlePreview(text = body, isTruncated = false)
            }

            // Drops three characters to make room for "...", so the length stays the same; a
            // paragraph of three or fewer characters becomes just "...".
            val truncatedParagraph = paragraphs[2].characters().dropLast(3).joinToString("") + "..."
            val preview = buildList {
                addAll(paragraphs.take(2))
                add(truncatedParagraph)
            }.joinToString("\n\n")

            return ArticlePreview(text = preview, isTruncated = true)
        }

        private fun String.characters(): List<String> {
            val boundary = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(this@characters) }
            val graphemes = mutableListOf<String>()
            var start = boundary.first()
            var end = boundary.next()

            while (end != BreakIterator.DONE) {
                val grapheme = substring(start, end)
                val first = grapheme.codePointAt(0)
                val previous = graphemes.lastOrNull()

                // Keep grapheme clusters whole before counting them; this covers emoji joins,
                // skin-tone modifiers, variation selectors, tag sequences, and regional-indicator flags.
                if (previous != null &&
                    (previous.codePointBefore(previous.length) == 0x200D ||
                        first == 0x200D ||
                        first in 0x1F3FB..0x1F3FF ||
                        first in 0xFE00..0xFE0F ||
                        first in 0xE0020..0xE007F ||
                        first in 0x1F1E6..0x1F1FF && previous.codePoints().allMatch { it in 0x1F1E6..0x1F1FF } &&
                        previous.codePointCount(0, previous.length) % 2 == 1)
                ) {
                    // Regional indicators join the previous cluster only while it holds an odd
                    // number of them, so four in a row give two flags.
                    graphemes[graphemes.lastIndex] = previous + grapheme
                } else {
                    graphemes.add(grapheme)
                }
                start = end
                end = boundary.next()
            }

            return graphemes
        }
    }
}
