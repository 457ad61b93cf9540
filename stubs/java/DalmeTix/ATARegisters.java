// Stand-in: ATA task-file registers of a raw command.
package DalmeTix;

public class ATARegisters {
}
