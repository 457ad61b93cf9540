/*
 * Declares the JNI entry points of the native SCSI library, which the static initializer loads
 * once when the class is first used. OpenDevice returns an int handle that most of the read,
 * verify, write and command calls take, and CloseDevice releases it; sense data goes into a
 * caller-supplied ByteBuffer with its size.
 */
package DalmeTix.SCSI;

import Common.Helper;

import java.nio.ByteBuffer;

public class Native {
    static {
        Helper.LoadNativeLibrary("SCSI");
    }
    public native static int OpenDevice(String deviceID, boolean bWriteAccess, boolean retryIfExist);
    public native static void CloseDevice(int Handle);

    native static void TestUnitReady(String deviceID);
    native static int ReadPassThrough(ByteBuffer sb, int sbSize, boolean dataIn, boolean needVerify, long sectorPos, int sectorCount, int timeout, int granularity);
    native static int ScsiVerify(int handle, boolean needCheck, long sectorPos, int sectorCount, int timeout);
    native static int ScsiRead(ByteBuffer buf, int handle, boolean needCheck, long sectorPos, int sectorCount, int timeout, int sectorSize);
    public native static int ScsiWrite(int handle, boolean needCheck, ByteBuffer buf, long sectorPos, int sectorCount, int timeout, int granularity);

    /**
     * Takes the same arguments as ExecuteCommand but returns a byte array instead of an int
     * result.
     */
    public native static byte[] ExecuteCommandSB(int handle, byte[] cdb, int direction, int timeout, ByteBuffer sb, int sbSize, int sectorSize, int granularity);
    public native static int ExecuteCommand(int handle, byte[] cdb, int direction, int timeout, ByteBuffer sb, int sbSize, int sectorSize, int granularity);
}
