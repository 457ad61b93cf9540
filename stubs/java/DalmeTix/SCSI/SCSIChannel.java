// Stand-in: channel base for devices reached through the Linux SCSI layer (here the bench).
package DalmeTix.SCSI;

import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.System.X11SDVRecognizer;
import DalmeTix.USB.USBChannel;
import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;

public abstract class SCSIChannel {
    protected final ATAController __Controller;
    protected final byte __Index;
    protected ATADevice __Device;
    protected String __DiskLetters = "";
    protected byte __LastStatus;
    protected byte __LastError;
    protected byte __LastRealError;
    protected long __LastMonitorStatusUpdateTime;

    protected SCSIChannel(ATAController Controller, byte ChannelIndex, PortCommutation Commutation) {
        __Controller = Controller;
        __Index = ChannelIndex;
    }

    public ATAController Controller() {
        return __Controller;
    }

    public ATADevice Device() {
        return __Device;
    }

    // Ready once the channel's disk letters are found; polls every 100 ms until timeout (ms).
    public ATAResult WaitRDY(ATADeviceLocation dl, int timeout) {
        long deadline = System.currentTimeMillis() + Math.max(timeout, 0);
        while (true) {
            __DiskLetters = X11SDVRecognizer.GetDiskLetters((USBChannel) this, false);
            if (!__DiskLetters.isEmpty())
                return ATAResult.ataOk;
            if (System.currentTimeMillis() >= deadline)
                return ATAResult.ataRDYTimeout;
            Helper.ThreadSleep(100);
        }
    }

    public boolean IsDeviceAttached() {
        return WaitRDY(ATADeviceLocation.dlMaster, 0) == ATAResult.ataOk;
    }

    public void Reset(ATADeviceLocation dl) {
        Reset();
    }

    public abstract int GPIOIndex();

    public abstract ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation dl, int timeout);

    public abstract ATAStatus ReadStatusImmediate(ATADeviceLocation location);

    public abstract void Reset();

    public abstract ATAResultWithData ProcessATACommand(ATARegisters Registers, byte[] Data, DataDirection DataDirection, int RDYTimeout, int TransferSize);

    public abstract ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters Registers, byte[] Data, DataDirection DataDirection, int RDYTimeout);

    public abstract int WriteSectorDirect(byte[] SectorData);

    public abstract ATAResultWithData ReadSectorDirect();
}
