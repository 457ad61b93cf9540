package common.extensions

/**
 * Drops control and non-ASCII characters that drives report in their strings, and trims.
 */
fun ReplaceInvalidDiskCharacters(value: String): String = value.filter { it in ' '..'~' }.trim()
