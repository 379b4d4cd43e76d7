/*
 * Checks DiffEngine's row pairing, colours and word spans, the per-mode whitespace normalization,
 * and splicing one change into either side.
 */
package unnamed

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DiffEngineTest {
    private val left = listOf("a", "b  c", "d")
    private val right = listOf("a", "b c", "d", "e")
    /**
     * Shared by the tests: the right side changes "b  c" to "b c" and adds "e".
     */
    private val exact = DiffEngine.diffLines(left, right, CompareMode.EXACT)

    @Test
    fun `rows, colours and word spans under each mode`() {
        val changed = DiffColors.DIFF_CHANGED
        // Word spans cover the extra spaces: columns 1 to 3 of "b  c" and 1 to 2 of "b c". The
        // added row has no left index, so it gets filler on the left and the added colour on the
        // right.
        assertEquals(listOf(
            DiffBlock(0, 0, null, null),
            DiffBlock(1, 1, changed, changed, listOf(WordDiff(1, 3)), listOf(WordDiff(1, 2))),
            DiffBlock(2, 2, null, null),
            DiffBlock(null, 3, DiffColors.DIFF_FILLER, DiffColors.DIFF_ADDED),
        ), exact)
        // Changed ranges are block indexes, here blocks 1 and 3.
        assertEquals(listOf(1..1, 3..3), DiffEngine.changedRanges(exact))
        val ignoreAll = DiffEngine.diffLines(left, right, CompareMode.IGNORE_ALL)
        // With all whitespace ignored, "b  c" matches "b c", so only the added row differs.
        assertEquals(listOf(3..3), DiffEngine.changedRanges(ignoreAll))
    }

    @Test
    fun `whitespace modes agree with the word highlights`() {
        val line = " \u00a0b  c\t"
        // In entry order the modes keep the line, strip leading space including the no-break
        // space, strip trailing space, collapse runs to single spaces, and drop all whitespace.
        assertEquals(listOf(line, "b  c\t", " \u00a0b  c", " b c", "bc"), CompareMode.entries.map { it.normalize(line) })
    }

    @Test
    fun `a change splices into either side, also where that side has no line`() {
        // true makes the left side receive the right's rows, so "b  c" becomes "b c".
        assertEquals(listOf("a", "b c", "d"), DiffEngine.spliceRange(exact, left, right, 1..1, true))
        assertEquals(listOf("a", "b  c", "d", "e"), DiffEngine.spliceRange(exact, left, right, 1..1, false))
        // The left side has no row 3, so receiving it adds "e". The other way, the right side
        // loses "e".
        assertEquals(listOf("a", "b  c", "d", "e"), DiffEngine.spliceRange(exact, left, right, 3..3, true))
        assertEquals(listOf("a", "b c", "d"), DiffEngine.spliceRange(exact, left, right, 3..3, false))
    }
}
