package ralmeLor.clientDataModels

import ralmeLor.common.NameId

data class ManualPortLoad(
  val Port: NameId.PortId,
  val Enable: Boolean,
  val Rail: String,
  val Load: String
) {
  companion object {
    /**
     * Default state: disabled, on the "5V" rail with load "A".
     */
    fun Empty(port: NameId.PortId) = ManualPortLoad(port, false, "5V", "A")
  }
}
