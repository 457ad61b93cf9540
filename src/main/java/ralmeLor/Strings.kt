package ralmeLor

import java.util.Properties

private val __Strings = Properties().apply {
    RalmeLor::class.java.getResourceAsStream("/strings.properties")?.reader(Charsets.UTF_8)?.use { load(it) }
}

/**
 * The text of the key, formatted with args; an unknown key gives the key itself.
 */
fun GetString(key: String, vararg args: Any?): String {
    val text = __Strings.getProperty(key) ?: return key
    return if (args.isEmpty()) text else text.format(*args)
}

fun String.GetString(): String = GetString(this)
