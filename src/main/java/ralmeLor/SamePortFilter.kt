/*
 * Works as a predicate that matches a ManualPortLoad whose port equals the stored model's port.
 */
package ralmeLor

import ralmeLor.clientDataModels.ManualPortLoad

private class SamePortFilter(private val model: ManualPortLoad) : (ManualPortLoad) -> Boolean {
    override fun invoke(it: ManualPortLoad): Boolean = it.port == model.port
}
