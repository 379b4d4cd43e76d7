package unnamed

import javafx.scene.paint.Color

enum class CompareMode {
    EXACT, IGNORE_LEADING, IGNORE_TRAILING, IGNORE_CHANGE, IGNORE_ALL;

    /** The line with its whitespace runs treated as WordSequence.applyMode treats them. */
    fun normalize(line: String): String = when (this) {
        EXACT -> line
        IGNORE_LEADING -> line.replace(LEADING, "")
        IGNORE_TRAILING -> line.replace(TRAILING, "")
        IGNORE_CHANGE -> line.replace(TRAILING, "").replace(RUN, " ")
        IGNORE_ALL -> line.replace(RUN, "")
    }

    private companion object {
        // The same code points as WordSequence.isSpaceCodePoint.
        const val SPACE = "[\\p{javaWhitespace}\\p{javaSpaceChar}]+"
        val RUN = Regex(SPACE)
        val LEADING = Regex("^$SPACE")
        val TRAILING = Regex("$SPACE$")
    }
}

enum class DiffColors(val color: Color) {
    DIFF_CHANGED(Color.web("#dbe9fb")),
    DIFF_REMOVED(Color.web("#fbdcdc")),
    DIFF_ADDED(Color.web("#dcf5dc")),
    DIFF_FILLER(Color.web("#eeeeee")),
    DIFF_WORD(Color.web("#a9c8f5")),
}

/** A character span `[from, to)` of one line. */
data class WordDiff(val from: Int, val to: Int)

/** One aligned row: the line of each side, or null where that side has none. */
data class DiffBlock(
    val leftLine: Int?,
    val rightLine: Int?,
    val leftColor: DiffColors?,
    val rightColor: DiffColors?,
    val leftWords: List<WordDiff> = emptyList(),
    val rightWords: List<WordDiff> = emptyList(),
) {
    fun isChanged() = leftColor != null || rightColor != null
}

enum class ApplyDirection { TO_RIGHT, TO_LEFT }
