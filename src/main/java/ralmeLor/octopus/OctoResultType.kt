/*
 * The kinds of result an octopus board exchange can report.
 */
package ralmeLor.octopus

enum class OctoResultType {
    Ok,
    Timeout,
    Overflow
}
