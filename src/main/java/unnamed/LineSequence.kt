package unnamed

import org.eclipse.jgit.diff.Sequence

/**
 * Adapts a list of lines, normalized by the comparison mode, to JGit's [Sequence].
 */
internal class LineSequence private constructor(private val lines: List<String>) : Sequence() {

    override fun size(): Int = lines.size

    fun getLine(i: Int): String = lines[i]

    companion object {

        /**
         * Normalizing once here lets LineComparator use plain string equality and hashes that
         * agree with it.
         */
        fun create(lines: List<String>, mode: CompareMode): LineSequence =
            LineSequence(lines.map { mode.normalize(it) })

    }

}
