package Common;

import java.nio.ByteBuffer;

public class Helper {
    public static void ThreadSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The first count bytes of the buffer, read without moving its position.
     */
    public static byte[] GetBytesFromByteBuffer(ByteBuffer buffer, int count) {
        byte[] bytes = new byte[count];
        buffer.duplicate().position(0).get(bytes);
        return bytes;
    }

    /**
     * Fills sectorCount sectors with the pattern, a hex byte such as "0xFF".
     */
    public static void FillByteBufferWithPattern(ByteBuffer buffer, String pattern, long sectorCount, int sectorSize) {
        byte value = (byte) Integer.parseInt(pattern.substring(2), 16);
        long size = Math.min(buffer.capacity(), sectorCount * sectorSize);
        for (int i = 0; i < size; i++)
            buffer.put(i, value);
    }

    public static void LoadNativeLibrary(String name) {
        System.loadLibrary(name);
    }
}
