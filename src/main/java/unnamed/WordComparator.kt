/*
 * Compares word tokens by plain string equality, with a matching hash, for JGit's histogram word
 * diff.
 */
package unnamed

import org.eclipse.jgit.diff.SequenceComparator

internal object WordComparator : SequenceComparator<WordSequence>() {

    override fun equals(a: WordSequence, ai: Int, b: WordSequence, bi: Int): Boolean =
        a.getWord(ai) == b.getWord(bi)

    override fun hash(seq: WordSequence, i: Int): Int = seq.getWord(i).hashCode()

}
