package unnamed

import org.eclipse.jgit.diff.SequenceComparator

/**
 * Compares whole lines; the comparison mode is applied when the lines are
 * normalized, so the comparison itself is the default string equality.
 */
internal object LineComparator : SequenceComparator<LineSequence>() {

    override fun equals(a: LineSequence, ai: Int, b: LineSequence, bi: Int): Boolean =
        a.getLine(ai) == b.getLine(bi)

    /**
     * The hash must agree with equals; both use the normalized text, so equal lines always hash
     * equal.
     */
    override fun hash(seq: LineSequence, i: Int): Int = seq.getLine(i).hashCode()

}
