/*
 * Names each port of the unit as a singleton with its UI name, type and GPIO index. fromString
 * maps a name back to its port, and the Gson adapter relies on it. SATA1, USB1 and IDE are flagged
 * as sources.
 */
package ralmeLor.common

/**
 * Names of the unit's ports. The string form is the id's name ("SATA1"), which Gson also uses for
 * map keys.
 */
sealed class NameId(val name: String) {
    override fun toString() = name

    /**
     * IsPowerSupported defaults to true, and no port here overrides it.
     */
    sealed class PortId(
        name: String,
        private val uiName: String,
        val type: PortType,
        val GPIOIndex: Int,
        val IsSource: Boolean = false,
        val IsPowerSupported: Boolean = true
    ) : NameId(name) {
        val portName: String
            get() = name

        fun ToStringUI() = uiName

        object SATA1 : PortId("SATA1", "SATA 1", PortType.SATA, 0, IsSource = true)
        object SATA2 : PortId("SATA2", "SATA 2", PortType.SATA, 1)
        object SATA3 : PortId("SATA3", "SATA 3", PortType.SATA, 2)
        object SATA4 : PortId("SATA4", "SATA 4", PortType.SATA, 3)
        object SATA5 : PortId("SATA5", "SATA 5", PortType.SATA, 4)
        object SATA6 : PortId("SATA6", "SATA 6", PortType.SATA, 5)
        object USB1 : PortId("USB1", "USB 1", PortType.USB, 6, IsSource = true)
        object USB2 : PortId("USB2", "USB 2", PortType.USB, 7)
        object IDE : PortId("IDE", "IDE", PortType.IDE, 8, IsSource = true)
        object EXT : PortId("EXT", "EXT", PortType.EXT, 9)

        // Adapters on the EXT connector share its GPIO index
        object IDE25PATA : PortId("IDE25PATA", "EXT IDE 2.5\" PATA", PortType.IDE, 9)
        object IDE35PATA : PortId("IDE35PATA", "EXT IDE 3.5\" PATA", PortType.IDE, 9)
        object IDESATA : PortId("IDESATA", "EXT IDE SATA", PortType.IDE, 9)

        companion object {
            /**
             * A getter, so each call builds a new list; it leaves out the three EXT adapters,
             * which share EXT's GPIO index 9.
             */
            val portsWithoutEXTPata: List<PortId>
                get() = listOf(SATA1, SATA2, SATA3, SATA4, SATA5, SATA6, USB1, USB2, IDE, EXT)

            /**
             * Matches the name exactly and case-sensitively: "sata1" or an unknown name gives
             * null.
             */
            fun fromString(name: String): PortId? =
                (portsWithoutEXTPata + listOf(IDE25PATA, IDE35PATA, IDESATA)).firstOrNull { it.name == name }
        }
    }
}
