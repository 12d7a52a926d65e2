/*
 * Validates bilingual release notes and picks the list for a language, falling back to the zh list
 * for anything but "es".
 */
package cl.dalbelor.till

data class UpdateNotes(
    val zh: List<String>,
    val es: List<String>,
) {
    fun lines(language: String): List<String> = if (language == "es") es else zh

    companion object {
        fun parse(value: Any?): UpdateNotes {
            val notes = value as? Map<*, *> ?: throw UpdateRejected("notes")
            fun lines(key: String, prefixes: List<String>): List<String> {
                val list = notes[key] as? List<*> ?: throw UpdateRejected("notes")
                if (list.size !in 1..3) throw UpdateRejected("notes")
                return list.map { raw ->
                    val line = raw as? String ?: throw UpdateRejected("notes")
                    val prefix = prefixes.find(line::startsWith)
                        ?: throw UpdateRejected("notes")
                    // The returned line keeps its prefix; only the part after it is
                    // length-checked.
                    val text = line.removePrefix(prefix)
                    // The text after the prefix must have 1 to 20 code points and no surrounding
                    // whitespace, so "Nuevo:  x" fails because its text " x" is not trimmed;
                    // control and format characters are refused anywhere in the line.
                    if (text.isEmpty() ||
                        text.codePointCount(0, text.length) > 20 ||
                        line != line.trim() ||
                        text != text.trim() ||
                        line.any {
                            it.isISOControl() || Character.getType(it).toByte() ==
                                Character.FORMAT
                        }
                    ) throw UpdateRejected("notes")
                    line
                }
            }
            val zh = lines("zh", listOf("新增：", "改进：", "修复："))
            val es = lines("es", listOf("Nuevo: ", "Mejora: ", "Arreglo: "))
            // Both languages must list the same number of lines.
            if (zh.size != es.size) throw UpdateRejected("notes")
            return UpdateNotes(zh, es)
        }
    }
}
