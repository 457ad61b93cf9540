// Stand-in: result of a raw ATA command together with its transferred data.
package Common;

public class ATAResultWithData {
}
