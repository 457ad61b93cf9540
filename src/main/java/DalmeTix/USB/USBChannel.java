/*
 * Drives one USB drive slot on top of the SCSI channel. It waits for the device, resolves its
 * Linux device id and disk letters, and probes it to decide between an ATA disk behind a bridge
 * and a plain SCSI flash drive. IdentifyDevice calls WaitRDY, which records the device id and the
 * connection flag, and then InitializeDisk; CreateDisk later turns that result into a USBDisk or a
 * USBFlash. ATA status comes from an emulation object rather than from hardware registers, and raw
 * ATA command paths are unsupported.
 */
package DalmeTix.USB;

import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.SCSI.ATAStatusEmulation;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;
import DalmeTix.System.X11SDVRecognizer;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Result;
import Common.ShellHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

public class USBChannel extends SCSIChannel {
    public static final int VENDOR_JMICRON = 0x152D;

    public static final int JMICRON_NVME_ADAPTER1_PRODUCT_ID = 0x0583;
    public static final int JMICRON_NVME_ADAPTER2_PRODUCT_ID = 0x0562;

    protected static final byte USB_SENSE_BUFFER_LENGTH = 18;

    private boolean __IsUSBHub = false;
    private byte __Lun = 0;
    /**
     * Holds -1 until SetBus is called.
     */
    private byte __SelectedBus = -1;
    private byte __SelectedOSChannelId;
    private final byte[] __AvailableOSChannelIds;
    private final ATAStatusEmulation __CurrentATAStatus = new ATAStatusEmulation();
    /**
     * Set by WaitRDY; -1 means the recognizer found no device, and InitializeDisk and CreateDisk
     * then refuse to proceed. It holds 0 before the first WaitRDY.
     */
    private int __LinuxDeviceId;
    /**
     * Written by WaitRDY, IsDeviceAttached and SetDeviceConnected.
     */
    private boolean __DeviceConnected = false;
    private long __IdProduct = 0;
    private long __IdVendor = 0;

    protected final ByteBuffer __BufferForSenseData;

    public USBChannel(ATAController Controller, byte[] AvailableOSLocations, byte ChannelIndex) {
        super(Controller, ChannelIndex, PortCommutation.USB);
        __AvailableOSChannelIds = AvailableOSLocations;
        // A single sense buffer is reused for the life of the channel; allocateDirect gives memory
        // that native code can address without copying.
        __BufferForSenseData = ByteBuffer.allocateDirect(USB_SENSE_BUFFER_LENGTH);
    }

    @Override
    public int GPIOIndex() {
        // Offsets the channel index by 6, so channel 0 maps to GPIO 6 and channel 2 maps to GPIO
        // 8.
        return 6 + __Index;
    }

    protected ATAStatusEmulation CurrentATAStatus() {
        return __CurrentATAStatus;
    }

    protected ByteBuffer BufferForSenseData() {
        return __BufferForSenseData;
    }

    public void SetIsUSBHub(boolean value) {
        __IsUSBHub = value;
    }

    public void SetBus(byte value) {
        __SelectedBus = value;
    }

    public void SetOSChannelId(byte value) {
        __SelectedOSChannelId = value;
    }

    public void SetLun(byte value) {
        __Lun = value;
    }

    public void SetIdProduct(long idProduct) {
        __IdProduct = idProduct;
    }

    public void SetIdVendor(long idVendor) {
        __IdVendor = idVendor;
    }

    public long GetIdProduct() {
        return __IdProduct;
    }

    public long GetIdVendor() {
        return __IdVendor;
    }

    /**
     * True only for the two JMicron product ids above. For example, vendor 0x152D with product
     * 0x0562 matches, but the same product id under any other vendor does not.
     */
    public boolean IsNvmeAdapter() {
        return __IdVendor == VENDOR_JMICRON &&
                (__IdProduct == JMICRON_NVME_ADAPTER1_PRODUCT_ID || __IdProduct == JMICRON_NVME_ADAPTER2_PRODUCT_ID);
    }

