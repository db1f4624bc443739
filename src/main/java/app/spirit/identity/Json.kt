/*
 * Converts between JSON text and plain Kotlin values: maps, lists, strings, booleans, numbers and
 * null. Serialization walks the value tree recursively into one StringBuilder. Parsing uses a
 * single-use Parser that shares one cursor, position, across recursive-descent methods, each
 * consuming exactly the characters of the construct it reads. Nesting depth is passed down so that
 * deep input fails instead of recursing without bound. Every syntax error ends in the same
 * IllegalArgumentException.
 */
package app.spirit.identity

/**
 * Minimal strict JSON: a depth-limited parser that rejects duplicate keys and trailing input,
 * and a serializer that skips null map values.
 */
internal object Json {
    /**
     * Only String, Boolean, Int, Long, Map and List values are written; any other value, including
     * a Double, reaches error(). Map keys must be Strings.
     */
    fun stringify(value: Map<String, Any?>): String = buildString { write(value) }

    /**
     * The result is a LinkedHashMap in key order, a List, a String, a Boolean, a Long, a Double or
     * null, and malformed input throws IllegalArgumentException.
     */
    fun parse(source: String): Any? = Parser(source).parseDocument()

    /** Appends [value]'s JSON text to [out], as stringify writes it. */
    @JvmName("writeTo")
    fun write(out: StringBuilder, value: Any?) = out.write(value)

    private fun StringBuilder.write(value: Any?) {
        when (value) {
            null -> append("null")
            is String -> writeString(value)
            is Boolean -> append(value)
            is Int, is Long -> append(value)
            is Map<*, *> -> {
                append('{')
                var first = true
                value.forEach { (key, child) ->
                    if (child == null) return@forEach
                    // The first flag, not an index, decides on commas, because skipped entries
                    // would otherwise leave a leading comma.
                    if (!first) append(',')
                    first = false
                    // A non-String key throws ClassCastException here.
                    writeString(key as String)
                    append(':')
                    write(child)
                }
                append('}')
            }
            is List<*> -> {
                append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) append(',')
                    write(item)
                }
                append(']')
            }
            else -> error("unsupported JSON value")
        }
    }

    private fun StringBuilder.writeString(value: String) {
        append('"')
        value.forEach { character ->
            when {
                character == '"' -> append("\\\"")
                character == '\\' -> append("\\\\")
                // Control characters and the U+2028/U+2029 line separators are written as \u escapes.
                character.code < 0x20 || character == '\u2028' || character == '\u2029' ->
                    append("\\u").append("%04x".format(character.code))
                else -> append(character)
            }
        }
        append('"')
    }

    private class Parser(private val source: String) {
        private var position = 0

        /**
         * Only whitespace may follow the single top-level value, so "1 2" fails at the length
         * check.
         */
        fun parseDocument(): Any? {
            val value = parseValue(0)
            skipWhitespace()
            if (position != source.length) fail()
            return value
        }

        private fun parseValue(depth: Int): Any? {
            // The top-level value has depth 0 and each enclosing container adds 1, so a 1 inside
            // 16 nested arrays parses but inside 17 it fails.
            if (depth > 16) fail()
            skipWhitespace()
            if (position >= source.length) fail()
            // Any character without its own case goes to parseNumber, whose pattern check rejects
            // it, so stray input such as ']' also fails there.
            return when (val character = source[position]) {
                '{' -> {
                    position++
                    parseObject(depth)
                }
                '[' -> {
                    position++
                    parseArray(depth)
                }
                '"' -> parseString()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> parseNumber(character)
            }
        }

        private fun parseObject(depth: Int): Map<String, Any?> {
            val values = LinkedHashMap<String, Any?>()
            skipWhitespace()
            // The empty object is handled before the loop, so {} is accepted while a trailing
            // comma fails, because after a comma the loop requires a '"'.
            if (position < source.length && source[position] == '}') {
                position++
                return values
            }
            while (true) {
                skipWhitespace()
                if (position >= source.length || source[position] != '"') fail()
                val key = parseString()
                skipWhitespace()
                if (position >= source.length || source[position] != ':') fail()
                position++
                if (key in values) fail()
                values[key] = parseValue(depth + 1)
                skipWhitespace()
                if (position >= source.length) fail()
                // The separator is consumed here, whether it continues the loop or closes the
                // object.
                when (source[position++]) {
                    ',' -> Unit
                    '}' -> return values
                    else -> fail()
                }
            }
        }

        private fun parseArray(depth: Int): List<Any?> {
            val values = mutableListOf<Any?>()
            skipWhitespace()
            // After a comma the loop always parses another value, so [1,] fails when ']' reaches
            // parseNumber as an empty token.
            if (position < source.length && source[position] == ']') {
                position++
                return values
            }
            while (true) {
                values += parseValue(depth + 1)
                skipWhitespace()
                if (position >= source.length) fail()
                when (source[position++]) {
                    ',' -> Unit
                    ']' -> return values
                    else -> fail()
                }
            }
        }

        private fun parseString(): String {
            // Skips the opening quote, which every caller has already checked.
            position++
            val output = StringBuilder()
            while (position < source.length) {
                when (val character = source[position++]) {
                    '"' -> return output.toString()
                    '\\' -> {
                        if (position >= source.length) fail()
                        when (source[position++]) {
                            '"' -> output.append('"')
                            '\\' -> output.append('\\')
                            '/' -> output.append('/')
                            'b' -> output.append('\b')
                            'f' -> output.append('\u000C')
                            'n' -> output.append('\n')
                            'r' -> output.append('\r')
                            't' -> output.append('\t')
                            'u' -> {
                                // Exactly four characters are read as hex. Each escape appends one
                                // UTF-16 char, so two escapes in a row can form a surrogate pair.
                                if (position + 4 > source.length) fail()
                                val codePoint = source.substring(position, position + 4)
                                    .toIntOrNull(16) ?: fail()
                                output.append(codePoint.toChar())
                                position += 4
                            }
                            else -> fail()
                        }
                    }
                    else -> {
                        // Raw control characters must arrive escaped.
                        if (character.code < 0x20) fail()
                        output.append(character)
                    }
                }
            }
            // The input ended before a closing quote.
            fail()
        }

        /** Integers that fit a Long are returned as Long, all other valid numbers as Double. */
        private fun parseNumber(first: Char): Any {
            val start = position
            if (first == '-') position++
            while (position < source.length && (source[position].isDigit() || source[position] in ".eE+-")) position++
            val token = source.substring(start, position)
            // Leading zeros ("01"), a bare dot ("1." or ".5") and a leading '+' all fail this
            // pattern.
            if (!Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?").matches(token)) fail()
            // "42" gives Long 42, while "1.5", "1e3" and "9223372036854775808", which is beyond
            // Long range, give Doubles.
            return token.toLongOrNull() ?: token.toDouble()
        }

        private fun <T> literal(expected: String, value: T): T {
            // A partial word such as "tru" fails here. A longer word such as "trueX" passes here
            // and fails later at the separator or end-of-input check.
            if (!source.startsWith(expected, position)) fail()
            position += expected.length
            return value
        }

        private fun skipWhitespace() {
            // Only space, tab, CR and LF count as whitespace. Other characters, such as a form
            // feed, stop the skip.
            while (position < source.length && source[position] in " \t\r\n") position++
        }

        private companion object {
            /**
             * Every failure carries the same message and no position.
             */
            fun fail(): Nothing = throw IllegalArgumentException("invalid JSON")
        }
    }
}
