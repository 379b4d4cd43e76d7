/*
 * Pairs the changed character spans of the left and right lines.
 */
package unnamed

data class WordSpans(val left: List<WordDiff>, val right: List<WordDiff>) {
    companion object {
        private val EMPTY = WordSpans(emptyList(), emptyList())
        fun empty() = EMPTY
    }
}