    public byte GetBus() {
        return __SelectedBus;
    }

    public byte GetLun() {
        return __Lun;
    }

    public byte OSChannelId() {
        return __SelectedOSChannelId;
    }

    public byte[] AvailableOSChannelIds() {
        return __AvailableOSChannelIds;
    }

    /**
     * The cast assumes the channel was built with a USBController; any other controller type
     * throws ClassCastException here.
     */
    @Override
    public USBController Controller() {
        return (USBController) __Controller;
    }

    /**
     * Gives null when no device is attached or when the attached device is not a USBDevice.
     */
    public USBDevice USBDevice() {
        ATADevice device = Device();
        if (device instanceof USBDevice) {
            return (USBDevice) device;
        }
        return null;
    }

    /**
     * Needs non-empty disk letters and a device id other than -1, otherwise it throws. The
     * returned result carries only data, because every device object created here is stopped
     * before the method returns.
     */
    public ATAIdentifyStatusWithData InitializeDisk() throws SCSIDeviceException {
        if (__DiskLetters == null || __DiskLetters.isEmpty()) {
            throw new SCSIDeviceException("Initialization error: Device letter is empty");
        }

        if (__LinuxDeviceId == -1) {
            throw new SCSIDeviceException("Initialization error: device is not detected");
        }

        USBDevice device = new USBDisk(this, __DiskLetters, __LinuxDeviceId);
        Result identificationResult;
        try {
            //we first trying to identify device. If identification will fail, we should create USB Flash drive.
            identificationResult = device.Identify();

            if (identificationResult.IsNotOK()) {
                // The failed disk object is stopped before a replacement is built on the same
                // device id, because only the object left in the variable reaches the finally
                // block.
                device.Stop();
                device = new USBFlash(this, __DiskLetters, __LinuxDeviceId);
                identificationResult = device.ScsiInquiry();
            }

            if (identificationResult.IsNotOK()) {
                throw new SCSIDeviceException("Initialization error: Identification error");
            }

            if (device instanceof USBFlash) {
                USBFlash usbFlash = (USBFlash) device;
                //if this is USB Flash we hasn't actual identification data.
                return new SCSIIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, usbFlash.DeviceInformation());
            } else {
                // Removable media, or the lack of SAT-16 support, forces flash-drive handling. The
                // identify bytes and bridge type are captured first because the replacement
                // USBFlash is built without them.
                boolean createFlashDrive = device.IsRemovableDrive() || !device.HasSat16Support();
                byte[] identifyData = device.IdentifyData();
                BridgeType bridgeType = device.BridgeType();
                if (createFlashDrive) {
                    //recreate as flash drive for removable devices or without SAT-16 support
                    device.Stop();
                    device = new USBFlash(this, __DiskLetters, __LinuxDeviceId);
                    //SCSI data
                    device.ScsiInquiry();
                }
                // Model, serial and firmware come from whichever device object is current; after a
                // flash recreation, that is the USBFlash filled by its INQUIRY.
                return new USBATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, identifyData,
                        createFlashDrive, bridgeType, device.Model(), device.SerialNumber(), device.FirmwareRevision());
            }

        } finally {
            // Runs on every path, including exceptions thrown by Identify or ScsiInquiry, and
            // stops whichever device object is current at that point.
            device.Stop();
        }
    }

    /**
     * Rebuilds a device from an earlier InitializeDisk result. A SCSI result gives a USBFlash
     * loaded with the stored INQUIRY information; a USB ATA result gives a USBFlash or a USBDisk
     * with the saved bridge type and identify bytes. A device id of -1, or any other result type,
     * gives null.
     */
    public USBDevice CreateDisk(ATAIdentifyStatusWithData identifyResult) {
        if (__LinuxDeviceId == -1)
            return null;

        if (identifyResult instanceof SCSIIdentifyStatusWithData) {
            SCSIDeviceInfo deviceInfo = ((SCSIIdentifyStatusWithData) identifyResult).SCSIDeviceInformation();
            USBFlash flash = new USBFlash(this, __DiskLetters, __LinuxDeviceId);
            flash.UpdateDeviceInformation(deviceInfo);
            return flash;
        } else if (identifyResult instanceof USBATAIdentifyStatusWithData) {
            USBATAIdentifyStatusWithData revIdentDisk = (USBATAIdentifyStatusWithData) identifyResult;
            USBDevice device;
            if (revIdentDisk.CreateUSBFlashDrive()) {
                device = new USBFlash(this, __DiskLetters, __LinuxDeviceId, revIdentDisk.BridgeType());
                // The flash object runs INQUIRY again to fill its SCSI data, because the identify
                // result does not hand that data to the new device.
                device.ScsiInquiry();
            } else {
                device = new USBDisk(this, __DiskLetters, __LinuxDeviceId, revIdentDisk.BridgeType());
            }
            device.UpdateIdentifyData(identifyResult.DeviceInfo());
            return device;
        }

        return null;
    }

    /**
     * A null location throws, and a timeout of zero or less becomes 20 000 ms. Both an RDY timeout
     * and an initialization exception are reported as idsNotDetected with empty data. The emulated
     * ready flag follows the outcome, so later ReadStatusImmediate calls reflect it.
     */
    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation dl, int timeout) {
        if (dl == null)
            throw new IllegalArgumentException("location");
        if (timeout <= 0)
            timeout = 20_000;

        ATAResult waitRes = WaitRDY(dl, timeout);

        ATAIdentifyStatusWithData result;
        if (waitRes == ATAResult.ataOk) {
            try {
                result = InitializeDisk();
            } catch (SCSIDeviceException e) {
                result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
            }
        } else {
            result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
        }
        __CurrentATAStatus.SetReady(result.Status() == ATAIdentifyStatus.idsDiskDetected);

        return result;
    }

    /**
     * Writes the value into the device's sysfs max_sectors attribute through a shell echo; WaitRDY
     * passes 256.
     */
    private void PatchMaxSectors(int maxSectors){
        String devicePath = X11SDVRecognizer.ScsiUSBDevicePath(this);
        ShellHelper.RunShellCommandStdOut(String.format("echo %d > %s", maxSectors, devicePath + "/max_sectors"));
    }

    //asks the kernel to rescan the SCSI host the device belongs to
    private boolean TryRescanHost() {
        try {
            int host = X11SDVRecognizer.GetUsbDeviceHost(this);
            if (host == -1)
                return false;
            // The sysfs scan file takes channel, target and LUN, so this asks for channel 0,
            // target 0 and LUN 0 on the host found above.
            String rescan = String.format("echo 0 0 0 > /sys/class/scsi_host/host%d/scan", host);
            ShellHelper.RunShellCommandStdOut(rescan);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * No device register is read; status and error come from the emulation object. The error is
     * OR-ed into __LastError, so bits from earlier calls stay in the returned status, while
     * __LastRealError holds only this call's error.
     */
    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
        byte statusByte = __CurrentATAStatus.StatusByte();
        byte errorByte = __CurrentATAStatus.ErrorByte();
        __LastStatus = statusByte;
        __LastError |= errorByte;
        __LastRealError = errorByte;
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();
        return ATAStatus.Create(__LastStatus, __LastError);
    }

    /**
     * Success needs both a ready result from the base SCSI wait and a Linux device id from the
     * recognizer; a missing id turns a ready result into ataRDYTimeout. On success it sets
     * max_sectors, marks the channel connected and refreshes an existing device's id and letters.
     * On failure it marks the channel disconnected and calls CloseDevice on the existing device.
     */
    @Override
    public ATAResult WaitRDY(ATADeviceLocation dl, int timeout) {
        ATAResult res = super.WaitRDY(dl, timeout);

        //retry once after a host rescan
        if (res != ATAResult.ataOk) {
            // The second wait runs only if the rescan command was issued, so a failing call can
            // take roughly twice the timeout.
            if (TryRescanHost()) {
                res = super.WaitRDY(dl, timeout);
            }
        }

        USBDevice device = USBDevice();
        if (res == ATAResult.ataOk) {
            __LinuxDeviceId = X11SDVRecognizer.GetUsbDeviceId(this);
            if (__LinuxDeviceId != -1) {
                //update max sectors
                PatchMaxSectors(256);
                __DeviceConnected = true;

                if (device != null)
                    device.UpdateScsiData(__LinuxDeviceId, __DiskLetters);

                return res;
            }
        }

        __DeviceConnected = false;
        if (device != null)
            device.CloseDevice();
        return ATAResult.ataRDYTimeout;
    }

    /**
     * A rescan is tried only when the first check fails, followed by one more check; if the rescan
     * itself fails, it returns false without checking again.
     */
    public boolean DeviceAttachedWithHostRescan() {
        if (IsDeviceAttached())
            return true;

        if (TryRescanHost() && IsDeviceAttached())
            return true;

        return false;
    }

    @Override
    public boolean IsDeviceAttached() {
        // Uses the base WaitRDY with timeout 0 on the master location, so no rescan, device-id
        // lookup or max_sectors write happens on this path.
        ATAResult isRdy = super.WaitRDY(ATADeviceLocation.dlMaster, 0);
        boolean result = isRdy == ATAResult.ataOk;
        if (__DeviceConnected != result) {
            __DeviceConnected = result;
        }
        return result;
    }

    public boolean IsDeviceAttached(boolean lightCheck) {
        //light check only looks for the device's disk letters
        if (lightCheck) {
            // A non-empty letter list counts as attached, and __DeviceConnected is left unchanged
            // on this path.
            return !X11SDVRecognizer.GetDiskLetters(this, lightCheck).isEmpty();
        }
        return IsDeviceAttached();
    }

    public boolean DeviceConnected() {
        return __DeviceConnected;
    }

    public void SetDeviceConnected(boolean connected) {
        __DeviceConnected = connected;
    }

    @Override
    public void Reset() {
        // Resets the whole USB device by its /dev/bus path; if the uevent file could not be read,
        // an empty path is passed.
        Native.UsbReset(GetUsbPathForReset());
    }

    /**
     * Reads the uevent file of the selected USB device and takes the first line starting with
     * DEVICE, keeping the text from its "usb" onward under /dev/bus/. For example,
     * DEVICE=/proc/bus/usb/001/004 gives /dev/bus/usb/001/004. Read errors are logged and give an
     * empty string.
     */
    private String GetUsbPathForReset() {
        String result = "";
        String usbPathFile = X11SDVRecognizer.SelectUsbDevice(this) + "/uevent";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(usbPathFile)));) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("DEVICE")) {
                    result = "/dev/bus/" + line.substring(line.indexOf("usb"));
                    break;
                }
            }
        } catch (IOException e) {
            AtolaLogger.Write(e);
        }
        return result;
    }

    /**
     * The location is ignored and the whole USB device is reset.
     */
    @Override
    public void Reset(ATADeviceLocation dl) {
        Reset();
    }

    /**
     * Raw ATA register commands and direct sector transfers are not available on this channel;
     * each of these four overrides throws UnsupportedOperationException.
     */
    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters Registers, byte[] Data, DataDirection DataDirection, int RDYTimeout, int TransferSize) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters Registers, byte[] Data, DataDirection DataDirection, int RDYTimeout) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int WriteSectorDirect(byte[] SectorData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ATAResultWithData ReadSectorDirect() {
        throw new UnsupportedOperationException();
    }
}
