package unnamed

import org.eclipse.jgit.diff.Edit
import org.eclipse.jgit.diff.EditList
import org.eclipse.jgit.diff.HistogramDiff

object DiffEngine {

    /**
     * Diffs [left] against [right] line by line after normalizing the lines with [mode].
     *
     * Changed blocks with as many removed as added lines additionally carry
     * word highlights for each pair of lines.
     */
    fun diffLines(left: List<String>, right: List<String>, mode: CompareMode): List<DiffBlock> {
        // Lines are matched in normalized form, but buildRows reads the raw left and right lines
        // for word highlights.
        val edits = HistogramDiff().diff(
            LineComparator,
            LineSequence.create(left, mode),
            LineSequence.create(right, mode)
        )
        return buildRows(left, right, edits, mode)
    }

    /** Word-level diff of two single lines. */
    fun diffWords(left: String, right: String, mode: CompareMode): WordSpans {
        // Very long lines are not diffed word by word.
        if (left.length >= 3_000 || right.length >= 3_000) {
            return WordSpans.empty()
        }
        val a = WordSequence.tokenize(left, mode)
        val b = WordSequence.tokenize(right, mode)
        val diff = HistogramDiff()
        // With no fallback, a region HistogramDiff cannot split is reported as one replaced span
        // rather than diffed by another algorithm.
        diff.setFallbackAlgorithm(null)
        val leftSpans = mutableListOf<WordDiff>()
        val rightSpans = mutableListOf<WordDiff>()
        for (edit in diff.diff(WordComparator, a, b)) {
            // An empty range on one side yields no span, so the two lists can differ in length.
            a.rangeOf(edit.beginA, edit.endA)?.let { leftSpans.add(it) }
            b.rangeOf(edit.beginB, edit.endB)?.let { rightSpans.add(it) }
        }
        return WordSpans(leftSpans, rightSpans)
    }

    /**
     * The lines of one document — [left] when [side] is `true`, otherwise
     * [right] — with the rows in [range] replaced by the other document's
     * lines of those rows.
     */
    fun spliceRange(
        blocks: List<DiffBlock>, left: List<String>, right: List<String>,
        range: IntRange, side: Boolean
    ): List<String> {
        val destination = if (side) left else right
        val source = if (side) right else left
        val sideNumber: (DiffBlock) -> Int? = if (side) DiffBlock::leftLine else DiffBlock::rightLine
        val otherNumber: (DiffBlock) -> Int? = if (side) DiffBlock::rightLine else DiffBlock::leftLine

        val rows = blocks.slice(range)
        val destinationLines = rows.mapNotNull(sideNumber)
        // Line numbers index into source; rows without a line on the other side contribute
        // nothing.
        val sourceLines = rows.mapNotNull(otherNumber).map { source[it] }

        // Without a line of this side in the range, insert after the last line
        // of this side that comes before the range.
        val replaceStart = destinationLines.firstOrNull()
            ?: (blocks.take(range.first).lastOrNull { sideNumber(it) != null }?.let { sideNumber(it)!! + 1 }
                ?: 0)
        // With no line of this side in the range, nothing is removed and the source lines are
        // inserted at replaceStart. For example, if the rows hold only right lines and the
        // preceding left line is 5, they go in at 6.
        val replaceEnd = destinationLines.lastOrNull()?.plus(1) ?: replaceStart

        return destination.subList(0, replaceStart) + sourceLines +
            destination.subList(replaceEnd, destination.size)
    }

    /** The maximal runs of consecutive changed rows, as row ranges. */
    fun changedRanges(blocks: List<DiffBlock>): List<IntRange> {
        val ranges = mutableListOf<IntRange>()
        var start = -1
        for (i in blocks.indices) {
            if (blocks[i].isChanged()) {
                if (start < 0) start = i
            } else if (start >= 0) {
                // For example, changed flags F,T,T,F,T give 1..2 and 4..4.
                ranges.add(start..i - 1)
                start = -1
            }
        }
        // Close a run that reaches the last row.
        if (start >= 0) {
            ranges.add(start..blocks.size - 1)
        }
        return ranges
    }

    private fun buildRows(
        left: List<String>, right: List<String>, edits: EditList, mode: CompareMode
    ): List<DiffBlock> {
        val blocks = ArrayList<DiffBlock>(maxOf(left.size, right.size))
        var l = 0
        var r = 0

        fun equalTo(edit: Edit) {
            while (l < edit.beginA) blocks.add(DiffBlock(l++, r++, null, null))
            // Unchanged rows advance both sides together, so the right side must land exactly on
            // the edit's start.
            if (r != edit.beginB) {
                throw IllegalStateException("the edit list is out of order: $edit reached with the right side at line $r")
            }
        }

        for (edit in edits) {
            equalTo(edit)
            val removed = edit.endA - edit.beginA
            val added = edit.endB - edit.beginB
            // For example, 3 removed and 1 added lines give one changed row without highlights,
            // then two removed rows.
            val pairs = minOf(removed, added)
            // Word-diff only blocks with as many removed as added lines.
            val wordLevel = removed == added
            for (k in 0 until pairs) {
                val spans = if (wordLevel) diffWords(left[l], right[r], mode) else WordSpans.empty()
                blocks.add(DiffBlock(
                    l++, r++, DiffColors.DIFF_CHANGED, DiffColors.DIFF_CHANGED,
                    spans.left, spans.right
                ))
            }
            repeat(removed - pairs) {
                blocks.add(DiffBlock(l++, null, DiffColors.DIFF_REMOVED, DiffColors.DIFF_FILLER))
            }
            repeat(added - pairs) {
                blocks.add(DiffBlock(null, r++, DiffColors.DIFF_FILLER, DiffColors.DIFF_ADDED))
            }
        }
        // After the last edit both sides must have equally many unchanged lines, which pair one to
        // one.
        if (left.size - l != right.size - r) {
            throw IllegalStateException("the edit list leaves unequal tails: ${left.size - l} lines left, ${right.size - r} right")
        }
        while (l < left.size) blocks.add(DiffBlock(l++, r++, null, null))
        return blocks
    }

}
