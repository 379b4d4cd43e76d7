/*
 * Checks editor text as JSON on the calling thread. Old markers are cleared first, then Jackson's
 * streaming parser reads the document. The text must contain exactly one root value. The first
 * parse error is marked as a fixed five-column span.
 */
package unnamed

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParseException
import java.io.Reader

object JsonSyntaxChecker : (CodeEditor) -> Unit {
    private val jsonFactory = JsonFactory()

    override fun invoke(editor: CodeEditor) = check(editor)

    fun check(editor: CodeEditor) {
        editor.clearErrors()
        if (editor.document().isEmpty()) {
            return
        }
        val error = parseJson(editor.document().reader(0)) ?: return
        val location = error.location ?: return
        // Jackson uses -1 for an unknown position, which maps to 0. Known positions are converted
        // from 1-based to 0-based.
        val line = if (location.lineNr == -1) 0 else location.lineNr - 1
        val column = if (location.columnNr == -1) 0 else location.columnNr - 1
        editor.markError(line, column, column + 5, error.originalMessage, false)
    }

    /**
     * Returns the parse error rather than throwing it. Null means the text is valid, and empty
     * input also gives null.
     */
    fun parseJson(reader: Reader): JsonParseException? {
        return try {
            jsonFactory.createParser(reader).use { parser ->
                if (parser.nextToken() != null) {
                    // skipChildren jumps to the matching end of an object or array and does
                    // nothing for a scalar root.
                    parser.skipChildren()
                    parser.finishToken()
                    // A document holds one root value: whatever follows it is an error.
                    if (parser.nextToken() != null) {
                        throw JsonParseException(parser, "Unexpected content after the root value", parser.currentTokenLocation())
                    }
                }
            }
            null
        } catch (ex: JsonParseException) {
            ex
        }
    }
}
