/*
 * Describes one port's manual load setting; Empty gives a disabled 5V rail with load A.
 */
package ralmeLor.clientDataModels

import ralmeLor.common.NameId

data class ManualPortLoad(
  val port: NameId.PortId,
  val enable: Boolean,
  val rail: String,
  val load: String
) {
  companion object {
    fun Empty(port: NameId.PortId) = ManualPortLoad(port, false, "5V", "A")
  }
}
