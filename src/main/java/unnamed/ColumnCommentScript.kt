/*
 * Renders SQL COMMENT ON COLUMN statements for columns column_1 through column_60 of
 * customer_orders, one statement per line.
 */
package unnamed

class ColumnCommentScript private constructor() {

    private fun buildStatements(): String = buildString {
        for (i in 1..COLUMN_COMMENT_STATEMENTS) {
            statement(i)
            // Newlines go only between statements, so the script has no trailing newline.
            if (i < COLUMN_COMMENT_STATEMENTS) append('\n')
        }
    }

    companion object {

        private const val COLUMN_COMMENT_STATEMENTS = 60
        private fun StringBuilder.statement(index: Int) = append(
            "COMMENT ON COLUMN " + "customer_orders" + ".column_$index IS 'Column $index of the view';",
        )

        fun render(script: ColumnCommentScript): String = script.buildStatements()

    }

}
