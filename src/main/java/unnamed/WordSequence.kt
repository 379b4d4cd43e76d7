package unnamed

import org.eclipse.jgit.diff.Sequence

/**
 * Adapts the tokens of a line to JGit's [Sequence].
 * Whitespace tokens are dropped or normalized according to the comparison mode,
 * so ignored whitespace never affects the diff.
 */
internal class WordSequence private constructor(
    private val words: List<String>,
    // Character range [wordStarts[i], wordEnds[i]) of each word in the original line.
    private val wordStarts: IntArray,
    private val wordEnds: IntArray
) : Sequence() {

    override fun size(): Int = words.size

    fun getWord(i: Int): String = words[i]

    /** The character span covered by the words `[begin, end)`, or null when it collapsed to nothing. */
    fun rangeOf(begin: Int, end: Int): WordDiff? = when {
        // For example, words [1, 3) span wordStarts[1] to wordEnds[2]; an empty range is a pure
        // insertion point.
        begin >= end -> null
        else -> WordDiff(wordStarts[begin], wordEnds[end - 1])
    }

    companion object {

        fun tokenize(line: String, mode: CompareMode): WordSequence {
            val words = mutableListOf<String>()
            val starts = mutableListOf<Int>()
            val ends = mutableListOf<Int>()
            var index = 0
            while (index < line.length) {
                val begin = index
                // Stepping by code point keeps surrogate pairs inside one token.
                val codePoint = line.codePointAt(index)
                index += Character.charCount(codePoint)
                // A run of word code points or of space code points forms one token; any other
                // code point is a token by itself.
                if (isWordCodePoint(codePoint)) {
                    while (index < line.length && isWordCodePoint(line.codePointAt(index))) {
                        index += Character.charCount(line.codePointAt(index))
                    }
                } else if (isSpaceCodePoint(codePoint)) {
                    while (index < line.length && isSpaceCodePoint(line.codePointAt(index))) {
                        index += Character.charCount(line.codePointAt(index))
                    }
                }
                words.add(line.substring(begin, index))
                starts.add(begin)
                ends.add(index)
            }

            val keptWords = mutableListOf<String>()
            val keptStarts = mutableListOf<Int>()
            val keptEnds = mutableListOf<Int>()
            // isFirst and isLast refer to the full token list, so they mean leading and trailing
            // whitespace even though tokens are dropped.
            for (i in words.indices) {
                val word = applyMode(
                    mode, words[i], isFirst = i == 0, isLast = i == words.lastIndex
                )
                if (word != null) {
                    keptWords.add(word)
                    keptStarts.add(starts[i])
                    keptEnds.add(ends[i])
                }
            }
            // Kept offsets still index the original line, so highlights land on the raw text.
            return WordSequence(keptWords, keptStarts.toIntArray(), keptEnds.toIntArray())
        }

        private fun applyMode(
            mode: CompareMode, word: String, isFirst: Boolean, isLast: Boolean
        ): String? {
            // Tokens are never empty and all their code points share one class, so the first one
            // decides.
            if (!isSpaceCodePoint(word.codePointAt(0))) {
                return word
            }
            return when (mode) {
                CompareMode.EXACT -> word
                // The first token is leading, the last token trailing whitespace.
                CompareMode.IGNORE_LEADING -> if (isFirst) null else word
                CompareMode.IGNORE_TRAILING -> if (isLast) null else word
                // Non-trailing runs collapse to one space, so only the presence of spacing counts,
                // not its width.
                CompareMode.IGNORE_CHANGE -> if (isLast) null else " "
                CompareMode.IGNORE_ALL -> null
            }
        }

        // Letters, digits, underscores and combining marks form words.
        private fun isWordCodePoint(codePoint: Int): Boolean {
            if (Character.isLetterOrDigit(codePoint) || codePoint == '_'.code) {
                return true
            }
            val type = Character.getType(codePoint)
            return type == Character.NON_SPACING_MARK.toInt() ||
                type == Character.COMBINING_SPACING_MARK.toInt() ||
                type == Character.ENCLOSING_MARK.toInt()
        }

        /**
         * isSpaceChar adds no-break spaces, which isWhitespace excludes.
         */
        private fun isSpaceCodePoint(codePoint: Int): Boolean =
            Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)

    }

}
