/*
 * Lists a directory's children whose names contain a substring, as names or absolute-path strings;
 * a null listing becomes an empty array.
 */
package common.extensions

import java.io.File

fun Any?.unit() = Unit


fun File.GetChildNames(filter : String) = list { _, name -> name.contains(filter) } ?: arrayOf()

fun File.GetChildPaths(filter : String) = GetChildNames(filter).map { "$absolutePath/$it" }

fun File.GetFirstChildName(filter : String) = GetChildNames(filter).firstOrNull()

fun File.GetFirstChildPath(filter : String) = GetChildPaths(filter).firstOrNull()
